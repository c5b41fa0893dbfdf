/*
 * Maps each purchase, subscription and overlay call to a message id and a flat list of key/value
 * pairs, all handled by send. send starts from Api.clientInfoStr, so every request carries the app
 * id set in Identity at call time. It then adds the call's pairs and enqueues a Message. The
 * callback receives the code and raw reply on Message's background thread. No state is kept
 * between calls.
 */
package com.htc.viveport.internal;

import android.content.Context;

import com.htc.viveport.Api;
import com.htc.viveport.Api.StatusCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the purchase, subscription and overlay requests of IAPurchase to the store's service.
 * Each request carries the client info and the call's arguments; the callback gets the raw reply.
 */
public class IAPManager {

    /**
     * JSON keys of the request content, combined with the client info keys app_id, component_name
     * and component_version.
     */
    private static final String VIEW_MODE = "view_mode";
    private static final String ITEM_ID = "item_id";
    private static final String PURCHASE_ID = "purchase_id";
    private static final String USER_DATA = "user_data";
    private static final String SUBSCRIPTION_ID = "subscription_id";
    private static final String CURRENCY = "currency";
    private static final String PRICE = "price";
    private static final String CHARGE_PERIOD = "charge_period";
    private static final String PLAN_ID = "plan_id";
    private static final String NUMBER_OF_CHARGE_PERIOD = "number_of_charge_period";
    private static final String FREE_TRIAL_PERIOD = "free_trial_period";
    private static final String MESSAGE = "message";

    /**
     * Message ids. Message.send passes each one, as a decimal string, as the method name of the
     * provider call. They run consecutively from 100000, apart from the 400000 used by
     * DrmConcurrent.
     */
    private static final int MSG_IAP_ISREADY = 100000;
    private static final int MSG_IAP_PURCHASE = 100001;
    private static final int MSG_IAP_QUERY = 100002;
    private static final int MSG_IAP_QUERY_LIST = 100003;
    private static final int MSG_IAP_REQUEST = 100004;
    private static final int MSG_IAP_GET_BALANCE = 100005;
    private static final int MSG_IAP_SUBSCRIBE = 100006;
    private static final int MSG_IAP_QUERY_SUBSCRIPTION = 100007;
    private static final int MSG_IAP_QUERY_SUBSCRIPTION_LIST = 100008;
    private static final int MSG_IAP_REQUEST_SUBSCRIPTION = 100009;
    private static final int MSG_IAP_REQUEST_SUBSCRIPTION_WITH_PLAN_ID = 100010;
    private static final int MSG_IAP_CANCEL_SUBSCRIPTION = 100011;
    private static final int MSG_OVERLAY_TEST_LAUNCH = 100012;
    private static final int MSG_OVERLAY_TEST_MESSAGE = 100013;
    private static final int MSG_OVERLAY_PREPARE_SCENE_CHANGE = 100014;
    private static final int MSG_OVERLAY_PURCHASE_END = 100015;
    private static final int MSG_OVERLAY_PURCHASE_ITEM = 100016;
    private static final int MSG_OVERLAY_LAUNCH_NOTIFY = 100017;

    public static void isReady(Context ctx, StatusCallback callback, String viewMode) {
        send(ctx, MSG_IAP_ISREADY, callback, VIEW_MODE, viewMode);
    }

    public static void purchase(Context ctx, StatusCallback callback, String purchaseId) {
        send(ctx, MSG_IAP_PURCHASE, callback, PURCHASE_ID, purchaseId);
    }

    public static void query(Context ctx, StatusCallback callback, String purchaseId) {
        send(ctx, MSG_IAP_QUERY, callback, PURCHASE_ID, purchaseId);
    }

    /**
     * Without a purchase id, this sends the list query's id and adds no keys beyond the client
     * info.
     */
    public static void query(Context ctx, StatusCallback callback) {
        send(ctx, MSG_IAP_QUERY_LIST, callback);
    }

    public static void request(Context ctx, StatusCallback callback, String itemId) {
        send(ctx, MSG_IAP_REQUEST, callback, ITEM_ID, itemId);
    }

