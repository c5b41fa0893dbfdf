/*
 * Each checkAccess call builds a LicenseValidator with a fresh nonce, the app and device ids and
 * the package's version code. If the built-in test licence or the cache satisfies it, the callback
 * answers at once. Otherwise the validator is queued and this object binds itself to the licensing
 * service as the ServiceConnection. runChecks drains the queue into Messenger requests once the
 * connection exists. Each reply returns on the main looper through a ResultHandler tied to its own
 * validator. The queue, mService and mBound are guarded by this instance's lock, which
 * ResultHandler also takes.
 */
package com.htc.store.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.htc.store.licensing.util.Base64;
import com.htc.store.licensing.util.Base64DecoderException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Checks the app's licence: first the test app's built-in licence, then the cached licence, else
 * the store's licensing service, bound and spoken to over a Messenger. Every answer goes through a
 * LicenseValidator.
 */
public class LicenseChecker implements ServiceConnection {

    private static final String TAG = "LicenseChecker";

    /**
     * Stand-in for the store's public key, which is not part of this source: an RSA key whose
     * modulus is SHA-512("no private key 1") || SHA-512("no private key 2") with its top and bottom
     * bits set. No private half of it exists, so no licence verifies with it.
     */
    static final String BASE64_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCeh3PqNvalpAqs0FyXDTNns1Toc5fBBkuIdeQBZAwkofHIoeUoR+5S8k3ZT4LJ7CGJoFrairJhf+qwJ6l7sCKaPstWYqU2gSxJgSGpespG2wJy9ObhZkuTDq4M3Sw8NCo+3MkLJGlyV6izL+fFXoYa2yiolvjUSF6CKCk2G+GG2wIDAQAB";

    /** The store's licensing service, where the activity's intent names no other. */
    public static final String DEFAULT_PACKAGE = "com.htc.viveport.store";
    public static final String DEFAULT_SERVICE = "com.htc.viveport.store.licensing.LicensingService";

    /**
     * One generator shared by all checkers supplies each check's nonce, which is sent in the
     * request bundle.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context mContext;
    private final String mAppId;
    private final String mDeviceId;
    private final String mPkgName;
    private final String mServiceName;
    private final PublicKey mPublicKey;
    /**
     * Validators waiting for a connected service. The queue is FIFO, so requests go out in the
     * order checkAccess was called.
     */
    private final Queue<LicenseValidator> mPendingChecks = new LinkedList<>();

    /**
     * mBound becomes true as soon as bindService succeeds, but mService is set only in
     * onServiceConnected. In the window between the two, new checks stay queued.
     */
    private Messenger mService;
    private boolean mBound;
    /**
     * Replaced on every checkAccess, including checks answered from the test licence or the cache.
     * The getters below read this field.
     */
    private LicenseValidator mLastValidator;

    public LicenseChecker(Context context, String appId, String deviceId) {
        this(context, appId, deviceId, DEFAULT_PACKAGE, DEFAULT_SERVICE);
    }

    public LicenseChecker(Context context, String appId, String deviceId, String pkgName, String serviceName) {
        mContext = context;
        mAppId = appId;
        mDeviceId = deviceId;
        mPkgName = pkgName;
        mServiceName = serviceName;
        // The key is parsed once per checker. A malformed key makes the constructor throw
        // IllegalArgumentException.
        mPublicKey = generatePublicKey(BASE64_PUBLIC_KEY);
    }

