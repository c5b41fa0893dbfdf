package com.htc.viveport.internal;

/**
 * The embedding app's identity: the app id that every message to the store's service carries.
 * The app sets it once, before it calls the entry classes.
 */
public class Identity {

    private static final Identity instance = new Identity();

    /**
     * Messages sent before setAppId carry an empty app_id.
     */
    private String mAppId = "";

    public static Identity getInstance() {
        return instance;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }
}