    /**
     * Uses the same id as request(itemId) and only adds user_data, so the service tells the two
     * apart by that key.
     */
    public static void request(Context ctx, StatusCallback callback, String itemId, String userData) {
        send(ctx, MSG_IAP_REQUEST, callback, ITEM_ID, itemId, USER_DATA, userData);
    }

    public static void getBalance(Context ctx, StatusCallback callback) {
        send(ctx, MSG_IAP_GET_BALANCE, callback);
    }

    public static void subscribe(Context ctx, StatusCallback callback, String subscriptionId) {
        send(ctx, MSG_IAP_SUBSCRIBE, callback, SUBSCRIPTION_ID, subscriptionId);
    }

    public static void querySubscription(Context ctx, StatusCallback callback, String subscriptionId) {
        send(ctx, MSG_IAP_QUERY_SUBSCRIPTION, callback, SUBSCRIPTION_ID, subscriptionId);
    }

    public static void querySubscriptionList(Context ctx, StatusCallback callback) {
        send(ctx, MSG_IAP_QUERY_SUBSCRIPTION_LIST, callback);
    }

    /**
     * The masks and the count go into the JSON as numbers, while currency, price, plan id and user
     * data stay strings.
     */
    public static void requestSubscription(Context ctx, StatusCallback callback,
                                           String currencyName, String price,
                                           int chargePeriodMask, String planId, int numberOfCharge, int freeTrialPeriodMask,
                                           String userData) {
        send(ctx, MSG_IAP_REQUEST_SUBSCRIPTION, callback, CURRENCY, currencyName, PRICE, price,
                CHARGE_PERIOD, chargePeriodMask, PLAN_ID, planId, NUMBER_OF_CHARGE_PERIOD, numberOfCharge,
                FREE_TRIAL_PERIOD, freeTrialPeriodMask, USER_DATA, userData);
    }

    public static void requestSubscriptionWithPlanId(Context ctx, StatusCallback callback, String planId) {
        send(ctx, MSG_IAP_REQUEST_SUBSCRIPTION_WITH_PLAN_ID, callback, PLAN_ID, planId);
    }

    public static void cancelSubscription(Context ctx, StatusCallback callback, String subscriptionId) {
        send(ctx, MSG_IAP_CANCEL_SUBSCRIPTION, callback, SUBSCRIPTION_ID, subscriptionId);
    }

    public static void testLaunchOverlay(Context ctx) {
        // With a null callback, Message.send skips the callback, so the reply is discarded.
        send(ctx, MSG_OVERLAY_TEST_LAUNCH, null);
    }

    public static void testOverlayMessage(Context ctx, StatusCallback callback, String message) {
        send(ctx, MSG_OVERLAY_TEST_MESSAGE, callback, MESSAGE, message);
    }

    public static void sendPrepareOverlaySceneChange(Context ctx, StatusCallback callback, String message) {
        send(ctx, MSG_OVERLAY_PREPARE_SCENE_CHANGE, callback, MESSAGE, message);
    }

    public static void sendOverlayMessagePurchaseEnd(Context ctx, StatusCallback callback, String message) {
        send(ctx, MSG_OVERLAY_PURCHASE_END, callback, MESSAGE, message);
    }

    public static void sendOverlayMessagePurchaseItem(Context ctx, StatusCallback callback, String message) {
        send(ctx, MSG_OVERLAY_PURCHASE_ITEM, callback, MESSAGE, message);
    }

    public static void sendOverlayMessageLaunchNotify(Context ctx, StatusCallback callback, String message) {
        send(ctx, MSG_OVERLAY_LAUNCH_NOTIFY, callback, MESSAGE, message);
    }

    /**
     * Sends the client info with the given key and value pairs added.
     */
    private static void send(Context ctx, int id, StatusCallback callback, Object... keysAndValues) {
        // If the client info fails to parse, this empty object is what gets sent. If a later put
        // throws, the pairs added so far are sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(Api.clientInfoStr());
            // Arguments are read in pairs, key at even index cast to String, value after it. For
            // example, (ITEM_ID, "sword", USER_DATA, "x") adds "item_id":"sword" and
            // "user_data":"x". Callers must pass an even count.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                jsonObject.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // enqueue returns at once. The single shared background thread sends requests in call
        // order.
        Message.create().setId(id).setContent(jsonObject.toString()).setStatusCallback(callback).enqueue(ctx);
    }
}
