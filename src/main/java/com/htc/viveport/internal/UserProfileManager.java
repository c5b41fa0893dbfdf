/*
 * Fetches the user's ID, name and avatar as messages to a service and caches them. isReady starts
 * one round of three asynchronous requests. Each reply is unwrapped by UserProfileCallback2 and
 * stored in mUserProfileCache by MyUserProfileCallback, and when all three keys are present the
 * queued listeners are told whether any field failed. The public getters return cached values only
 * after a round succeeded. Until then each getter sends its own request and blocks for up to three
 * seconds. The flags processing, profileError and profileIsReady, the cache and the listener list
 * are shared between these paths.
 */
package com.htc.viveport.internal;

import android.content.Context;

import com.htc.viveport.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileManager {

    /**
     * Each profile field has its own message id, and both the blocking getter and the isReady
     * round use that same id.
     */
    private static final int MSG_GET_USERID = 300000;
    private static final int MSG_GET_USERNAME = 300001;
    private static final int MSG_GET_USERAVATAR_URL = 300002;

    protected enum Key
    {
        ID,
        NAME,
        AVATAR
    }

    private static UserProfileManager instance = null;
    private List<Api.StatusCallback> initListeners = new ArrayList<>();
    private boolean processing = false;
    private boolean profileError = false;
    private boolean profileIsReady = false;

    /**
     * Holds at most one entry per Key, so reaching a size of 3 is how a round is known to be
     * finished.
     */
    protected HashMap<Key, String> mUserProfileCache = new HashMap<>();

    /**
     * Lazily creates the shared instance; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static UserProfileManager getInstance() {
        if (instance == null) {
            synchronized (UserProfileManager.class) {
                if (instance == null) {
                    instance = new UserProfileManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null callback is ignored and starts no round. While a round is running, later callers only
     * join the listener list and are answered when that round ends.
     */
    public void isReady(Context ctx, Api.StatusCallback callback) {
        if (null == callback) {
            return;
        }
        //add the callback to the list
        initListeners.add(callback);

        if (processing) {
            return;
        }

        processing = true;
        profileError = false;
        // The getters ask the service again until this round completes.
        profileIsReady = false;
        // The cache must be emptied here because completion is detected by size; stale entries
        // from an earlier round would end the new round early.
        mUserProfileCache.clear();
        getUserID(ctx, new MyUserProfileCallback(UserProfileManager.Key.ID));
        getUserName(ctx, new MyUserProfileCallback(UserProfileManager.Key.NAME));
        getUserAvatar(ctx, new MyUserProfileCallback(UserProfileManager.Key.AVATAR));
    }

    /**
     * Serves the cache only after a fully successful round. Otherwise it returns the service's
     * message, or "" on timeout, interruption, transport failure or a nonzero statusCode.
     */
    public String getUserID(Context ctx) {
        if (profileIsReady)
            return mUserProfileCache.get(UserProfileManager.Key.ID);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        final UserProfileCallback callback = new UserProfileCallback(countDownLatch);
        Message.create().setId(MSG_GET_USERID).setContent(Api.clientInfoStr()).setStatusCallback(callback).enqueue(ctx);
        try {
            // A timeout is not checked. A reply that arrives after three seconds still counts down
            // the latch, but nothing reads its result.
            countDownLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return callback.getResult();
    }

    /**
     * Used only by isReady; it returns at once, and the reply goes to the given callback after
     * being unwrapped.
     */
    private void getUserID(Context ctx, Api.StatusCallback callback) {
        Message.create().setId(MSG_GET_USERID).setContent(Api.clientInfoStr()).setStatusCallback(new UserProfileCallback2(callback)).enqueue(ctx);
    }

    public String getUserName(Context ctx) {
        if (profileIsReady)
            return mUserProfileCache.get(UserProfileManager.Key.NAME);

        CountDownLatch countDownLatch = new CountDownLatch(1);
        final UserProfileCallback callback = new UserProfileCallback(countDownLatch);
        Message.create().setId(MSG_GET_USERNAME).setContent(Api.clientInfoStr()).setStatusCallback(callback).enqueue(ctx);
        try {
            countDownLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return callback.getResult();
    }

    private void getUserName(Context ctx, Api.StatusCallback callback) {
        Message.create().setId(MSG_GET_USERNAME).setContent(Api.clientInfoStr()).setStatusCallback(new UserProfileCallback2(callback)).enqueue(ctx);
    }

    public String getUserAvatar(Context ctx) {
        if (profileIsReady)
            return mUserProfileCache.get(UserProfileManager.Key.AVATAR);

        CountDownLatch countDownLatch = new CountDownLatch(1);
        final UserProfileCallback callback = new UserProfileCallback(countDownLatch);
        Message.create().setId(MSG_GET_USERAVATAR_URL).setContent(Api.clientInfoStr()).setStatusCallback(callback).enqueue(ctx);
        try {
            countDownLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return callback.getResult();
    }

    private void getUserAvatar(Context ctx, Api.StatusCallback callback) {
        Message.create().setId(MSG_GET_USERAVATAR_URL).setContent(Api.clientInfoStr()).setStatusCallback(new UserProfileCallback2(callback)).enqueue(ctx);
    }

    /**
     * For {"statusCode":0,"message":"abc"} this passes (0, "abc"). For statusCode 5 it passes (5,
     * the whole JSON). If parsing throws before statusCode is read, the code stays 0 and the raw
     * text is passed on.
     */
    private class UserProfileCallback2 implements Api.StatusCallback {
        private Api.StatusCallback mCallback;

        UserProfileCallback2(Api.StatusCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onResult(int code, String result) {

            if (code == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    code = jsonObject.getInt("statusCode");
                    if (code == 0) {
                        result = jsonObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mCallback != null) {
                mCallback.onResult(code, result);
            }
        }
    }

    /**
     * Only getResult is read by the getters, so a failed reply appears to them as the initial "".
     */
    private class UserProfileCallback implements Api.StatusCallback {

        CountDownLatch mCountDownLatch;
        private int mStatusCode = -1;
        private String mResult = "";

        UserProfileCallback(CountDownLatch countDownLatch) {
            mCountDownLatch = countDownLatch;
        }

        @Override
        public void onResult(int code, String result) {
            mStatusCode = code;
            if (code == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("statusCode") == 0) {
                        mResult = jsonObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Counted down on every path, after parsing, so the waiting getter wakes at once and
            // sees mResult already set.
            mCountDownLatch.countDown();
        }

        int getStatusCode() {
            return mStatusCode;
        }

        String getResult() {
            return mResult;
        }
    }

    private class MyUserProfileCallback implements Api.StatusCallback {
        private Key key;

        MyUserProfileCallback(Key key) {
            this.key = key;
        }

        @Override
        public void onResult(int code, String result) {
            synchronized (UserProfileManager.class) {
                // Failed replies are stored too, so every reply, successful or not, counts toward
                // the three that finish a round.
                mUserProfileCache.put(key, result);
            }
            if (code != 0) {
                // Once set, the flag stays set for the rest of the round; only isReady resets it.
                profileError = true;
            }
            // Round complete: the cache is trusted only if no field failed. Listeners get 1 on any
            // failure, 0 otherwise, with an empty message. Clearing processing before they are
            // called lets the next isReady, even one from a listener, start a new round.
            if (mUserProfileCache.size() == 3) {
                profileIsReady = !profileError;
                int listenerCode = profileError ? 1 : 0;
                // Listeners are called from a copy because a listener that calls isReady adds to
                // initListeners, and iterating that list while it changes would throw.
                List<Api.StatusCallback> listeners = new ArrayList<>(initListeners);
                initListeners.clear();
                processing = false;
                for (Api.StatusCallback callback : listeners) {
                    callback.onResult(listenerCode, "");
                }
            }
        }
    }
}
