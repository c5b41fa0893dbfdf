/*
 * Bridges the Viveport Api to the licensing code. getLicense keeps one LicenseChecker per app id,
 * device id and context identity in a static map. It starts a check with a fresh adapter that
 * turns allow, deny and application-error outcomes into onSuccess and onFailure calls. Both static
 * entry points are synchronized on the class, which guards the shared map. shutdown destroys every
 * cached checker and empties the map.
 */
package com.htc.store.licensing;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;

import com.htc.store.licensing.ext.DrmConcurrent;
import com.htc.viveport.Api;

import java.util.HashMap;
import java.util.Map;

public class ViveportSDK_DRM_Adapter {
	
	private static final String TAG = ViveportSDK_DRM_Adapter.class.getSimpleName();
	/**
	 * Keys join the app id, the device id and the context's identity hash in hex with no
	 * separator.
	 */
	final static Map<String, LicenseChecker> mCheckers = new HashMap<String, LicenseChecker>();
	
	private static final String EXTRA_KEY_PACKAGE = "com.htc.viveport/sdk.drm.package";
	private static final String EXTRA_KEY_COMPONENT = "com.htc.viveport/sdk.drm.component";
	
	public synchronized static void shutdown() {
		for (Map.Entry<String, LicenseChecker> entry : mCheckers.entrySet())  
	    {  
			entry.getValue().onDestroy();  
	    }
		mCheckers.clear();
	}
	                                                                                                                                         
	public synchronized static void getLicense(Context context, Api.LicenseChecker checker, String AppId, String DeviceId) {
		String pkgName = "";
		String serviceName= "";
		Activity activity = getActivity(context);
		// Both extras must be present before either is used. Otherwise the default checker
		// constructor is chosen below.
		if (activity != null && activity.getIntent().hasExtra(EXTRA_KEY_PACKAGE) && activity.getIntent().hasExtra(EXTRA_KEY_COMPONENT)) {
			pkgName = activity.getIntent().getStringExtra(EXTRA_KEY_PACKAGE);
			serviceName = activity.getIntent().getStringExtra(EXTRA_KEY_COMPONENT);
			Log.i(TAG, "get intent extra pkgName:" + pkgName + ", serviceName:" + serviceName);
		}
		
        // Keying on the activity's base context lets different wrappers around one activity share
        // a checker.
        if (activity != null) context = activity.getBaseContext();
		String hash = Integer.toHexString(System.identityHashCode (context)) ;
		LicenseChecker mChecker = mCheckers.get(AppId + DeviceId + hash);
		if (mChecker == null) {
			Log.i(TAG, "new LicenseChecker("+hash+","+AppId+")");
			// The five-argument constructor is used only when both extras were found and are
			// non-empty.
			if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(serviceName))
				mChecker = new LicenseChecker(context, AppId, DeviceId, pkgName, serviceName);
			else 
				mChecker = new LicenseChecker(context, AppId, DeviceId);
			mCheckers.put(AppId + DeviceId + hash, mChecker);
		}
        // Every call starts a new check with a new adapter, even when the checker itself is
        // reused.
        mChecker.checkAccess(new LicenseCheckerCallbackAdapter(context, checker));	    
	}
	/**
	 * Follows ContextWrapper base contexts until an Activity is found, and returns null if the
	 * chain ends first.
	 */
	private static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;	
	}
	
	static class LicenseCheckerCallbackAdapter implements LicenseCheckerCallbackExtented {
		Api.LicenseChecker mChecker;
		Context mContext;
		public LicenseCheckerCallbackAdapter(Context context, Api.LicenseChecker checker) {
			mChecker = checker;
			mContext = context;
		}
		
		@Override
		public void allow() {
			Log.e(TAG, "LicenseCheckerCallbackAdapter.allow()");
			// Reports zero times, version 9999 and no update required.
			mChecker.onSuccess(0, 0, 9999, false);
		}

		@Override
		public void allow(ResponseData data) {
			if (data == null) {
				Log.e(TAG, "LicenseCheckerCallbackAdapter.allow(null)");
				// Reports zero times, version 8888 and no update required, and skips the
				// DrmConcurrent start below.
				mChecker.onSuccess(0, 0, 8888, false);
				return;
			}
				
			Log.d(TAG, "LicenseCheckerCallbackAdapter.allow:" + data.appId);
			mChecker.onSuccess(data.issueTime, data.expirationTime, data.latestVersion, data.updateRequired);
			// Starts only after onSuccess has been delivered with parsed data.
			DrmConcurrent.getInstance().start(mContext, data.appId);
		}

		@Override
		public void deny(int code) {
			// Each deny reason defined in LicenseCheckerPolling gets its own code and message. Any
			// other value falls to the default branch, and the Api checker is never notified.
			switch (code) {
				case LicenseCheckerPolling.DENY_NOT_LICENSED:
					mChecker.onFailure(43200, "no permission, not owner");
					break;
				case LicenseCheckerPolling.DENY_EXCEED_MAX_DEVICES:
					mChecker.onFailure(43201, "policy violated, exceed maximum allowed devices");
					break;
				case LicenseCheckerPolling.DENY_LICENSE_EXPIRED:
					mChecker.onFailure(43203, "license expired");
					break;
				case LicenseCheckerPolling.DENY_NO_SERVICE:
					mChecker.onFailure(20002, "service not available");					
					break;
				case LicenseCheckerPolling.DENY_NOT_SIGN_IN:
					mChecker.onFailure(20001, "Functions are not supported: NOT_SIGN_IN");
					break;			
				case LicenseCheckerPolling.DENY_RETRY:
					mChecker.onFailure(50004, "Cannot connect server");
					break;
				case LicenseCheckerPolling.DENY_UNKNOWN_ERR:
					mChecker.onFailure(50003, "unknown error");
					break;	
				case LicenseCheckerPolling.DENY_EXCEED_MAX_DEVICES2:
					mChecker.onFailure(43205, "concurrent apps exceed limit");
					break;	
				default:
					break;					
			}
		}

		@Override
		public void applicationError(int errorCode) {
			// There is no default, so any other error code leaves the Api checker without a
			// callback.
			switch (errorCode) {
				case LicenseCheckerPolling.ERROR_INVALID_APP_ID:
					mChecker.onFailure(43202, "no permission, app not exists.");						
				break;
				case LicenseCheckerPolling.ERROR_INVALID_PUBLIC_KEY:
					mChecker.onFailure(90001, "license verification fail");						
				break;				
				case LicenseCheckerPolling.ERROR_MISSING_PERMISSION:
					mChecker.onFailure(20001, "Functions are not supported: APP_MISSING_PERMISSION");						
				break;				
			}
		}	
	}
}
