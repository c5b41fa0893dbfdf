/*
 * Lets callers poll the outcome of a license check instead of waiting on a callback. checkAccess
 * sets the shared result to CHECK_IN_PROGRESS and starts the wrapped LicenseChecker. The inner
 * callback later overwrites that result with ALLOW_LICENSED, a deny reason or an application error
 * code. Reads and writes of the result both lock mResultLock, so the callback thread and a polling
 * thread never see a torn value. GetLicense also stores a Viveport callback, which is handed the
 * signed data and signature when a check is allowed or denied.
 */
package com.htc.store.licensing;

import android.content.Context;
import android.util.Log;

import com.htc.viveport.Api;

public class LicenseCheckerPolling
{
    public static final int  UNKNOWN = 0;
    /**
     * The sentinels are negative and outside the deny range -1 to -11, and the error codes are
     * positive, so one int can carry any state of a check.
     */
    public static final int  CHECK_IN_PROGRESS = -888;
    public static final int  ALLOW_LICENSED = -999;
  
    public static final int  DENY_NOT_LICENSED = -1;
    public static final int  DENY_RETRY = -2;
    public static final int  DENY_NOT_SIGN_IN = -3;
    public static final int  DENY_NO_SERVICE = -4;
    public static final int  DENY_LICENSE_EXPIRED = -5;
    public static final int  DENY_EXCEED_MAX_DEVICES = -6;
    public static final int  DENY_EXCEED_MAX_DEVICES2 = -7;
    public static final int  DENY_UNKNOWN_ERR = -11;
    
    public static final int  ERROR_INVALID_PUBLIC_KEY = 5; 
    public static final int  ERROR_MISSING_PERMISSION = 6;
    public static final int  ERROR_INVALID_APP_ID = 307;
    
    private int mResult = UNKNOWN;
    private Object mResultLock = new Object();
    
    private static final String TAG = "LicenseCheckerPolling";
    private LicenseChecker mChecker;
    private MyLicenseCheckerCallback mLicenseCheckerCallback;
      
    Api.GetLicenseCallback mViveportLicenseCallback = null;
    
    public LicenseCheckerPolling(Context context, String appId, String deviceId) 
    {
        Log.d(TAG, "create LicenseCheckerPolling");
        mLicenseCheckerCallback = new MyLicenseCheckerCallback(this);
        mChecker = new LicenseChecker(context, appId, deviceId);
    }

	public void checkAccess() {
		Log.d(TAG, "checkAccess");
		// A second call while a check runs is dropped. Once allow, deny or an error has replaced
		// the in-progress value, a new check can start.
		if (getResult() ==  CHECK_IN_PROGRESS)
        {
            Log.d(TAG, "Ignore CheckLicense() because it is in progress!");
            return;
        }
        
        setResult(CHECK_IN_PROGRESS);
        mChecker.checkAccess(mLicenseCheckerCallback);
	}
	/**
	 * Each call replaces the stored callback, so only the most recent caller is notified when the
	 * check finishes.
	 */
	public void GetLicense(Api.GetLicenseCallback callback) {
		
		//save the callback and checkAccess
		mViveportLicenseCallback = callback;
		checkAccess();
	}
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Resetting to UNKNOWN means a later checkAccess is not ignored even if a check was still
		// running.
		setResult(UNKNOWN);
		mChecker.onDestroy();
	}
	
	public int getResult()
    {
        synchronized (mResultLock) {
              return mResult;
        }
    }

    private void setResult(int result)
    {
        synchronized (mResultLock) {
            mResult = result;
        }
    }    	
    
    public void clearCache() {
		Log.d(TAG, "clearCache");
		mChecker.clearCache();
	}
	    
    /**
     * Translates the checker's callbacks into the polled result. getSignedData and getSignature
     * resolve to the outer instance, which reads them back from its LicenseChecker.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback
    {
        private LicenseCheckerPolling mChecker;
                
        public MyLicenseCheckerCallback(LicenseCheckerPolling checker_) {
            mChecker = checker_;
        }
        
        @Override
        public void allow()
        {
            mChecker.setResult(ALLOW_LICENSED);
            if (mViveportLicenseCallback != null)
            	mViveportLicenseCallback.onGetLicense(getSignedData(), getSignature());
        }

        @Override
        public void deny(int reason)
        {
            mChecker.setResult(reason);
            if (mViveportLicenseCallback != null)
            	mViveportLicenseCallback.onGetLicense(getSignedData(), getSignature());
        }

        @Override
        public void applicationError(int errorCode)
        {
            // Unlike allow and deny, an application error only updates the polled result and never
            // reaches the Viveport callback.
            mChecker.setResult(errorCode);
        }
    }
    
    /** for viveport sdk */
    public boolean VerifyMessage() {
		return mChecker.getVerifyMessage();
	}    
    public String getRawMessage() {
		return mChecker.getRawMessage();
	}
    
    public String getSignedData() {
    	return mChecker.getSignedData();
    }
    
    public String getSignature() {
    	return mChecker.getSignature();
    }
}
