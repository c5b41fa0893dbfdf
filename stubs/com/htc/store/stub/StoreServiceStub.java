/*
 * Stand-in for the store's service app, which is not part of this library. A ContentProvider that
 * answers call(id, content) as the library's Message sends it, with a Bundle of int "code" and
 * String "result" ({"statusCode":…,"message":…}):
 * - profile (300000..300002): the signed-in user's id, name or avatar URL; nobody signed in: 1 and
 *   "not signed in".
 * - stats (200000..200004): keeps the stats, the unlock state of the achievements that whoever
 *   starts it defines, and the signed-in user's leaderboard scores, in memory.
 * - purchases and subscriptions (100000..100011): always 1 and "unpaid", unless a test's own call to
 *   setBillingReply sets the reply.
 * - overlay (100012..100017): acknowledged with statusCode 0.
 * - 400000: notes the app as running.
 * It keeps the last message that it got, for tests. The example and the tests register it with
 * Robolectric.setupContentProvider(StoreServiceStub.class, Message.AUTHORITY).
 */
package com.htc.store.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreServiceStub extends ContentProvider {

    private static final int FAILED = 1;

    private String mUserId;
    private String mUserName;
    private String mUserAvatar;
    private final Map<String, String> mStats = new LinkedHashMap<>();
    private final Map<String, JSONObject> mAchievements = new LinkedHashMap<>();
    private final Map<String, Map<String, Integer>> mScores = new HashMap<>();
    private final Map<String, String> mNames = new HashMap<>();
    private final Set<String> mRunningApps = new HashSet<>();
    private Bundle mBillingReply;
    private int mLastId;
    private String mLastContent;

    /** Signs a user in; later leaderboard scores are this user's. */
    public synchronized void signIn(String id, String name, String avatarUrl) {
        mUserId = id;
        mUserName = name;
        mUserAvatar = avatarUrl;
    }

    /**
     * Defines an achievement, not yet unlocked. Display names and descriptions are JSON objects
     * keyed by language, such as {"en_us":"First win"}.
     */
    public synchronized void defineAchievement(String apiName, String displayNames, String descriptions,
                                               String achievedIcon, String unachievedIcon) throws JSONException {
        mAchievements.put(apiName, new JSONObject()
                .put("achievement_id", String.valueOf(mAchievements.size() + 1))
                .put("api_name", apiName)
                .put("is_achieved", false)
                .put("achieved_times", 0)
                .put("achieved_icon", achievedIcon)
                .put("unachieved_icon", unachievedIcon)
                .put("display_name", displayNames)
                .put("description", descriptions));
    }

    /** For tests only: the reply of every purchase and subscription call from now on. */
    public synchronized void setBillingReply(int code, String result) {
        mBillingReply = new Bundle();
        mBillingReply.putInt("code", code);
        mBillingReply.putString("result", result);
    }

    public synchronized int getLastId() {
        return mLastId;
    }

    public synchronized String getLastContent() {
        return mLastContent;
    }

    public synchronized boolean isRunning(String appId) {
        return mRunningApps.contains(appId);
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        int id = Integer.parseInt(method);
        mLastId = id;
        mLastContent = arg;
        try {
            JSONObject content = new JSONObject(arg);
            if (id >= 300000 && id <= 300002) {
                String[] profile = {mUserId, mUserName, mUserAvatar};
                return mUserId == null ? reply(FAILED, "not signed in") : reply(0, profile[id - 300000]);
            }
            switch (id) {
                case 200000:
                    return reply(0, "ready");
                case 200001:
                    return reply(0, ranking(content));
                case 200002:
                    if (mUserId == null) {
                        return reply(FAILED, "not signed in");
                    }
                    String leaderboard = content.getString("leaderboard_name");
                    mScores.computeIfAbsent(leaderboard, k -> new HashMap<>())
                            .put(mUserId, Integer.parseInt(content.getString("score")));
                    mNames.put(mUserId, mUserName);
                    return reply(0, "ok");
                case 200003:
                    return reply(0, stats());
                case 200004:
                    upload(content);
                    return reply(0, "ok");
                case 400000:
                    mRunningApps.add(content.getString("app_id"));
                    return reply(0, "ok");
                default:
                    break;
            }
            if (id >= 100000 && id <= 100011) {
                return mBillingReply != null ? mBillingReply : reply(FAILED, "unpaid");
            }
            if (id >= 100012 && id <= 100017) {
                return reply(0, "ok");
            }
        } catch (JSONException | RuntimeException e) {
            return reply(FAILED, String.valueOf(e));
        }
        return null;
    }

    private static Bundle reply(int statusCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", 0);
        try {
            bundle.putString("result", new JSONObject().put("statusCode", statusCode).put("message", message).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return bundle;
    }

    /** Highest score first, ranks from 1; the ranks from start to end. */
    private String ranking(JSONObject content) throws JSONException {
        Map<String, Integer> scores = mScores.getOrDefault(content.getString("leaderboard_name"), new HashMap<>());
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(scores.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray ranking = new JSONArray();
        for (int i = 0; i < entries.size(); i++) {
            int rank = i + 1;
            if (rank >= content.getInt("start") && rank <= content.getInt("end")) {
                String uid = entries.get(i).getKey();
                ranking.put(new JSONObject().put("uid", uid).put("name", mNames.get(uid))
                        .put("value", entries.get(i).getValue()).put("rank", rank));
            }
        }
        JSONObject meta = new JSONObject().put("sort_type", 0).put("data_type", 0);
        return new JSONObject().put("ranking", ranking).put("meta", meta).toString();
    }

    private String stats() throws JSONException {
        JSONArray stats = new JSONArray();
        for (Map.Entry<String, String> stat : mStats.entrySet()) {
            stats.put(new JSONObject().put("stat", stat.getKey()).put("value", stat.getValue()));
        }
        JSONArray achievements = new JSONArray(mAchievements.values());
        return new JSONObject()
                .put("stats", new JSONObject().put("success", new JSONObject().put("stats", stats)))
                .put("achievement", new JSONObject().put("achievements", achievements))
                .toString();
    }

    /** An achievement's count of unlocks grows each time it goes from locked to unlocked. */
    private void upload(JSONObject content) throws JSONException {
        JSONArray stats = new JSONArray(content.getString("stats"));
        for (int i = 0; i < stats.length(); i++) {
            mStats.put(stats.getJSONObject(i).getString("stat"), stats.getJSONObject(i).getString("value"));
        }
        JSONArray unlocks = new JSONArray(content.getString("achievements"));
        for (int i = 0; i < unlocks.length(); i++) {
            JSONObject achievement = mAchievements.get(unlocks.getJSONObject(i).getString("api_name"));
            boolean unlock = unlocks.getJSONObject(i).getBoolean("unlock");
            if (achievement == null) {
                continue;
            }
            if (unlock && !achievement.getBoolean("is_achieved")) {
                achievement.put("achieved_times", achievement.getInt("achieved_times") + 1);
            }
            achievement.put("is_achieved", unlock);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
