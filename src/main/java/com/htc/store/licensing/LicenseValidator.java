package com.htc.store.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.htc.store.licensing.util.AESObfuscator;
import com.htc.store.licensing.util.Base64;
import com.htc.store.licensing.util.Base64DecoderException;
import com.htc.store.licensing.util.PreferenceObfuscator;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * <p>
 * Internal utility class to verify the response from the server.
 */
class LicenseValidator
{
    private static final String TAG = "LicenseValidator";
 
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";    

    // Server response codes.
    private static final int LICENSED = 0x0;
    private static final int NOT_LICENSED = 0x1;
    private static final int LICENSED_OLD_KEY = 0x2;    
    private static final int ERROR_NOT_MARKET_MANAGED = 0x3;
    private static final int ERROR_SERVER_FAILURE = 0x4;
    private static final int ERROR_OVER_QUOTA = 0x5;

    /**
     * Codes in the 0xA00 range each map to a specific deny reason in verify. LOCAL_LICENSED is the
     * code verifyCache and verifyTestApp pass when replaying a stored license.
     */
    private static final int LOCAL_LICENSED = 0xA00;
    private static final int NOT_SIGN_IN = 0xA01;
    private static final int LICENSE_EXPIRED = 0xA02;
    private static final int EXCEED_MAX_DEVICES = 0xA03;
    private static final int EXCEED_MAX_DEVICES2 = 0xA04;
    
    /**
     * ERROR_INVALID_PACKAGE_NAME and ERROR_NON_MATCHING_UID have no case in verify, so they end in
     * the default branch and report DENY_UNKNOWN_ERR.
     */
    private static final int ERROR_CONTACTING_SERVER = 0x101;
    private static final int ERROR_INVALID_PACKAGE_NAME = 0x102;
    private static final int ERROR_NON_MATCHING_UID = 0x103;

    private final Context mContext;
    private PreferenceObfuscator mPreferences;
    private static final String PREFS_FILE = "viveport.license.";
    
    // Callback class.
    private LicenseCheckerCallbackExtented mCallback;

    // Nonce to be used on this request.
    private final int mNonce;    
    
    // Our application's AppId
    private final String mAppId;
    
    // Device identification
    private final String mDeviceId;
    
    // Our application's version code
    private final String mVersionCode;

    /**
     * Written by verifyForViveportSDK, verifyCache and verifyTestApp, and read back through the
     * getters at the end of the class.
     */
    private boolean mIsVerifyPass = false;
    private String mRawMessage = "";
    private String mSignedData ="";
    private String mSignature ="";
    
    /**
     * @param callback Response callback.
     * @param nonce Nonce for this request.
     * @param aid App id.
     * @param did Device id.
     * @param versionCode Version code of the app.
     * @param packageName Suffix of the preferences file holding the license cache.
     * @param context Context.
     */
    LicenseValidator(LicenseCheckerCallbackExtented callback, int nonce, String aid, String did, String versionCode, String packageName,
    		Context context) {
        mCallback = callback;
        mNonce = nonce;
        mAppId = aid;
        mDeviceId = did;
        mVersionCode = versionCode;
        
        mContext = context;        
        byte[] key_base = mAppId.getBytes();
        byte[] key = Arrays.copyOf(key_base, key_base.length/2);
        AESObfuscator obfuscator = new AESObfuscator(key, context.getPackageName(), did);        
        // The static clearCache builds the same name from the same prefix, so the two must stay in
        // step or clearing will miss this file.
        String PREFS_FILE_NAME = PREFS_FILE + packageName;
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(sp, obfuscator);
    }

    public LicenseCheckerCallback getCallback() {
        return mCallback;
    }

