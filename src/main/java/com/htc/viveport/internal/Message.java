package com.htc.viveport.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.htc.viveport.Api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One request to the store's service app. Messages are sent in order on one background thread
 * that all of them share, so a callback never runs on the caller's thread and the blocking getters
 * of UserProfileManager may wait for it from any thread.
 */
public class Message {

    private static final String TAG = "Message";

    /** Authority of the store service app's provider. */
    public static final String AUTHORITY = "com.htc.viveport.store.api";

    private static final int SERVICE_NOT_AVAILABLE = 20002;

    /**
     * A single daemon thread sends messages strictly in enqueue order and does not keep the
     * process alive.
     */
    private static final ExecutorService sQueue = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    private int mId;
    private String mContent;
    private Api.StatusCallback mCallback;

    public static Message create() {
        return new Message();
    }

    public Message setId(int id) {
        mId = id;
        return this;
    }

    public Message setContent(String content) {
        mContent = content;
        return this;
    }

    public Message setStatusCallback(Api.StatusCallback callback) {
        mCallback = callback;
        return this;
    }

    public void enqueue(Context ctx) {
        // Only the resolver is captured by the task, not the context.
        final ContentResolver resolver = ctx.getContentResolver();
        sQueue.execute(() -> send(resolver));
    }

    /**
     * The reply holds int "code" and String "result". No reply, or an exception, means the store's
     * service is not there.
     */
    private void send(ContentResolver resolver) {
        // These defaults stand for no answer: a null reply or any exception gives 20002 and
        // "service not available".
        int code = SERVICE_NOT_AVAILABLE;
        String result = "service not available";
        try {
            // The method is the id in decimal, the argument is the JSON content, and no extras are
            // sent.
            Bundle reply = resolver.call(Uri.parse("content://" + AUTHORITY), String.valueOf(mId), mContent, null);
            if (reply != null) {
                // A reply without "code" gives 0, which reads as success.
                code = reply.getInt("code");
                result = reply.getString("result");
            }
        } catch (Exception e) {
            Log.w(TAG, "message " + mId + " not delivered: " + e);
        }
        if (mCallback != null) {
            // The callback runs on the message thread, so a slow callback delays every message
            // queued after it.
            mCallback.onResult(code, result);
        }
    }
}