    /**
     * Base64-decodes the string into X.509 SubjectPublicKeyInfo bytes and builds an RSA public key
     * from them.
     */
    static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // This can't happen on an Android compatible device.
            throw new RuntimeException(e);
        } catch (Base64DecoderException | InvalidKeySpecException e) {
            Log.e(TAG, "Invalid public key");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A plain callback gets allow() where the licence is allowed; an extended one gets the
     * licence data too.
     */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        LicenseCheckerCallbackExtented extented;
        // A plain callback is wrapped: both allow overloads forward to callback.allow(), so the
        // licence data is dropped.
        if (callback instanceof LicenseCheckerCallbackExtented) {
            extented = (LicenseCheckerCallbackExtented) callback;
        } else {
            extented = new LicenseCheckerCallbackExtented() {
                @Override
                public void allow(ResponseData data) {
                    callback.allow();
                }

                @Override
                public void allow() {
                    callback.allow();
                }

                @Override
                public void deny(int reason) {
                    callback.deny(reason);
                }

                @Override
                public void applicationError(int errorCode) {
                    callback.applicationError(errorCode);
                }
            };
        }

        // The version code is "" when the package lookup fails.
        LicenseValidator validator = new LicenseValidator(extented, RANDOM.nextInt(), mAppId, mDeviceId,
                getVersionCode(), mContext.getPackageName(), mContext);
        mLastValidator = validator;
        // The cache is tried only if the test-app check fails. Neither path contacts the service
        // or queues anything.
        if (validator.verifyTestApp(mPublicKey) || validator.verifyCache(mPublicKey)) {
            extented.allow(LicenseValidator.AllowLicenseCheckerCallback.sData);
            return;
        }

        // The validator is queued before binding, so onServiceConnected finds it whenever the
        // connection arrives.
        mPendingChecks.offer(validator);
        // While a binding exists, later calls reuse it rather than binding again.
        if (mBound) {
            if (mService != null) {
                runChecks();
            } // else runs once the service is connected
            return;
        }
        try {
            Intent intent = new Intent().setComponent(new ComponentName(mPkgName, mServiceName));
            // bindService returns false when the bind fails. The validator is then taken back out
            // of the queue so a later connection can't send it after it was denied. mBound stays
            // false, so the next call tries to bind again.
            mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!mBound) {
                Log.e(TAG, "Could not bind to service.");
                // Removing the queued validator here ensures it gets exactly one answer, the
                // denial below.
                mPendingChecks.remove(validator);
                extented.deny(LicenseCheckerPolling.DENY_NO_SERVICE);
            }
        } catch (SecurityException e) {
            // A SecurityException from bindService is reported as a missing permission, and the
            // queued validator is dropped.
            mPendingChecks.remove(validator);
            extented.applicationError(LicenseCheckerPolling.ERROR_MISSING_PERMISSION);
        }
    }

    /**
     * Only called with the lock held and mService set; both callers are synchronized. A send
     * failure denies that check and moves on to the rest, and the failed check is not retried.
     */
    private void runChecks() {
        LicenseValidator validator;
        while ((validator = mPendingChecks.poll()) != null) {
            Message request = Message.obtain();
            Bundle data = request.getData();
            data.putString("app_id", validator.getAppId());
            data.putString("device_id", mDeviceId);
            data.putInt("nonce", validator.getNonce());
            data.putString("version_code", validator.getVersionCode());
            // A separate reply Messenger per request routes each answer to the validator that sent
            // it, even when several checks are outstanding.
            request.replyTo = new Messenger(new ResultHandler(validator));
            try {
                mService.send(request);
            } catch (RemoteException e) {
                Log.w(TAG, "RemoteException in checkLicense call.", e);
                validator.getCallback().deny(LicenseCheckerPolling.DENY_NO_SERVICE);
            }
        }
    }

    /**
     * Takes the service's reply to one check through its validator.
     */
    private class ResultHandler extends Handler {
        private final LicenseValidator mValidator;

        ResultHandler(LicenseValidator validator) {
            // Replies are handled on the main thread whichever thread called checkAccess. In a
            // Robolectric test, the main looper must be idled for them to arrive.
            super(Looper.getMainLooper());
            mValidator = validator;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int responseCode = data.getInt("response_code");
            // Absent fields read as "" here and as 0 for response_code, so a bare reply still
            // reaches the validator.
            String signedData = data.getString("signed_data", "");
            String signature = data.getString("signature", "");
            // Locking on the checker keeps verification from interleaving with checkAccess, or
            // with onDestroy clearing state.
            synchronized (LicenseChecker.this) {
                mValidator.verifyForViveportSDK(mPublicKey, responseCode, signedData, signature);
                mValidator.verify(mPublicKey, responseCode, signedData, signature);
            }
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        // Checks queued while the bind was pending are sent immediately.
        mService = new Messenger(service);
        runChecks();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        Log.w(TAG, "Service unexpectedly disconnected.");
        // Clearing mBound makes the next checkAccess bind again. Any still-queued checks go out
        // when that new connection arrives.
        mService = null;
        mBound = false;
    }

    /**
     * Unbinds only if bound. Queued checks are discarded without any callback.
     */
    public synchronized void onDestroy() {
        if (mBound) {
            mContext.unbindService(this);
            mBound = false;
        }
        mService = null;
        mPendingChecks.clear();
    }

    /**
     * Clears the cache for this app's own package name.
     */
    public void clearCache() {
        LicenseValidator.clearCache(mContext, mContext.getPackageName());
    }

    /** Whether the last check's signed data verified; false before any check. */
    public boolean getVerifyMessage() {
        return mLastValidator != null && mLastValidator.getVerifyPass();
    }

    public String getRawMessage() {
        return mLastValidator == null ? "" : mLastValidator.getRawMessage();
    }

    public String getSignedData() {
        return mLastValidator == null ? "" : mLastValidator.getSignedData();
    }

    public String getSignature() {
        return mLastValidator == null ? "" : mLastValidator.getSignature();
    }

    /**
     * Returns the installed versionCode as a decimal string, for example 42 gives "42".
     */
    private String getVersionCode() {
        try {
            return String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found. could not get version code.");
            return "";
        }
    }
}