    public int getNonce() {
        return mNonce;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getVersionCode() {
  		return mVersionCode;
  	}
    
    public void verify(PublicKey publicKey, int responseCode, String signedData, String signature) {
    	Log.d(TAG, "responseCode = 0x"+ Integer.toHexString(responseCode));
    	ResponseData data = null;
    	// Only licensed codes carry signed data. Every other code skips these checks, leaves data
    	// null and goes straight to the switch below.
    	if ((responseCode == LOCAL_LICENSED)||(responseCode == LICENSED)||(responseCode == LICENSED_OLD_KEY))
    	{
    		String signatureAlgorithm = SIGNATURE_ALGORITHM;
            Signature sig;
            try {
                sig = Signature.getInstance(signatureAlgorithm);
                sig.initVerify(publicKey);
                // The signature is checked against the exact bytes of signedData, so any change to
                // its field order or separators makes verification fail.
                sig.update(signedData.getBytes());
                if (!sig.verify(Base64.decode(signature))) {
                    Log.e(TAG, "Signature verification failed."+ signedData);
                    handleInvalidResponse();
                    return;
                }
            } catch (NoSuchAlgorithmException e) {
                // This can't happen on an Android compatible device.
                throw new RuntimeException(e);
            } catch (InvalidKeyException e) {
                // A bad key is reported as an application error rather than a deny, so the
                // callback can tell a setup problem from a missing license.
                handleApplicationError(LicenseCheckerPolling.ERROR_INVALID_PUBLIC_KEY);
                return;
            } catch (SignatureException e) {
                throw new RuntimeException(e);
            } catch (Base64DecoderException e) {
                Log.e(TAG, "Could not Base64-decode signature.");
                handleInvalidResponse();
                return;
            }
            
            try {
				// parse throws IllegalArgumentException unless there are exactly three fields with
				// Base64 JSON carrying issueTime and expirationTime.
				data = ResponseData.parse(signedData);
				Log.d(TAG, "ResponseData = " + data);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Could not parse response.");
				handleInvalidResponse();
				return;
			}
            
            // check AppId
            if (! data.appId.equals(mAppId))
            {
            	Log.e(TAG, "AppId don't match.");
            	handleInvalidResponse();
            	return;
            }
            // The test app id skips the clock check. It instead demands the fixed device id and
            // fixed times that are baked into the license in verifyTestApp.
            if (isTestAppId())
            {
            	if (! data.deviceId.equals("vive1"))
            	{
            		Log.e(TAG, "Test DeviceId don't match.");
                	handleInvalidResponse();
                	return;
            	}
            		
            	if ((1457595142601L != data.issueTime) || (1458225862601L != data.expirationTime))
            	{
            		Log.e(TAG, "invalid test time : "+ data);
                	handleInvalidResponse();
                	return;
            	}
            }
            else 
            {
                // check the license time window, with 3 minutes of tolerance
                long current_time = System.currentTimeMillis();
                // The tolerance is 180000 ms each side. With issueTime 1000000 and expirationTime
                // 2000000, any current time from 820000 to 2180000 passes.
                if ((current_time < (data.issueTime - 3*60*1000))
                		|| (current_time > (data.expirationTime + 3*60*1000)))
                {
                	Log.e(TAG, "invalid time : "+ data + ". now = " + current_time);
                	handleInvalidResponse();
                	return;                
                }
            }
    	}
    	
    	switch (responseCode)
    	{
    	// Both server-licensed codes refresh the cache with the still-encoded license and the raw
    	// signature. data is non-null here because every failed check above has already returned.
    	case LICENSED_OLD_KEY: 		// go on
    	case LICENSED:
    		// update local cache
    		saveToCache(data.encodedLicense, signature);
    		; // go on
    		break;

    	// A replayed license came from the cache or from built-in data, so it is not written back.
    	case LOCAL_LICENSED:
    		; // go on
    		break;
    		
		case NOT_LICENSED:
			mCallback.deny(LicenseCheckerPolling.DENY_NOT_LICENSED);
			return;

		case NOT_SIGN_IN:
			mCallback.deny(LicenseCheckerPolling.DENY_NOT_SIGN_IN);
			return;
			
		case LICENSE_EXPIRED:
			Log.w(TAG, "license expired");
			mCallback.deny(LicenseCheckerPolling.DENY_LICENSE_EXPIRED);
			return;
			
		case EXCEED_MAX_DEVICES:
			Log.w(TAG, "exceed maximum allowed devices");
			mCallback.deny(LicenseCheckerPolling.DENY_EXCEED_MAX_DEVICES);
			return;

		case EXCEED_MAX_DEVICES2:
			Log.w(TAG, "exceed maximum allowed devices (infinity subscription)");
			mCallback.deny(LicenseCheckerPolling.DENY_EXCEED_MAX_DEVICES2);
			return;
			
		case ERROR_NOT_MARKET_MANAGED:
			Log.w(TAG, "ERROR_INVALID_APP_ID : "+ mAppId);
			handleApplicationError(LicenseCheckerPolling.ERROR_INVALID_APP_ID);
			return;

		// these give INET result, retry
		case ERROR_OVER_QUOTA:
			Log.w(TAG, "Licensing server is refusing to talk to this device, over quota.");			
			mCallback.deny(LicenseCheckerPolling.DENY_RETRY);
			return;
		// Over-quota, connection and server failures all report DENY_RETRY, so callers treat them
		// alike as transient.
		case ERROR_CONTACTING_SERVER:	
			Log.w(TAG, "Error contacting licensing server.");
			mCallback.deny(LicenseCheckerPolling.DENY_RETRY);
			return;
		case ERROR_SERVER_FAILURE:
			Log.w(TAG, "An error has occurred on the licensing server.");
			mCallback.deny(LicenseCheckerPolling.DENY_RETRY);
			return;

		// Also reached by ERROR_INVALID_PACKAGE_NAME and ERROR_NON_MATCHING_UID.
		default:
            Log.e(TAG, "Unknown response code ( "+ responseCode +" ) for license check.");
            mCallback.deny(LicenseCheckerPolling.DENY_UNKNOWN_ERR);
            return;  		    		
    	}

    	if (data == null) {
    		data = new ResponseData();
    	}
    	// Only the three licensed codes get this far, each after passing every check above.
    	mCallback.allow(data);
    }

    /**
     * Callback that only records whether the license was allowed.
     */
    static class AllowLicenseCheckerCallback implements LicenseCheckerCallbackExtented {
		/**
		 * mAllow belongs to each instance, but sData is static and shared, so it keeps the data of
		 * the most recent allow from any instance.
		 */
		public boolean mAllow = false;
		public static ResponseData sData;

		@Override
		public void allow(ResponseData data) {
			mAllow = true;
			sData = data;
		}

		@Override
		public void deny(int reason) {
			// no op
		}

		@Override
		public void applicationError(int errorCode) {
			// no op
		}

		/**
		 * The no-argument form forwards an empty ResponseData, so mAllow and sData are still set.
		 */
		@Override
		public void allow() {
			Log.e(TAG, "AllowLicenseCheckerCallback.allow(): should not happen! pass an empty ResponseData.");
			allow(new ResponseData());
		}    	
    }
    
    private void handleApplicationError(int code) {
        mCallback.applicationError(code);
    }

    /**
     * Every signature, parse, app-id or time failure reports DENY_NOT_LICENSED, the same reason as
     * a genuine NOT_LICENSED answer.
     */
    private void handleInvalidResponse() {
        mCallback.deny(LicenseCheckerPolling.DENY_NOT_LICENSED);
    }
    
    /**
     * commit writes synchronously. The test app id is never cached, because its license is rebuilt
     * by verifyTestApp instead.
     */
    private void saveToCache(String encodedLicense, String signature) {
		// cache entry: {encodedLicense}\n{signature}
    	if (isTestAppId()) return;		// won't save
		String s = encodedLicense + "\n" + signature;
		mPreferences.putString(mAppId, s);
		mPreferences.commit();
	}

	private String[] loadFromCache() {
		String s = mPreferences.getString(mAppId, null);
		if (s == null || s.isEmpty()) {
			return null;
		}

		// split drops trailing empty strings, so an entry with an empty signature becomes one
		// field and is rejected as a cache miss.
		String[] f = s.split("\n");
		if (f.length != 2) {
			Log.w(TAG, "wrong  license cache field#" + f.length);
			return null;
		}
		Log.d(TAG, "loadFromCache OK");
		return f;
	}
	
	/**
	 * Clears every key in the file, not just one app id, and works without a validator instance.
	 */
	public static void clearCache(Context context, String packageName) {
    	Log.d(TAG, "clearCache: " + packageName);
    	String PREFS_FILE_NAME = PREFS_FILE + packageName;
    	SharedPreferences sp = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    	sp.edit().clear().commit();
    }	
	
    /**
     * Replays the cached license through the normal checks. It swaps in a recording callback so
     * the real callback hears nothing, then restores it and reports whether allow was reached.
     */
    public boolean verifyCache(PublicKey publicKey) {
		String[] f = loadFromCache();
		if (f == null) {
			return false;
		}

		LicenseCheckerCallbackExtented bak = mCallback;
		AllowLicenseCheckerCallback allow = new AllowLicenseCheckerCallback();
		mCallback = allow;
		// Rebuilds the three-field form that parse and the signature expect, putting back the app
		// id and device id that the cache does not store.
		mSignedData = mAppId + "\n" + mDeviceId + "\n" + f[0];
		mSignature = f[1];
		
		// Runs before verify so the Viveport getters describe the cached license. Both calls use
		// the same signed data, so they agree on what is being checked.
		verifyForViveportSDK(publicKey, LOCAL_LICENSED, mSignedData, mSignature);
		verify(publicKey, LOCAL_LICENSED, mSignedData, mSignature);
		
		mCallback = bak;
		Log.i(TAG, "verifyCache = " + allow.mAllow);
		// False if verify denied or raised an application error, since neither touches mAllow.
		return allow.mAllow;
	}
    
	/** 
	 * Verifies the built-in license of the test app id.
	 */
	public boolean verifyTestApp(PublicKey publicKey) {
		// Other app ids return false without swapping callbacks.
		if (!isTestAppId())
			return false;
		
		LicenseCheckerCallbackExtented bak = mCallback;
		AllowLicenseCheckerCallback allow = new AllowLicenseCheckerCallback();
		mCallback = allow;
		// The built-in signed data names device "vive1", which verify requires for the test app
		// id.
		mSignedData = mAppId + "\n" + "vive1" + "\n" + "eyJpc3N1ZVRpbWUiOjE0NTc1OTUxNDI2MDEsImV4cGlyYXRpb25UaW1lIjoxNDU4MjI1ODYyNjAxfQ==";
		mSignature = "lzIP1Oou/fNyoWaf2EKox2JE89diiPcj2v7CiclXziPgoVCLrS9cy7tbLGB6LyN1FuoWlPGzzyTvBFhX0YS4lFGFQLLCmW0LQdtCPR+7MQOv4GLfPosq+t4XXJduPxYSD45y8UBis9MFD+1Oom8cGSajg0wK2wONa0vr/3WTLjk=";
		
		verifyForViveportSDK(publicKey, LOCAL_LICENSED, mSignedData, mSignature);
		verify(publicKey, LOCAL_LICENSED, mSignedData, mSignature);
		
		mCallback = bak;
		Log.i(TAG, "verifyTestApp = " + allow.mAllow);
		return allow.mAllow;
	}

	private boolean isTestAppId() {
		return mAppId.equals("bd67b286-aafc-449d-8896-bb7e9b351876");
	}    
    
    /** for viveport sdk */
    
    public boolean getVerifyPass() {
		return mIsVerifyPass;
	}
    public String getRawMessage() {
		return mRawMessage;
	}
    
    public String getSignedData() {
    	return mSignedData;
    }   
    
    public String getSignature() {
    	return mSignature;
    }
    
    /**
     * Unlike verify, this never calls the callback and does not check the app id or time window.
     * It only records whether the signature holds and the decoded license text.
     */
    public void verifyForViveportSDK(PublicKey publicKey, int responseCode, String signedData, String signature) {
    	mSignedData = signedData;
    	mSignature = signature;
    	if ((responseCode == LOCAL_LICENSED)||(responseCode == LICENSED)||(responseCode == LICENSED_OLD_KEY))
    	{
    		// Starts as passed and is cleared by any failure below. A failed signature and an
    		// exception of any kind, including a bad Base64 signature, both count.
    		mIsVerifyPass = true;
	    	String signatureAlgorithm = SIGNATURE_ALGORITHM;
	        Signature sig;
	        try {
	            sig = Signature.getInstance(signatureAlgorithm);
	            sig.initVerify(publicKey);
	            sig.update(signedData.getBytes());
	            if (!sig.verify(Base64.decode(signature))) {
	                Log.e(TAG, "Signature verification failed."+ signedData);
	                mIsVerifyPass = false;
	            }
	        } catch (Exception e){
	        	mIsVerifyPass = false;
	        }
	    	
	    	try {                 
				// If parseRaw throws, mRawMessage keeps whatever an earlier call stored.
				mRawMessage = ResponseData.parseRaw(signedData);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Could not parse response.");
				mIsVerifyPass = false;
			}    	
    	}
    	else 
    	{
    		// Non-licensed codes still overwrite mSignedData and mSignature above but leave
    		// mRawMessage untouched.
    		mIsVerifyPass = false;
    	}
    }    
}
