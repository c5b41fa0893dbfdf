package com.htc.viveport;

import com.htc.viveport.internal.Identity;

import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    /**
     * Sent as component_version in every message.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Receives the transport code (0 when the store's service answered) and the reply.
     */
    public interface StatusCallback {
        /**
         * result is null when the service's reply has no "result".
         */
        void onResult(int statusCode, String result);
    }

    /**
     * Receives the outcome of ViveportSDK_DRM_Adapter.getLicense.
     */
    public interface LicenseChecker {
        void onSuccess(long issueTime, long expirationTime, int latestVersion, boolean updateRequired);

        void onFailure(int errorCode, String errorMessage);
    }

    /**
     * Receives the signed licence data of LicenseCheckerPolling.GetLicense.
     */
    public interface GetLicenseCallback {
        void onGetLicense(String signedData, String signature);
    }

    public static String version() {
        return VERSION;
    }

    /**
     * The client info that every message carries: the app id, and this library's name and version.
     */
    public static String clientInfoStr() {
        JSONObject jsonObject = new JSONObject();
        try {
            // An app id set to null leaves app_id out, because JSONObject.put with a null value
            // removes the key.
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("component_name", "viveport_api_android")
                    .put("component_version", version());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
