/*
 * Exercises the licence path under Robolectric. A request goes through the adapter's getLicense,
 * which binds a licensing service, and the answer lands in an Outcome once the main looper is
 * idled. Host.licensing registers a service for the default component so that binding succeeds;
 * tests that skip it see bind failures instead. The lower-level tests build a LicenseValidator
 * directly and feed it response codes, signed data and signatures, or they write entries into the
 * per-package preference file that the validator reads as its cache. tearDown shuts the adapter
 * down after each test, so the checkers it keeps are cleared.
 */
package com.htc.store.licensing;

import static com.htc.store.testing.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.htc.store.licensing.util.AESObfuscator;
import com.htc.store.licensing.util.PreferenceObfuscator;
import com.htc.store.stub.StoreServiceStub;
import com.htc.store.testing.Host;
import com.htc.viveport.Api;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * Built from the checker's own base64 constant and passed to every validator call below.
     */
    private static final PublicKey KEY = LicenseChecker.generatePublicKey(LicenseChecker.BASE64_PUBLIC_KEY);
    /**
     * Used only by testAppsBuiltInLicenceDoesNotVerifyWithThisKey, which expects the same 43200
     * refusal that an ordinary app id gets.
     */
    private static final String TEST_APP_ID = "bd67b286-aafc-449d-8896-bb7e9b351876";
    // {"issueTime":1,"expirationTime":4102444800000}
    private static final String LICENCE = "eyJpc3N1ZVRpbWUiOjEsImV4cGlyYXRpb25UaW1lIjo0MTAyNDQ0ODAwMDAwfQ==";
    /**
     * Valid base64 for 128 bytes, so it decodes but does not verify, whereas "%%%" in
     * badOrUndecodableSignatureIsNotLicensed cannot be decoded at all.
     */
    private static final String BAD_SIGNATURE = java.util.Base64.getEncoder().encodeToString(new byte[128]);
    /**
     * The component that the adapter binds when no activity extras name another one;
     * Host.licensing and the unbindable test both target it.
     */
    private static final ComponentName SERVICE =
            new ComponentName(LicenseChecker.DEFAULT_PACKAGE, LicenseChecker.DEFAULT_SERVICE);

    /** The app's licence callback: records the last answer. */
    static class Outcome implements Api.LicenseChecker {
        int code;
        String message;
        /**
         * Starts at -1 so that a test can tell onSuccess never ran, since only onSuccess writes
         * it.
         */
        long expirationTime = -1;
        int latestVersion;

        public void onSuccess(long issueTime, long expirationTime, int latestVersion, boolean updateRequired) {
            this.expirationTime = expirationTime;
            this.latestVersion = latestVersion;
        }

        public void onFailure(int errorCode, String errorMessage) {
            code = errorCode;
            message = errorMessage;
        }
    }

    /**
     * shutdownDestroysTheCheckers shows that two requests for one app id share one checker, so
     * without this a later test could reuse a checker left from an earlier one.
     */
    @After
    public void tearDown() {
        ViveportSDK_DRM_Adapter.shutdown();
    }

    /**
     * idle runs the work queued on the main looper, including the bind and the service's reply, so
     * the Outcome has been filled in by the time it is returned.
     */
    private static Outcome getLicense(Context context, String appId) {
        Outcome outcome = new Outcome();
        ViveportSDK_DRM_Adapter.getLicense(context, outcome, appId, "device-1");
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    /**
     * The strings "app-1" and "device-1" given here reappear as the first two lines of the signed
     * data that the cache test expects the validator to rebuild.
     */
    private static LicenseValidator validator(Outcome outcome) {
        return new LicenseValidator(new ViveportSDK_DRM_Adapter.LicenseCheckerCallbackAdapter(app(), outcome),
                1, "app-1", "device-1", "95", app().getPackageName(), app());
    }

    /**
     * The preference file that serves as the validator's licence cache, named after the package;
     * the cache tests write into it and pollingClearsTheCache checks that it ends up empty.
     */
    private static SharedPreferences cache() {
        return app().getSharedPreferences("viveport.license." + app().getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void licensingServiceRefusesTheLicence() {
        Host.licensing();
        Outcome outcome = getLicense(app(), "app-1");
        assertEquals(43200, outcome.code);
        assertEquals("no permission, not owner", outcome.message);
    }

    @Test
    public void testAppsBuiltInLicenceDoesNotVerifyWithThisKey() {
        Host.licensing();
        assertEquals(43200, getLicense(app(), TEST_APP_ID).code);
    }

    /**
     * No licensing service is registered here, so the bind itself fails, first because the
     * component cannot be bound and then because binding throws.
     */
    @Test
    public void unbindableServiceOrMissingPermissionFails() {
        shadowOf(app()).declareComponentUnbindable(SERVICE);
        Outcome unbindable = getLicense(app(), "app-1");
        assertEquals(20002, unbindable.code);
        assertEquals("service not available", unbindable.message);

        // A SecurityException from bindService is expected to surface as 20001 with a
        // missing-permission message, not as 20002; the new app id app-2 keeps this request off
        // the checker already made for app-1.
        shadowOf(app()).setThrowInBindService(new SecurityException("no permission"));
        Outcome noPermission = getLicense(app(), "app-2");
        assertEquals(20001, noPermission.code);
        assertEquals("Functions are not supported: APP_MISSING_PERMISSION", noPermission.message);
    }

    @Test
    public void activityExtrasNameTheServiceToBind() {
        // The intent extras name another package and component; passing the activity as context
        // makes getLicense bind that component instead of the default, as the started-service
        // check below confirms.
        Host.licensing();
        Intent intent = new Intent(app(), Activity.class)
                .putExtra("com.htc.viveport/sdk.drm.package", "com.other.store")
                .putExtra("com.htc.viveport/sdk.drm.component", "com.other.store.Licensing");
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        assertEquals(43200, getLicense(activity, "app-1").code);
        assertEquals(new ComponentName("com.other.store", "com.other.store.Licensing"),
                shadowOf(app()).getNextStartedService().getComponent());
    }

    @Test
    public void shutdownDestroysTheCheckers() {
        // Two requests for the same app id must leave one checker, and shutdown must both empty
        // the map and unbind that single connection.
        Host.licensing();
        getLicense(app(), "app-1");
        getLicense(app(), "app-1");
        assertEquals(1, ViveportSDK_DRM_Adapter.mCheckers.size());
        ViveportSDK_DRM_Adapter.shutdown();
        assertTrue(ViveportSDK_DRM_Adapter.mCheckers.isEmpty());
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    @Test
    public void pollingEndsNotLicensedAndHandsOnTheSignedData() {
        Host.licensing();
        List<String> got = new ArrayList<>();
        LicenseCheckerPolling polling = new LicenseCheckerPolling(app(), "app-1", "device-1");
        polling.GetLicense((signedData, signature) -> got.add(signedData + "|" + signature));
        // Right after GetLicense the result is CHECK_IN_PROGRESS, before the looper has run the
        // bind or the reply.
        assertEquals(LicenseCheckerPolling.CHECK_IN_PROGRESS, polling.getResult());
        polling.checkAccess(); // in progress: ignored
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LicenseCheckerPolling.DENY_NOT_LICENSED, polling.getResult());
        // The listener was called once, with signed data and signature both empty, which joins to
        // "|".
        assertEquals(Arrays.asList("|"), got);
        assertFalse(polling.VerifyMessage());
        assertEquals("", polling.getRawMessage());
        // onDestroy resets the result to UNKNOWN, so getResult after it no longer reports the
        // refusal.
        polling.onDestroy();
        assertEquals(LicenseCheckerPolling.UNKNOWN, polling.getResult());
    }

    @Test
    public void pollingClearsTheCache() {
        cache().edit().putString("app-1", "entry").commit();
        new LicenseCheckerPolling(app(), "app-1", "device-1").clearCache();
        assertTrue(cache().getAll().isEmpty());
    }

    @Test
    public void eachServerResponseMapsToItsFailure() {
        // Each pair is a server response code and the failure code the callback must get; several
        // responses share 50004, and 0x999, which matches no other row, gives 50003.
        int[][] codes = {{0x1, 43200}, {0xA01, 20001}, {0xA02, 43203}, {0xA03, 43201}, {0xA04, 43205},
                {0x3, 43202}, {0x4, 50004}, {0x5, 50004}, {0x101, 50004}, {0x999, 50003}};
        for (int[] code : codes) {
            Outcome outcome = new Outcome();
            // Empty signed data and signature suffice because the response code alone picks the
            // failure; the hex response is put in the assertion message so a failing row is easy
            // to find.
            validator(outcome).verify(KEY, code[0], "", "");
            assertEquals("response 0x" + Integer.toHexString(code[0]), code[1], outcome.code);
        }
    }

    @Test
    public void badOrUndecodableSignatureIsNotLicensed() {
        // Signed data is the app id, the device id and the licence, one per line.
        String signedData = "app-1\ndevice-1\n" + LICENCE;
        for (String signature : new String[] {BAD_SIGNATURE, "%%%"}) {
            Outcome outcome = new Outcome();
            LicenseValidator validator = validator(outcome);
            // Both entry points run on one validator and one Outcome; expirationTime staying -1
            // afterwards shows that neither of them reached onSuccess.
            validator.verifyForViveportSDK(KEY, 0, signedData, signature);
            validator.verify(KEY, 0, signedData, signature);
            assertEquals(43200, outcome.code);
            assertEquals(-1, outcome.expirationTime);
            assertFalse(validator.getVerifyPass());
            assertEquals("{\"issueTime\":1,\"expirationTime\":4102444800000}", validator.getRawMessage());
        }
    }

    @Test
    public void allowedLicenceReportsItsTimesAndStartsConcurrentUse() throws Exception {
        StoreServiceStub store = Host.store();
        Outcome outcome = new Outcome();
        ResponseData data = ResponseData.parse("app-9\ndevice-1\n" + LICENCE);
        new ViveportSDK_DRM_Adapter.LicenseCheckerCallbackAdapter(app(), outcome).allow(data);
        assertEquals(4102444800000L, outcome.expirationTime);
        // Concurrent use is started without the test waiting on it, so the test polls every 100 ms
        // for up to 50 rounds, about five seconds, before asserting.
        for (int i = 0; i < 50 && !store.isRunning("app-9"); i++) {
            Thread.sleep(100);
        }
        assertTrue(store.isRunning("app-9"));
        assertEquals(400000, store.getLastId());

        // With null response data, allow still reports success, and latestVersion comes out as
        // 8888.
        new ViveportSDK_DRM_Adapter.LicenseCheckerCallbackAdapter(app(), outcome).allow(null);
        assertEquals(8888, outcome.latestVersion);
    }

    @Test
    public void cacheEntryIsUsedOnlyWhenReadableAndSigned() {
        // A plain string under the app id cannot be decrypted, so verifyCache fails and the signed
        // data stays empty.
        cache().edit().putString("app-1", "not encrypted").commit();
        LicenseValidator unreadable = validator(new Outcome());
        assertFalse(unreadable.verifyCache(KEY));
        assertEquals("", unreadable.getSignedData());

        byte[] appId = "app-1".getBytes();
        // The key must match the validator's cache reader: the first half of the app id bytes
        // ("app-1" has 5 bytes, 5 / 2 = 2, so "ap"), then the package name and the device id; a
        // different key would leave this entry as unreadable as the first one.
        PreferenceObfuscator preferences = new PreferenceObfuscator(cache(),
                new AESObfuscator(Arrays.copyOf(appId, appId.length / 2), app().getPackageName(), "device-1"));
        // The entry holds the licence, a newline and the signature; the validator rebuilds the
        // signed data by prefixing the app id and device id, and the check fails only because the
        // signature does not verify.
        preferences.putString("app-1", LICENCE + "\n" + BAD_SIGNATURE);
        preferences.commit();
        LicenseValidator unsigned = validator(new Outcome());
        assertFalse(unsigned.verifyCache(KEY));
        assertEquals("app-1\ndevice-1\n" + LICENCE, unsigned.getSignedData());
    }
}
