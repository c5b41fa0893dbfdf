/*
 * Tests UserStatsManager's static calls against StoreServiceStub. downloadStats fills the local
 * stats and achievements from the store, the setters and clearAchievement change them locally, and
 * uploadStats sends the changes back, so most tests download first and then upload and download
 * again to see the result. setUp registers a new store holding one achievement, first_win, with
 * English and German names, an English description and two icons, and sets the app id. Leaderboard
 * scores go to the store through separate calls, and the last fetched page is read back through
 * the getLeaderboard accessors.
 */
package com.htc.viveport.internal;

import static com.htc.store.testing.Host.app;
import static com.htc.store.testing.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.htc.store.stub.StoreServiceStub;
import com.htc.store.testing.Host;
import com.htc.viveport.UserStats.Locale;
import com.htc.viveport.UserStats.RankingItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserStatsManagerTest {

    private StoreServiceStub store;

    @Before
    public void setUp() throws Exception {
        store = Host.store();
        // Name and description are JSON maps keyed by locale, followed by two icons: the first is
        // returned once the achievement is unlocked and the second while it is locked, as the icon
        // checks show.
        store.defineAchievement("first_win", "{\"en_us\":\"First win\",\"de_de\":\"Erster Sieg\"}",
                "{\"en_us\":\"Win once\"}", "won.png", "locked.png");
        Identity.getInstance().setAppId("app-1");
    }

    private void download() throws Exception {
        // Both helpers require callback code 0, so a failed transfer stops the test at that point.
        assertEquals(0, await(cb -> UserStatsManager.downloadStats(app(), cb)).code);
    }

    private void upload() throws Exception {
        assertEquals(0, await(cb -> UserStatsManager.uploadStats(app(), cb)).code);
    }

    @Test
    public void isReadyReachesTheServiceWithTheAppId() throws Exception {
        Host.Reply reply = await(cb -> UserStatsManager.isReady(app(), cb));
        assertEquals(0, reply.code);
        assertEquals(0, new JSONObject(reply.result).getInt("statusCode"));
        assertEquals("app-1", new JSONObject(store.getLastContent()).getString("app_id"));
    }

    @Test
    public void setStatsAndAchievementsUploadThenDownloadBack() throws Exception {
        download();
        assertFalse(UserStatsManager.getAchievement("first_win"));
        assertEquals("locked.png", UserStatsManager.getAchievementIcon("first_win"));
        // The int and float overloads of setStats; getStats reads each back with a default of the
        // same type.
        UserStatsManager.setStats("wins", 3);
        UserStatsManager.setStats("speed", 2.5f);
        assertEquals(UserStatsManager.SUCCESS, UserStatsManager.setAchievement("first_win"));
        upload();
        download();

        assertEquals(3, UserStatsManager.getStats("wins", 0));
        assertEquals(2.5f, UserStatsManager.getStats("speed", 0f), 0f);
        assertTrue(UserStatsManager.getAchievement("first_win"));
        assertEquals(1, UserStatsManager.getAchievementUnlockTime("first_win"));
        assertEquals("First win", UserStatsManager.getAchievementName("first_win", Locale.US));
        assertEquals("Win once", UserStatsManager.getAchievementDescription("first_win", Locale.US));
        assertEquals("won.png", UserStatsManager.getAchievementIcon("first_win"));
    }

    @Test
    public void clearAchievementUploadsItLocked() throws Exception {
        download();
        UserStatsManager.setAchievement("first_win");
        upload();
        // Clearing changes local state at once, so the unlock time is 0 straight away; the upload
        // and download that follow show the store now has it locked too.
        assertEquals(UserStatsManager.SUCCESS, UserStatsManager.clearAchievement("first_win"));
        assertEquals(0, UserStatsManager.getAchievementUnlockTime("first_win"));
        UserStatsManager.setStats("wins", 1);
        upload();
        download();
        assertFalse(UserStatsManager.getAchievement("first_win"));
    }

    @Test
    public void unknownNamesGiveDefaultsAndErrors() throws Exception {
        download();
        // For unknown names, getStats returns the caller's default (7 here), the achievement
        // setters and getAchievementUnlockTime return GET_DATA_ERROR, and the text getters return
        // "".
        assertEquals(7, UserStatsManager.getStats("none", 7));
        assertEquals(UserStatsManager.GET_DATA_ERROR, UserStatsManager.setAchievement("none"));
        assertEquals(UserStatsManager.GET_DATA_ERROR, UserStatsManager.clearAchievement("none"));
        assertEquals(UserStatsManager.GET_DATA_ERROR, UserStatsManager.getAchievementUnlockTime("none"));
        assertEquals("", UserStatsManager.getAchievementName("none", Locale.US));
        assertEquals("", UserStatsManager.getAchievementIcon("none"));
    }

    @Test
    public void uploadSendsOnlyChangedStatsAndEveryAchievement() throws Exception {
        download();
        // with no stats, a changed achievement is still uploaded
        UserStatsManager.setAchievement("first_win");
        upload();
        // achievements is a JSON array sent as a string, so it is read with getString and compared
        // as text.
        assertEquals("[{\"api_name\":\"first_win\",\"unlock\":true}]",
                new JSONObject(store.getLastContent()).getString("achievements"));

        UserStatsManager.setStats("wins", 3);
        UserStatsManager.setStats("level", 1);
        upload();
        download();
        // wins is set to 3 again, its downloaded value, so only level, changed from 1 to 2, is
        // sent, and its value goes out as the string "2".
        UserStatsManager.setStats("wins", 3);
        UserStatsManager.setStats("level", 2);
        upload();

        JSONObject sent = new JSONObject(store.getLastContent());
        JSONArray stats = new JSONArray(sent.getString("stats"));
        assertEquals(1, stats.length());
        assertEquals("level", stats.getJSONObject(0).getString("stat"));
        assertEquals("2", stats.getJSONObject(0).getString("value"));
        // The unchanged achievement is sent again as well, so the check uses contains instead of
        // comparing the whole array.
        assertTrue(sent.getString("achievements").contains("{\"api_name\":\"first_win\",\"unlock\":true}"));
    }

    @Test
    public void unparsableStatGivesTheDefault() throws Exception {
        // Writes straight into the store with message id "200004", bypassing the setters, so a
        // stat can hold the non-numeric "gold"; stats and achievements are nested JSON strings and
        // are therefore escaped.
        store.call("200004", "{\"stats\":\"[{\\\"stat\\\":\\\"rank\\\",\\\"value\\\":\\\"gold\\\"}]\","
                + "\"achievements\":\"[]\"}", null);
        download();
        // "gold" parses as neither int nor float, so both getters return the default they are
        // given.
        assertEquals(4, UserStatsManager.getStats("rank", 4));
        assertEquals(1.5f, UserStatsManager.getStats("rank", 1.5f), 0f);
    }

    @Test
    public void missingLocaleFallsBackToUs() throws Exception {
        store.defineAchievement("no_text", "{\"de_de\":\"Nur Deutsch\"}", "{}", "a.png", "b.png");
        download();
        assertEquals("Erster Sieg", UserStatsManager.getAchievementName("first_win", Locale.DE));
        // With no ja entry, the name falls back to en_us ("First win"), and the fr description
        // does the same ("Win once"); no_text has no en_us entry, so its name is null while its
        // description is "".
        assertEquals("First win", UserStatsManager.getAchievementName("first_win", Locale.JP));
        assertEquals("Win once", UserStatsManager.getAchievementDescription("first_win", Locale.FR));
        assertNull(UserStatsManager.getAchievementName("no_text", Locale.JP));
        assertEquals("", UserStatsManager.getAchievementDescription("no_text", Locale.JP));
    }

    @Test
    public void leaderboardRanksTheUploadedScores() throws Exception {
        // Each player signs in before calling setLeaderboard, so each score is stored for that
        // user: 100, 300 and 200.
        String[][] players = {{"u-1", "Alice", "100"}, {"u-2", "Bob", "300"}, {"u-3", "Carol", "200"}};
        for (String[] player : players) {
            store.signIn(player[0], player[1], "");
            assertEquals(0, await(cb -> UserStatsManager.setLeaderboard(app(), cb, "high", Integer.parseInt(player[2]))).code);
        }
        // With the arguments 0, 2, 0, 0 the fetched page holds two entries, the highest scores in
        // order: 300 ranked 1, then 200, with 100 left out.
        assertEquals(0, await(cb -> UserStatsManager.getLeaderboard(app(), cb, "high", 0, 2, 0, 0)).code);

        assertEquals(2, UserStatsManager.getLeaderboardScoreCount());
        RankingItem first = UserStatsManager.getLeaderboardScore(0);
        assertEquals("u-2", first.uid);
        assertEquals("Bob", first.name);
        assertEquals(300, first.score);
        assertEquals(1, first.rank);
        assertEquals("Carol", UserStatsManager.getLeaderboardScore(1).name);
        assertEquals(0, UserStatsManager.getLeaderboardSortType());
        assertEquals(0, UserStatsManager.getLeaderboardDisplayType());
    }
}
