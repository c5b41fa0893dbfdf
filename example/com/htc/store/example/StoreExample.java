/*
 * Runs every area of the library once inside a Robolectric-hosted app, in a fixed order. The host
 * part comes first: it registers the content provider stub under Message.AUTHORITY, routes binds
 * for LicenseChecker's default component to the licensing service stub, and seeds a user and an
 * achievement. The app part follows. It sets the app id, which Api.clientInfoStr reads when each
 * message is built. Then it checks the licence, reads the profile, round-trips stats, posts and
 * reads a leaderboard entry, and makes a purchase.
 */
package com.htc.store.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.htc.store.licensing.LicenseChecker;
import com.htc.store.licensing.ViveportSDK_DRM_Adapter;
import com.htc.store.stub.LicensingServiceStub;
import com.htc.store.stub.StoreServiceStub;
import com.htc.viveport.Api;
import com.htc.viveport.IAPurchase;
import com.htc.viveport.UserStats;
import com.htc.viveport.internal.Identity;
import com.htc.viveport.internal.Message;
import com.htc.viveport.internal.UserProfileManager;
import com.htc.viveport.internal.UserStatsManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app that embeds the library, once through each area. Robolectric is the host: it stands in
 * for the device, with the store's service app and licensing service from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {

    @Test
    public void run() throws Exception {
        // The host's part: the store's two services, a signed-in user and an achievement.
        Application app = RuntimeEnvironment.getApplication();
        StoreServiceStub store = Robolectric.setupContentProvider(StoreServiceStub.class, Message.AUTHORITY);
        // Without this mapping, bindService for the default package and service would fail, and
        // checkAccess would deny with DENY_NO_SERVICE instead of querying the stub.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(LicenseChecker.DEFAULT_PACKAGE, LicenseChecker.DEFAULT_SERVICE),
                Robolectric.setupService(LicensingServiceStub.class).onBind(null));
        store.signIn("u-1001", "Alice", "https://example.com/alice.png");
        store.defineAchievement("first_win", "{\"en_us\":\"First win\"}", "{\"en_us\":\"Win a game\"}",
                "won.png", "locked.png");

        // The app's part: its id, then the entry classes.
        Identity.getInstance().setAppId("app-42");

        ViveportSDK_DRM_Adapter.getLicense(app, new Api.LicenseChecker() {
            @Override
            public void onSuccess(long issueTime, long expirationTime, int latestVersion, boolean updateRequired) {
                System.out.println("licence: allowed until " + expirationTime);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                System.out.println("licence: refused, " + errorCode + " " + errorMessage);
            }
        }, "app-42", "device-7");
        // Robolectric's main looper does not run by itself. LicenseChecker's ResultHandler is
        // bound to the main looper, so idling here delivers the pending licence reply before
        // shutdown.
        shadowOf(Looper.getMainLooper()).idle();
        ViveportSDK_DRM_Adapter.shutdown();

        UserProfileManager profile = UserProfileManager.getInstance();
        System.out.println("profile: " + profile.getUserID(app) + ", " + profile.getUserName(app)
                + ", " + profile.getUserAvatar(app));

        // Each call through await blocks until its reply comes back on Message's background
        // thread, so the download, the upload and the second download happen in that order.
        // setStats and setAchievement take no callback. The second download reads back what the
        // upload sent.
        await(cb -> UserStatsManager.downloadStats(app, cb));
        UserStatsManager.setStats("wins", 3);
        UserStatsManager.setAchievement("first_win");
        await(cb -> UserStatsManager.uploadStats(app, cb));
        await(cb -> UserStatsManager.downloadStats(app, cb));
        System.out.println("stats: wins=" + UserStatsManager.getStats("wins", 0)
                + ", " + UserStatsManager.getAchievementName("first_win", UserStats.Locale.US)
                + " unlocked=" + UserStatsManager.getAchievement("first_win")
                + " times=" + UserStatsManager.getAchievementUnlockTime("first_win"));

        // Waiting for the score post to finish before fetching the page lets the fetched page
        // include the posted score.
        await(cb -> UserStatsManager.setLeaderboard(app, cb, "high_scores", 1200));
        await(cb -> UserStatsManager.getLeaderboard(app, cb, "high_scores", 0, 10, 0, 0));
        UserStats.RankingItem first = UserStatsManager.getLeaderboardScore(0);
        System.out.println("leaderboard: " + UserStatsManager.getLeaderboardScoreCount() + " entry, #"
                + first.rank + " " + first.name + " " + first.score);

        // Both listener branches count down, so the wait ends on the first outcome, success or
        // failure.
        CountDownLatch purchased = new CountDownLatch(1);
        IAPurchase.purchase(app, new IAPurchase.PurchaseListener() {
            @Override
            public void onPurchaseSuccess(String purchaseId) {
                System.out.println("purchase: paid, " + purchaseId);
                purchased.countDown();
            }

            @Override
            public void onFailure(int code, String message) {
                System.out.println("purchase: failed, " + code + " " + message);
                purchased.countDown();
            }
        }, "purchase-1");
        // The boolean result is ignored, so the run ends after five seconds even if no purchase
        // outcome arrives.
        purchased.await(5, TimeUnit.SECONDS);
    }

    /** Sends one request and waits for its reply. */
    private static void await(Consumer<Api.StatusCallback> request) throws InterruptedException {
        // The callback ignores the code and the result. Message.send calls a non-null callback
        // even when the service is missing, with code 20002, so failures also release the latch.
        CountDownLatch done = new CountDownLatch(1);
        request.accept((code, result) -> done.countDown());
        // If no reply arrives within five seconds, the wait simply returns and the caller carries
        // on.
        done.await(5, TimeUnit.SECONDS);
    }
}
