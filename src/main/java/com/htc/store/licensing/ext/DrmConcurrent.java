package com.htc.store.licensing.ext;

import android.content.Context;

import com.htc.viveport.Api;
import com.htc.viveport.internal.Message;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the store's service that a licensed app runs, once per app id, so that the store can hold
 * the number of apps used at once to the licence's limit.
 */
public class DrmConcurrent {

    private static final int MSG_CONCURRENT_START = 400000;

    private static final DrmConcurrent instance = new DrmConcurrent();

    private final Set<String> mStarted = new HashSet<>();

    public static DrmConcurrent getInstance() {
        return instance;
    }

    public synchronized void start(Context ctx, String appId) {
        // add returns false for an app id already started, so repeated calls send nothing. The set
        // is never cleared.
        if (!mStarted.add(appId)) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // If the client info fails to parse, the message is sent as an empty object without
            // app_id.
            jsonObject = new JSONObject(Api.clientInfoStr()).put("app_id", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_CONCURRENT_START).setContent(jsonObject.toString()).enqueue(ctx);
    }
}
