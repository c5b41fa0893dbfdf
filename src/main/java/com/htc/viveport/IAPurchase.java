/*
 * Gives an app one entry point for in-app purchases, balance, subscriptions and overlay messages,
 * and hands every call on to IAPManager. Each operation comes in two forms. One takes a raw
 * Api.StatusCallback and forwards it as it is. The other wraps a typed listener in a private
 * handler, which reads the JSON reply and calls either a success method with parsed values or
 * onFailure with a code and text. Every handler checks two levels of status: the outer result code
 * first, then the statusCode inside the JSON. The public static nested classes hold the parsed
 * values that success callbacks deliver. A fresh handler is made for each call, so calls share no
 * mutable state.
 */
package com.htc.viveport;

import android.content.Context;
import android.util.Log;

import com.htc.viveport.internal.IAPManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPurchase {

    /**
     * Log tag for every handler below; each handler adds its own bracketed prefix so one logcat
     * filter catches the whole purchase flow.
     */
    private static final String TAG = IAPurchase.class.getSimpleName();

    /**
     * Raw form: the callback gets IAPManager's result code and unparsed message. The listener
     * overload at the end of the file reaches IAPManager through this method, with
     * IsReadyStatusCallback as the callback.
     */
    public static void isReady(Context context, Api.StatusCallback cb, String viewMode) {
        IAPManager.isReady(context, cb, viewMode);
    }

    /**
     * Named makePurchase here and purchase at the IAPManager level; the listener overload
     * purchase(Context, PurchaseListener, String) comes back through this method with a
     * PurchaseHandler.
     */
    public static void makePurchase(Context context, Api.StatusCallback cb, String productId) {
        IAPManager.purchase(context, cb, productId);
    }

    /**
     * Single-item query keyed by the given id; QueryHandler expects a reply holding one purchase's
     * fields at the top level.
     */
    public static void query(Context context, Api.StatusCallback cb, String productId) {
        IAPManager.query(context, cb, productId);
    }

    /**
     * Overload with no id; QueryListHandler expects its reply to hold a whole purchase list,
     * nested as a JSON string inside "message".
     */
    public static void query(Context context, Api.StatusCallback cb) {
        IAPManager.query(context, cb);
    }

    /**
     * Starts a purchase request for one item id; RequestHandler reads "purchase_id" from the
     * reply.
     */
    public static void request(Context context, Api.StatusCallback cb, String iapItemId) {
        IAPManager.request(context, cb, iapItemId);
    }

    /**
     * Two-string overload; the listener variant passes its userData argument into the productId
     * position here.
     */
    public static void request(Context context, Api.StatusCallback cb,
                                String iapItemId, String productId) {
        IAPManager.request(context, cb, iapItemId, productId);
    }

    /**
     * Raw balance query; BalanceHandler reads "currencyName" and "balance" from the reply.
     */
    public static void getBalance(Context context, Api.StatusCallback cb) {
        IAPManager.getBalance(context, cb);
    }

    // --------------------------------------------------------------------------------------------
    // subscription
    // --------------------------------------------------------------------------------------------
    public static void subscribe(Context context, Api.StatusCallback cb, String subscriptionId) {
        // Raw subscribe call keyed by subscription id; SubscribeHandler reads the reply.
        IAPManager.subscribe(context, cb, subscriptionId);
    }

    /**
     * Raw query for one subscription; its reply is read by the same QuerySubscriptionHandler as
     * querySubscriptionList, so both must carry a "subscriptions" array.
     */
    public static void querySubscription(Context context, Api.StatusCallback cb, String subscriptionId) {
        IAPManager.querySubscription(context, cb, subscriptionId);
    }

    /**
     * Lists subscriptions with no id filter; a success reply still goes through the array path of
     * QuerySubscriptionHandler.
     */
    public static void querySubscriptionList(Context context, Api.StatusCallback cb) {
        IAPManager.querySubscriptionList(context, cb);
    }

    /**
     * Nine arguments are passed on in the order they are declared; the listener overload fills
     * them by position, so the parameter order here must not change without updating that call.
     */
    public static void requestSubscription(Context context, Api.StatusCallback cb,
                                            String iapItemId, String currencyName, int period,
                                            String planId, int number, int mask, String userData) {
        IAPManager.requestSubscription(context, cb,
                iapItemId, currencyName, period, planId, number, mask, userData);
    }

    /**
     * Lowercase-d form; the listener overload requestSubscriptionWithPlanID with a capital D
     * routes through this method.
     */
    public static void requestSubscriptionWithPlanId(Context context, Api.StatusCallback cb, String planId) {
        IAPManager.requestSubscriptionWithPlanId(context, cb, planId);
    }

    /**
     * Raw cancel call; CancelSubscriptionHandler only looks at statusCode and ignores any other
     * reply fields.
     */
    public static void cancelSubscription(Context context, Api.StatusCallback cb, String subscriptionId) {
        IAPManager.cancelSubscription(context, cb, subscriptionId);
    }

    // --------------------------------------------------------------------------------------------
    // test code
    // --------------------------------------------------------------------------------------------
    public static void testLaunchOverlay(Context context) {
        // Passes just the context and no callback, so the caller gets no result for this call.
        IAPManager.testLaunchOverlay(context);
    }

    public static void testOverlayMessage(Context context, Api.StatusCallback cb, String message) {
        // Sends a free-form message to the overlay and reports through the given callback; no
        // typed handler exists for the overlay calls.
        IAPManager.testOverlayMessage(context, cb, message);
    }

    // --------------------------------------------------------------------------------------------
    // overlay message
    // --------------------------------------------------------------------------------------------
    public static void sendPrepareOverlaySceneChange(Context context, Api.StatusCallback cb, String message) {
        // The sendOverlay group forwards the message string unchanged; callers build whatever
        // content the message needs.
        IAPManager.sendPrepareOverlaySceneChange(context, cb, message);
    }

    public static void sendOverlayMessagePurchaseEnd(Context context, Api.StatusCallback cb, String message) {
        // Same pass-through as the other overlay senders; the callback gets IAPManager's raw
        // result and message.
        IAPManager.sendOverlayMessagePurchaseEnd(context, cb, message);
    }

    public static void sendOverlayMessagePurchaseItem(Context context, Api.StatusCallback cb, String message) {
        // Raw pass-through; nothing in this class parses the reply to overlay messages.
        IAPManager.sendOverlayMessagePurchaseItem(context, cb, message);
    }

    public static void sendOverlayMessageLaunchNotify(Context context, Api.StatusCallback cb, String message) {
        // Last of the overlay senders; like the others it has no listener overload.
        IAPManager.sendOverlayMessageLaunchNotify(context, cb, message);
    }

    // --------------------------------------------------------------------------------------------
    private static class IsReadyStatusCallback implements Api.StatusCallback {

        /**
         * May be null; onResult still parses and logs the reply but then delivers nothing.
         */
        IsReadyListener listener = null;

        IsReadyStatusCallback(IsReadyListener l) {
            listener = l;
        }

        /**
         * Turns IAPManager's reply into onSuccess(currencyName) or onFailure. A non-zero result is
         * returned untouched; a zero result is parsed as JSON with "statusCode", "message" and, on
         * success, "currencyName".
         */
        @Override
        public void onResult(int result, String message) {
            Log.d(TAG, "[IsReadyHandler] message=" + message);
            // -1 is the sentinel for "no usable reply". If the JSON fails to parse, or lacks
            // statusCode, it stays -1 and the listener gets onFailure(-1, ""). For example,
            // message "oops" with result 0 ends as onFailure(-1, "").
            int statusCode = -1;
            String currencyName = "";
            String errMessage = "";
            if (result == 0) {
                JSONObject jo = null;
                try {
                    // A parse failure leaves jo null. That is caught here rather than thrown, so
                    // the dispatch below still runs.
                    jo = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[IsReadyHandler] parsing message fail, e=" + e);
                }
                if (jo != null) {
                    // statusCode and message share one try block. If "message" is missing,
                    // statusCode is already set and errMessage stays "". A reply like
                    // {"statusCode":0} still counts as success.
                    try {
                        statusCode = jo.getInt("statusCode");
                        errMessage = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[IsReadyHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[IsReadyHandler] statusCode =" + statusCode + ",errMessage=" + errMessage);
                // statusCode can only become 0 through the getInt above, which needs a parsed jo,
                // so jo is never null inside this branch.
                if (statusCode == 0) {
                    try {
                        // A missing currencyName is logged and left as "". The listener then gets
                        // onSuccess("") rather than a failure.
                        currencyName = jo.getString("currencyName");
                    } catch (Exception ex) {
                        Log.e(TAG, "[IsReadyHandler] currencyName ex=" + ex);
                    }
                    Log.d(TAG, "[IsReadyHandler] currencyName=" + currencyName);
                }
            }

            // Dispatch order matters: the transport result is checked before the JSON statusCode.
            // A result of 0 with statusCode 3 reports onFailure(3, errMessage), and a result of 5
            // reports onFailure(5, message) whatever the message holds.
            if (listener != null) {
                if (result == 0) {
                    if (statusCode == 0) {
                        listener.onSuccess(currencyName);
                    } else {
                        listener.onFailure(statusCode, errMessage);
                    }
                } else {
                    // On transport failure the raw message is passed on unparsed, because it need
                    // not be JSON in that case.
                    listener.onFailure(result, message);
                }
            }
        }
    }

    /**
     * Handler for request(...): follows the same two-level status check as IsReadyStatusCallback
     * and delivers "purchase_id" on success.
     */
    private static class RequestHandler implements Api.StatusCallback {

        /**
         * Null is allowed; the reply is then only logged.
         */
        RequestListener listener = null;

        RequestHandler(RequestListener l) {
            listener = l;
        }

        @Override
        public void onResult(int result, String message) {
            Log.d(TAG, "[RequestHandler] message=" + message);
            int statusCode = -1;
            String purchaseId = "";
            String errMessage = "";
            // JSON parsing is only tried when the transport result is 0; otherwise statusCode
            // keeps -1 but is never consulted.
            if (result == 0) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[RequestHandler] parsing message fail, e=" + e);
                }
                if (jo != null) {
                    try {
                        // If "statusCode" is absent the exception skips the "message" read too,
                        // leaving -1 and "" for the failure callback.
                        statusCode = jo.getInt("statusCode");
                        errMessage = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[RequestHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[RequestHandler] statusCode =" + statusCode + ",errMessage=" + errMessage);
                // Reached only with a parsed jo, since statusCode 0 cannot come from the default.
                if (statusCode == 0) {
                    try {
                        // Missing "purchase_id" is logged and delivered as "" through
                        // onRequestSuccess, not as a failure.
                        purchaseId = jo.getString("purchase_id");
                    } catch (Exception ex) {
                        Log.e(TAG, "[RequestHandler] purchase_id ex=" + ex);
                    }
                    Log.d(TAG, "[RequestHandler] purchase_id=" + purchaseId);
                }
            }

            // Same three-way outcome as every handler: success, failure with the JSON statusCode
            // and message, or failure with the outer result and raw text.
            if (listener != null) {
                if (result == 0) {
                    if (statusCode == 0) {
                        listener.onRequestSuccess(purchaseId);
                    } else {
                        listener.onFailure(statusCode, errMessage);
                    }
                } else {
                    listener.onFailure(result, message);
                }
            }
        }
    }

    /**
     * Handler for getBalance: parses currencyName and balance but passes only the balance string
     * on to the listener.
     */
    private static class BalanceHandler implements Api.StatusCallback {
        /**
         * Null is allowed; the reply is then parsed and logged only.
         */
        GetBalanceListener listener = null;

        BalanceHandler(GetBalanceListener l) {
            listener = l;
        }

        @Override
        public void onResult(int result, String message) {
            Log.d(TAG, "[BalanceHandler] message=" + message);
            int statusCode = -1;
            String balance = "";
            String errMessage = "";
            // As in the other handlers, a non-zero result skips parsing entirely.
            if (result == 0) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[BalanceHandler] parsing message fail, e=" + e);
                }
                if (jo != null) {
                    try {
                        // getInt and getString share a try; a missing "message" keeps the
                        // statusCode that was already read.
                        statusCode = jo.getInt("statusCode");
                        errMessage = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[BalanceHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[BalanceHandler] statusCode =" + statusCode + ",errMessage=" + errMessage);
                // Only reachable with a non-null jo, because 0 is never the default statusCode.
                if (statusCode == 0) {
                    // Local only: the currency name goes to the log and is not handed to the
                    // listener.
                    String currencyName = "";
                    try {
                        // currencyName is read first in the same try. If it is missing, the
                        // exception skips the balance read too, and onBalanceSuccess gets "" even
                        // when "balance" is present.
                        currencyName = jo.getString("currencyName");
                        balance = jo.getString("balance");
                    } catch (Exception ex) {
                        Log.e(TAG, "[BalanceHandler] purchase_id ex=" + ex);
                    }
                    Log.d(TAG, "[BalanceHandler] currencyName=" + currencyName + ", balance=" + balance);
                }
            }

            if (listener != null) {
                if (result == 0) {
                    if (statusCode == 0) {
                        // The balance travels as a String, exactly as the JSON held it; no numeric
                        // conversion is done here.
                        listener.onBalanceSuccess(balance);
                    } else {
                        listener.onFailure(statusCode, errMessage);
                    }
                } else {
                    listener.onFailure(result, message);
                }
            }
        }
    }

    /**
     * Handler for purchase(...): reports the purchase id on success; the paid timestamp is read
     * only for the log.
     */
    private static class PurchaseHandler implements Api.StatusCallback {

        /**
         * Null is allowed; the reply is then only logged.
         */
        PurchaseListener listener = null;

        PurchaseHandler(PurchaseListener l) {
            listener = l;
        }

        @Override
        public void onResult(int result, String message) {
            Log.d(TAG, "[PurchaseHandler] message=" + message);
            int statusCode = -1;
            String purchaseId = "";
            String errMessage = "";
            // Parsing is skipped when the outer result is non-zero.
            if (result == 0) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[PurchaseHandler] parsing message fail, e=" + e);
                }
                if (jo != null) {
                    try {
                        // A missing "statusCode" leaves -1, which routes to onFailure with an
                        // empty errMessage.
                        statusCode = jo.getInt("statusCode");
                        errMessage = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[PurchaseHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[PurchaseHandler] statusCode =" + statusCode + ",errMessage=" + errMessage);
                // jo is known to be non-null here, since only a successful getInt yields 0.
                if (statusCode == 0) {
                    // Local only; it is logged and not passed to the listener.
                    long paidTimestamp = 0;
                    try {
                        // purchase_id is read before paid_timestamp, so a reply lacking only the
                        // timestamp still delivers the id; a reply lacking the id leaves both at
                        // their defaults, "" and 0.
                        purchaseId = jo.getString("purchase_id");
                        paidTimestamp = jo.getLong("paid_timestamp");
                    } catch (Exception ex) {
                        Log.e(TAG, "[PurchaseHandler] purchase_id ex=" + ex);
                    }
                    Log.d(TAG, "[PurchaseHandler] purchaseId=" + purchaseId + ", paidTimestamp=" + paidTimestamp);
                }
            }

            if (listener != null) {
                if (result == 0) {
                    if (statusCode == 0) {
                        // Success carries just the purchase id; callers needing the paid time must
                        // use query.
                        listener.onPurchaseSuccess(purchaseId);
                    } else {
                        listener.onFailure(statusCode, errMessage);
                    }
                } else {
                    listener.onFailure(result, message);
                }
            }
        }
    }

    /**
     * Handler for a single-purchase query: copies six top-level reply fields into a QueryResponse.
     */
    private static class QueryHandler implements Api.StatusCallback {

        /**
         * Null is allowed; the reply is then only logged.
         */
        QueryListener listener = null;

        QueryHandler(QueryListener l) {
            listener = l;
        }

        @Override
        public void onResult(int result, String message) {
            Log.d(TAG, "[QueryHandler] message=" + message);
            // Every field starts with a default, so a QueryResponse is built even when some fields
            // are missing.
            int statusCode = -1;
            String orderId = "";
            String purchaseId = "";
            String status = "";
            String price = "";
            String currency = "";
            long paidTimestamp = 0;
            String errMessage = "";

            // Outer result must be 0 before any JSON is read.
            if (result == 0) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[QueryHandler] parsing message fail, e=" + e);
                }
                if (jo != null) {
                    try {
                        // Missing "statusCode" keeps -1; missing "message" after it keeps "" but
                        // leaves the statusCode already read.
                        statusCode = jo.getInt("statusCode");
                        errMessage = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[QueryHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[QueryHandler] statusCode =" + statusCode + ",errMessage=" + errMessage);
                // jo cannot be null here because statusCode 0 only comes from the parsed object.
                if (statusCode == 0) {
                    try {
                        // The six reads run in order inside one try. The first missing key stops
                        // the rest. For example, without "status" the response keeps purchaseId
                        // and orderId but has "" for status, price and currency, and 0 for
                        // paidTimestamp.
                        purchaseId = jo.getString("purchase_id");
                        orderId = jo.getString("order_id");
                        status = jo.getString("status");
                        price = jo.getString("price");
                        currency = jo.getString("currency");
                        paidTimestamp = jo.getLong("paid_timestamp");
                    } catch (Exception ex) {
                        Log.e(TAG, "[QueryHandler] ex=" + ex);
                    }
                    Log.d(TAG, "[QueryHandler] purchaseId=" + purchaseId + ", status=" + status);
                }
            }

            if (listener != null) {
                if (result == 0) {
                    if (statusCode == 0) {
                        // A fresh QueryResponse is built on every success, defaults included; the
                        // listener never receives null.
                        listener.onQuerySuccess(new QueryResponse(orderId, purchaseId, status, price, currency, paidTimestamp));
                    } else {
                        listener.onFailure(statusCode, errMessage);
                    }
                } else {
                    listener.onFailure(result, message);
                }
            }
        }
    }

    /**
     * Handler for the list query: on success the top-level "message" string is itself parsed as
     * JSON holding paging numbers and a "purchases" array, which becomes a QueryListResponse.
     */
    private static class QueryListHandler implements Api.StatusCallback {

        /**
         * Null is allowed; the reply is then only logged.
         */
        QueryListener2 listener = null;

        QueryListHandler(QueryListener2 l) {
            listener = l;
        }

        @Override
        public void onResult(int result, String message) {
            Log.d(TAG, "[QueryListHandler] message=" + message);

            // Made up front so onQuerySuccess always gets a list, empty if nothing parsed.
            List<QueryResponse2> purchaseList = new ArrayList<>();
            int statusCode = -1;
            // total, from and to default to 0 and keep that value when the nested JSON cannot be
            // read.
            int total = 0;
            int from = 0;
            int to = 0;
            String errMessage = "";

            if (result == 0) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[QueryListHandler] parsing message fail, e=" + e);
                }
                if (jo != null) {
                    try {
                        statusCode = jo.getInt("statusCode");
                        // errMessage doubles as the payload: on success it holds the nested JSON
                        // text parsed just below.
                        errMessage = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[QueryListHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[QueryListHandler] statusCode = " + statusCode + ", errMessage = " + errMessage);
                // Reached only with a parsed outer object; statusCode 0 never comes from the
                // default.
                if (statusCode == 0) {

                    try {
                        // on success the "message" field carries the purchase list as JSON
                        JSONObject data = new JSONObject(errMessage);
                        // total, from and to are read in that order. The first missing one stops
                        // the rest and the array, so {"total":4} alone gives total 4, from 0, to 0
                        // and an empty list.
                        total = data.getInt("total");
                        from = data.getInt("from");
                        to = data.getInt("to");

                        JSONArray purchases = data.getJSONArray("purchases");
                        // Items are added one at a time. An error part way through keeps the items
                        // already added, so with three entries and a bad second one the list holds
                        // only the first.
                        for (int i = 0; i < purchases.length(); i += 1) {
                            // A non-object entry throws ClassCastException. The Exception catch
                            // below takes it, and it ends the loop like a JSON error.
                            JSONObject purchase = (JSONObject) purchases.get(i);

                            // Per-item defaults; unlike the outer fields, each item key is checked
                            // with has(), so a missing key does not stop the loop.
                            String appId = "";
                            String currency = "";
                            String purchaseId = "";
                            String orderId = "";
                            String price = "";
                            String userData = "";
                            long paidTimestamp = 0;

                            if (purchase.has("appId")) {
                                appId = purchase.getString("appId");
                            }
                            if (purchase.has("currency")) {
                                currency = purchase.getString("currency");
                            }
                            if (purchase.has("purchase_id")) {
                                purchaseId = purchase.getString("purchase_id");
                            }
                            if (purchase.has("order_id")) {
                                orderId = purchase.getString("order_id");
                            }
                            if (purchase.has("price")) {
                                price = purchase.getString("price");
                            }
                            if (purchase.has("user_data")) {
                                userData = purchase.getString("user_data");
                            }
                            if (purchase.has("paid_timestamp")) {
                                // Read as a long; a present but non-numeric value throws and ends
                                // the loop at this item.
                                paidTimestamp = purchase.getLong("paid_timestamp");
                            }

                            // Constructor order is orderId, appId, purchaseId, userData, price,
                            // currency, paidTimestamp, unlike the order of the reads above.
                            purchaseList.add(new QueryResponse2(orderId, appId, purchaseId, userData, price, currency, paidTimestamp));
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "[QueryListHandler] ex=" + ex);
                    }
                }
            }

            if (listener != null) {
                if (result == 0) {
                    if (statusCode == 0) {
                        // Success is reported even if the nested parse failed, so callers can
                        // receive total 0 and an empty list with no error.
                        listener.onQuerySuccess(new QueryListResponse(total, from, to, purchaseList));
                    } else {
                        // On failure errMessage is the plain message text, not the nested JSON.
                        listener.onFailure(statusCode, errMessage);
                    }
                } else {
                    listener.onFailure(result, message);
                }
            }
        }
    }


    // --------------------------------------------------
    // subscription
    // --------------------------------------------------
    private static class SubscribeHandler implements Api.StatusCallback {

        /**
         * Null is allowed; the reply is then only logged.
         */
        SubscribeListener listener = null;

        SubscribeHandler(SubscribeListener l) {
            listener = l;
        }

        /**
         * Handler for subscribe: delivers "subscription_id" on success and logs plan id and
         * timestamp without passing them on.
         */
        @Override
        public void onResult(int result, String message) {
            Log.d(TAG, "[SubscribeHandler] message=" + message);
            int statusCode = -1;
            String subscriptionId = "";
            String errMessage = "";
            if (result == 0) {
                JSONObject jo = null;
                try {
                    // A parse failure keeps statusCode at -1, which later becomes onFailure(-1,
                    // "").
                    jo = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[SubscribeHandler] parsing message fail, e=" + e);
                }
                if (jo != null) {
                    try {
                        // Both keys in one try: a missing "message" leaves errMessage "" but keeps
                        // the statusCode.
                        statusCode = jo.getInt("statusCode");
                        errMessage = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[SubscribeHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[SubscribeHandler] statusCode =" + statusCode + ",errMessage=" + errMessage);
                // jo is non-null here, because statusCode only becomes 0 through the read above.
                if (statusCode == 0) {
                    // Locals for logging only; the listener does not receive them.
                    String planId = "";
                    long timestamp = 0;
                    try {
                        // Read order is subscription_id, plan_id, subscribed_timestamp. If plan_id
                        // is missing, the id already read is still delivered; if subscription_id
                        // is missing, "" is delivered.
                        subscriptionId = jo.getString("subscription_id");
                        planId = jo.getString("plan_id");
                        timestamp = jo.getLong("subscribed_timestamp");
                    } catch (Exception ex) {
                        Log.e(TAG, "[SubscribeHandler] purchase_id ex=" + ex);
                    }
                    Log.d(TAG, "[SubscribeHandler] subscription_id =" + subscriptionId + ", plan_id=" + planId + ", timestamp=" + timestamp);
                }
            }

            if (listener != null) {
                if (result == 0) {
                    if (statusCode == 0) {
                        // Success carries only the subscription id; the rest must be fetched with
                        // querySubscription.
                        listener.onSubscribeSuccess(subscriptionId);
                    } else {
                        listener.onFailure(statusCode, errMessage);
                    }
                } else {
                    listener.onFailure(result, message);
                }
            }
        }
    }

    /**
     * Shared by querySubscription and querySubscriptionList: builds one Subscription per entry of
     * the top-level "subscriptions" array.
     */
    private static class QuerySubscriptionHandler implements Api.StatusCallback {

        /**
         * Null is allowed; the reply is then only logged.
         */
        QuerySubscriptionListener listener = null;

        QuerySubscriptionHandler(QuerySubscriptionListener l) {
            listener = l;
        }

        @Override
        public void onResult(int result, String message) {
            Log.d(TAG, "[QuerySubscriptionHandler] message=" + message);

            // Created before parsing so the success callback never gets null, only a list that may
            // be empty.
            List<Subscription> subscriptions = new ArrayList<>();
            int statusCode = -1;
            String errMessage = "";

            if (result == 0) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[QuerySubscriptionHandler] parsing message fail, e=" + e);
                }
                if (jo != null) {
                    try {
                        // Missing "statusCode" keeps -1; missing "message" keeps "" after the
                        // statusCode is set.
                        statusCode = jo.getInt("statusCode");
                        errMessage = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[QuerySubscriptionHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[QuerySubscriptionHandler] statusCode =" + statusCode + ",errMessage=" + errMessage);
                // jo is non-null here, because 0 can only come from getInt on the parsed object.
                if (statusCode == 0) {
                    try {
                        // The array sits at the top level of the reply, not inside "message" as in
                        // QueryListHandler.
                        JSONArray array = jo.getJSONArray("subscriptions");
                        for (int i = 0; i < array.length(); i++) {
                            // A non-object entry throws ClassCastException. The Exception catch
                            // takes it, keeping the subscriptions built so far.
                            JSONObject js = (JSONObject) array.get(i);
                            // The Subscription constructor catches its own JSON errors, so a
                            // malformed entry gives a partly filled object rather than ending the
                            // loop.
                            subscriptions.add(new Subscription(js));
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "[QuerySubscriptionHandler] ex=" + ex);
                    }
                }
            }

            if (listener != null) {
                if (result == 0) {
                    if (statusCode == 0) {
                        // Success is reported even when the array is missing, with an empty list.
                        listener.onQuerySubscriptionSuccess(subscriptions);
                    } else {
                        listener.onFailure(statusCode, errMessage);
                    }
                } else {
                    listener.onFailure(result, message);
                }
            }
        }
    }

    /**
     * Handler for requestSubscription: on success delivers the top-level "subscription_id".
     */
    private static class RequestSubscriptionHandler implements Api.StatusCallback {

        /**
         * Null is allowed; the reply is then only logged.
         */
        RequestSubscriptionListener listener = null;

        RequestSubscriptionHandler(RequestSubscriptionListener l) {
            listener = l;
        }

        @Override
        public void onResult(int result, String message) {
            Log.d(TAG, "[RequestSubscriptionHandler] message=" + message);
            int statusCode = -1;
            String subscriptionId = "";
            String errMessage = "";
            // Non-zero result skips parsing; statusCode stays -1 but is not used on that path.
            if (result == 0) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[RequestSubscriptionHandler] parsing message fail, e=" + e);
                }
                if (jo != null) {
                    try {
                        // A missing "statusCode" skips the "message" read, giving onFailure(-1,
                        // "").
                        statusCode = jo.getInt("statusCode");
                        errMessage = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[RequestSubscriptionHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[RequestSubscriptionHandler] statusCode =" + statusCode + ",errMessage=" + errMessage);
                // Only reachable with a parsed jo.
                if (statusCode == 0) {
                    try {
                        // A missing key is logged and "" is delivered as the subscription id
                        // through the success callback.
                        subscriptionId = jo.getString("subscription_id");
                    } catch (Exception ex) {
                        Log.e(TAG, "[RequestSubscriptionHandler] subscription_id ex=" + ex);
                    }
                    Log.d(TAG, "[RequestSubscriptionHandler] subscription_id =" + subscriptionId);
                }
            }

            if (listener != null) {
                if (result == 0) {
                    if (statusCode == 0) {
                        // The same three-way dispatch as the other handlers, ending in
                        // onRequestSubscriptionSuccess.
                        listener.onRequestSubscriptionSuccess(subscriptionId);
                    } else {
                        listener.onFailure(statusCode, errMessage);
                    }
                } else {
                    listener.onFailure(result, message);
                }
            }
        }
    }

    /**
     * Handler for requestSubscriptionWithPlanID: reads the same reply shape as
     * RequestSubscriptionHandler but calls a listener method of its own.
     */
    private static class RequestSubscriptionWithPlanIDHandler implements Api.StatusCallback {

        /**
         * Null is allowed; the reply is then only logged.
         */
        RequestSubscriptionWithPlanIDListener listener = null;

        RequestSubscriptionWithPlanIDHandler(RequestSubscriptionWithPlanIDListener l) {
            listener = l;
        }

        @Override
        public void onResult(int result, String message) {
            Log.d(TAG, "[RequestSubscriptionWithPlanIDHandler] message=" + message);
            int statusCode = -1;
            String subscriptionId = "";
            String errMessage = "";
            // Parsing happens only when the outer result is 0.
            if (result == 0) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[RequestSubscriptionWithPlanIDHandler] parsing message fail, e=" + e);
                }
                if (jo != null) {
                    try {
                        // statusCode and message are read together; a missing "message" keeps the
                        // statusCode already read.
                        statusCode = jo.getInt("statusCode");
                        errMessage = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[RequestSubscriptionWithPlanIDHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[RequestSubscriptionWithPlanIDHandler] statusCode =" + statusCode + ",errMessage=" + errMessage);
                // jo cannot be null here, since 0 only comes from a parsed reply.
                if (statusCode == 0) {
                    try {
                        // Missing "subscription_id" leads to
                        // onRequestSubscriptionWithPlanIDSuccess("") rather than a failure.
                        subscriptionId = jo.getString("subscription_id");
                    } catch (Exception ex) {
                        Log.e(TAG, "[RequestSubscriptionWithPlanIDHandler] subscription_id ex=" + ex);
                    }
                    Log.d(TAG, "[RequestSubscriptionWithPlanIDHandler] subscription_id =" + subscriptionId);
                }
            }

            if (listener != null) {
                if (result == 0) {
                    if (statusCode == 0) {
                        listener.onRequestSubscriptionWithPlanIDSuccess(subscriptionId);
                    } else {
                        listener.onFailure(statusCode, errMessage);
                    }
                } else {
                    listener.onFailure(result, message);
                }
            }
        }
    }


    /**
     * Handler for cancelSubscription: turns statusCode 0 into a success flag and reads no other
     * reply fields.
     */
    private static class CancelSubscriptionHandler implements Api.StatusCallback {
        /**
         * Null is allowed; the reply is then parsed but nothing is delivered.
         */
        CancelSubscriptionListener listener = null;

        CancelSubscriptionHandler(CancelSubscriptionListener l) {
            listener = l;
        }

        @Override
        public void onResult(int result, String message) {
            Log.d(TAG, "[CancelSubscriptionHandler] message=" + message);
            // Stays -1 when the reply cannot be parsed, which routes to onFailure(-1, "").
            int statusCode = -1;
            String errMessage = "";
            // Starts false and becomes true only on statusCode 0.
            boolean isCancel = false;
            if (result == 0) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[CancelSubscriptionHandler] parsing message fail, e=" + e);
                }
                if (jo != null) {
                    try {
                        statusCode = jo.getInt("statusCode");
                        // A missing "message" leaves errMessage "" but keeps the statusCode
                        // already read.
                        errMessage = jo.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[CancelSubscriptionHandler] statusCode, message e=" + e);
                    }
                }

                // isCancel tracks the success branch exactly, so the success callback below always
                // receives true.
                if (statusCode == 0) {
                    isCancel = true;
                }
            }

            if (listener != null) {
                if (result == 0) {
                    if (statusCode == 0) {
                        // Reached only when statusCode is 0, which is also the case where isCancel
                        // was set.
                        listener.onCancelSubscriptionSuccess(isCancel);
                    } else {
                        listener.onFailure(statusCode, errMessage);
                    }
                } else {
                    // Non-zero result passes IAPManager's code and raw text through unparsed.
                    listener.onFailure(result, message);
                }
            }
        }
    }


    /**
     * @param context {@link Context}
     * @param listener: null or an IsReadyListener; on success it receives the currency name
     * @param viewMode: view mode passed on to the IAP manager
     */
    public static void isReady(Context context, IsReadyListener listener, String viewMode) {
        // Wraps the listener, which may be null, in a new IsReadyStatusCallback and calls the raw
        // overload.
        isReady(context, new IsReadyStatusCallback(listener), viewMode);
    }

    public interface IsReadyListener {
        /**
         * Callback when success!
         *
         * @param currencyName name of the IAP currency
         */
        void onSuccess(String currencyName);

        /**
         * Callback when failed!
         *
         * @param code    result or status code
         * @param message about detail
         */
        void onFailure(int code, String message);
    }


    /**
     * Single-id form: wraps the listener in a RequestHandler and forwards to the raw request.
     */
    public static void request(Context context, RequestListener listener, String purchaseItemId) {
        request(context, new RequestHandler(listener), purchaseItemId);
    }

    /**
     * userData is passed on as the fourth argument, which the raw overload and IAPManager receive
     * in their productId position.
     */
    public static void request(Context context, RequestListener listener, String purchaseItemId, String userData) {
        request(context, new RequestHandler(listener), purchaseItemId, userData);
    }

    public interface RequestListener {
        /**
         * Callback when success!
         *
         * @param purchaseId Purchase Id.
         */
        void onRequestSuccess(String purchaseId);

        /**
         * Callback when failed!
         *
         * @param code    result or status code
         * @param message about detail
         */
        void onFailure(int code, String message);
    }

    /**
     * Listener form of makePurchase; each call builds its own PurchaseHandler, so overlapping
     * purchases do not share a listener.
     */
    public static void purchase(Context context, PurchaseListener listener, String id) {
        makePurchase(context, new PurchaseHandler(listener), id);
    }

    public interface PurchaseListener {
        /**
         * Receives "" when the reply reported success but held no "purchase_id".
         */
        void onPurchaseSuccess(String purchaseId);

        /**
         * code is the outer result when non-zero, else the JSON statusCode, with -1 for a reply
         * that could not be read.
         */
        void onFailure(int code, String message);
    }

    /**
     * get the current IAP mode balance
     *
     * @param context  Context
     * @param listener GetBalanceListener
     * @see IAPurchase.GetBalanceListener
     */
    public static void getBalance(Context context, GetBalanceListener listener) {
        // Wraps the listener in a BalanceHandler; only the balance string reaches it, not the
        // currency name.
        getBalance(context, new BalanceHandler(listener));
    }

    /**
     * Callback for getBalance
     */
    public interface GetBalanceListener {
        /**
         * balance is the JSON value as a string, or "" when it or "currencyName" was missing.
         */
        void onBalanceSuccess(String balance);

        /**
         * -1 means the reply could not be parsed or had no statusCode.
         */
        void onFailure(int code, String message);
    }


    /**
     * Immutable result of a single-purchase query; fields hold "" or 0 when absent from the reply.
     */
    public static class QueryResponse {

        private String orderId;
        private String purchaseId;
        private String status;
        private String price;
        private String currency;
        private long paidTimestamp;

        /**
         * Package-private constructor; in this class only QueryHandler creates instances.
         */
        QueryResponse(String order, String purchase, String status, String price, String currency,
                      long paidTimestamp) {
            this.orderId = order;
            this.purchaseId = purchase;
            this.status = status;
            this.price = price;
            this.currency = currency;
            this.paidTimestamp = paidTimestamp;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getPurchaseId() {
            return purchaseId;
        }

        public String getStatus() {
            return status;
        }

        public String getPrice() {
            return price;
        }

        public String getCurrency() {
            return currency;
        }

        /**
         * Raw "paid_timestamp" value from the reply, 0 when missing; no unit conversion is
         * applied.
         */
        public long getPaidTimestamp() {
            return paidTimestamp;
        }
    }

    /**
     * One entry of the purchase list built by QueryListHandler; a key missing from an item gives
     * "" or 0 here.
     */
    public static class QueryResponse2 {

        private String orderId;
        private String appId;
        private String purchaseId;
        private String userData;
        private String price;
        private String currency;
        private long paidTimestamp;

        /**
         * Package-private; the argument order differs from QueryResponse, so positional calls must
         * follow this signature.
         */
        QueryResponse2(String orderId, String appId, String purchaseId, String userData,
                              String price, String currency, long paidTimestamp) {
            this.orderId = orderId;
            this.appId = appId;
            this.purchaseId = purchaseId;
            this.userData = userData;
            this.price = price;
            this.currency = currency;
            this.paidTimestamp = paidTimestamp;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getAppId() {
            return appId;
        }

        public String getPurchaseId() {
            return purchaseId;
        }

        /**
         * Returns the item's "user_data" text, "" when the item had none.
         */
        public String getUserData() {
            return userData;
        }

        public String getPrice() {
            return price;
        }

        public String getCurrency() {
            return currency;
        }

        /**
         * Raw "paid_timestamp" of the item, 0 when absent.
         */
        public long getPaidTimestamp() {
            return paidTimestamp;
        }
    }

    /**
     * Paging wrapper for the list query: total, from and to come straight from the nested JSON and
     * are 0 when unreadable.
     */
    public static class QueryListResponse {
        private int total;
        private int from;
        private int to;

        private List<QueryResponse2> purchaseList;

        /**
         * Keeps the handler's list by reference rather than copying it.
         */
        QueryListResponse(int total, int from, int to, List<QueryResponse2> purchaseList) {
            this.total = total;
            this.from = from;
            this.to = to;
            this.purchaseList = purchaseList;
        }

        public int getTotal() {
            return total;
        }

        public int getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }

        /**
         * The returned list is the same instance that was filled during parsing, so changes made
         * by a caller show in this object.
         */
        public List<QueryResponse2> getPurchaseList() {
            return purchaseList;
        }
    }

    /**
     * Query a purchase
     */
    public static void query(Context context, QueryListener listener, String purchaseId) {
        // Wraps the listener in a QueryHandler; the id is passed into the raw query's productId
        // parameter.
        query(context, new QueryHandler(listener), purchaseId);
    }

    /**
     * Callback when query purchase
     */
    public interface QueryListener {
        /**
         * Callback when the query is successful.
         *
         * @param response {@link QueryResponse}
         */
        void onQuerySuccess(QueryResponse response);

        /**
         * Callback when the query fails.
         *
         * @param code    error code
         * @param message more information
         */
        void onFailure(int code, String message);
    }


    /**
     * Query purchases
     */
    public static void query(Context context, QueryListener2 listener) {
        // No-id overload: wraps the listener in a QueryListHandler, which parses the nested list
        // reply.
        query(context, new QueryListHandler(listener));
    }

    /**
     * Callback when query purchase
     */
    public interface QueryListener2 {
        /**
         * Callback when the query is successful.
         *
         * @see QueryListResponse
         */
        void onQuerySuccess(QueryListResponse response);

        /**
         * Callback when the query fails.
         *
         * @param code    error code
         * @param message more information
         */
        void onFailure(int code, String message);
    }



    /**
     * subscribe subscription
     */
    public static void subscribe(Context context, SubscribeListener listener, String subscriptionId) {
        // Wraps the listener in a SubscribeHandler and forwards to the raw subscribe.
        subscribe(context, new SubscribeHandler(listener), subscriptionId);
    }

    /**
     * Callback when subscribe
     */
    public interface SubscribeListener {
        /**
         * Callback when subscribe is successful.
         *
         * @param subscriptionId subscription id
         */
        void onSubscribeSuccess(String subscriptionId);

        /**
         * Callback when subscribe fails.
         *
         * @param message: more information
         */
        void onFailure(int code, String message);
    }


    /**
     * Query subscription
     */
    public static void querySubscription(Context context, QuerySubscriptionListener listener, String subscriptionId) {
        // Reports through QuerySubscriptionHandler, so even a single-id query arrives as a List.
        querySubscription(context, new QuerySubscriptionHandler(listener), subscriptionId);
    }

    /**
     * Query subscription list
     */
    public static void querySubscriptionList(Context context, QuerySubscriptionListener listener) {
        // Uses the same handler type as querySubscription; the two are told apart only by which
        // IAPManager call is made.
        querySubscriptionList(context, new QuerySubscriptionHandler(listener));
    }

    /**
     * Callback when query subscription
     */
    public interface QuerySubscriptionListener {
        /**
         * Callback when the subscription query is successful.
         *
         * @param response list of {@link Subscription}
         */
        void onQuerySubscriptionSuccess(List<Subscription> response);

        /**
         * Callback when the subscription query fails.
         *
         * @param message: more information
         */
        void onFailure(int code, String message);
    }


    /**
     * Request subscription
     */
    public static void requestSubscription(Context context, RequestSubscriptionListener listener,
                                           String currencyName, String price,
                                           int chargePeriodMask, String planId, int numberOfCharge, int freeTrialPeriodMask,
                                           String userData) {
        // The seven values are passed on in the order declared here, matching the raw overload by
        // position and not by name.
        requestSubscription(context, new RequestSubscriptionHandler(listener),
                currencyName, price, chargePeriodMask, planId, numberOfCharge, freeTrialPeriodMask, userData);
    }

    public interface RequestSubscriptionListener {
        /**
         * Callback when the subscription request is successful.
         *
         * @param subscriptionId: subscription id
         */
        void onRequestSubscriptionSuccess(String subscriptionId);

        /**
         * Callback when the subscription request fails.
         *
         * @param message: more information
         */
        void onFailure(int code, String message);
    }


    /**
     * Request subscription with PLAN ID
     */
    public static void requestSubscriptionWithPlanID(Context context, RequestSubscriptionWithPlanIDListener listener, String planId) {
        // Listener method uses a capital D in PlanID while the raw method uses Id; this call links
        // the two.
        requestSubscriptionWithPlanId(context, new RequestSubscriptionWithPlanIDHandler(listener), planId);
    }

    public interface RequestSubscriptionWithPlanIDListener {
        /**
         * Callback when request subscription successful with PlanID.
         *
         * @param subscriptionId: subscription id
         */
        void onRequestSubscriptionWithPlanIDSuccess(String subscriptionId);

        /**
         * Callback when request subscription fail with PlanID.
         *
         * @param message: more information
         */
        void onFailure(int code, String message);
    }


    /**
     * Cancel subscription
     */
    public static void cancelSubscription(Context context, CancelSubscriptionListener listener, String subscriptionId) {
        // Wraps the listener in a CancelSubscriptionHandler; its success callback always reports
        // true.
        cancelSubscription(context, new CancelSubscriptionHandler(listener), subscriptionId);
    }

    public interface CancelSubscriptionListener {
        /**
         * Callback when the cancellation is successful.
         *
         * @param isCancel: whether the subscription was cancelled
         */
        void onCancelSubscriptionSuccess(boolean isCancel);

        /**
         * Callback when the cancellation fails.
         *
         * @param message: more information
         */
        void onFailure(int code, String message);
    }


    /**
     * time period of a subscription
     */
    public static class TimePeriod {
        /**
         * Value of "time_type", or "" if the JSON lacked it.
         */
        private String timeType;
        private int value;

        /**
         * Reads "time_type" then "value" in one try. A missing "time_type" leaves both defaults,
         * "" and 0, while a missing "value" keeps the type already read.
         */
        TimePeriod(JSONObject jo) {
            this.timeType = "";
            this.value = 0;

            try {
                timeType = jo.getString("time_type");
                value = jo.getInt("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Package-private constructor that sets both fields directly.
         */
        TimePeriod(String timeType, int value) {
            this.timeType = timeType;
            this.value = value;
        }

        public String getTimeType() {
            return timeType;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * transaction in a subscription status detail
     */
    public static class StatusDetailTransaction {
        private String status;
        private String paymentMethod;
        private long createTime;

        /**
         * Defaults are set before the try, so a bad object gives 0 and "" rather than null. Read
         * order is create_time, payment_method, status, and the first missing key stops the rest.
         */
        StatusDetailTransaction(JSONObject jo) {
            this.createTime = 0;
            this.paymentMethod = "";
            this.status = "";

            try {
                createTime = jo.getLong("create_time");
                paymentMethod = jo.getString("payment_method");
                status = jo.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Takes its arguments in the order createTime, paymentMethod, status, the same order the
         * JSON constructor reads them.
         */
        StatusDetailTransaction(long createTime, String paymentMethod, String status) {

            this.createTime = createTime;
            this.paymentMethod = paymentMethod;
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

        public long getCreateTime() {
            return createTime;
        }

        public String getPaymentMethod() {
            return paymentMethod;
        }
    }


    /**
     * for subscription status detail
     */
    public static class StatusDetail {
        /**
         * Left at Java's default of 0 when "dateNextCharge" is missing.
         */
        private long dateNextCharge;
        /**
         * Stays null unless all earlier reads succeed and "cancel_reason" is present.
         */
        private String cancelReason;
        /**
         * Set at declaration so getTransactions never returns null, even when parsing fails.
         */
        private List<StatusDetailTransaction> transactions = new ArrayList<StatusDetailTransaction>();

        /**
         * Reads dateNextCharge, then the transactions array, then cancel_reason in one try. A
         * missing dateNextCharge skips both later reads, leaving an empty list and a null reason.
         */
        StatusDetail(JSONObject jo) {
            try {
                dateNextCharge = jo.getLong("dateNextCharge");

                JSONArray array = jo.getJSONArray("transactions");
                for (int i = 0; i < array.length(); i++) {
                    // Each element must be a JSON object. A ClassCastException is not caught by
                    // the JSONException clause here, so it propagates to the caller, which for
                    // QuerySubscriptionHandler is its Exception catch.
                    JSONObject js = (JSONObject) array.get(i);
                    // Each transaction absorbs its own JSON errors, so a bad entry adds a
                    // default-filled transaction instead of stopping the loop.
                    transactions.add(new StatusDetailTransaction(js));
                }

                cancelReason = jo.getString("cancel_reason");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public long getDateNextCharge() {
            return dateNextCharge;
        }

        public List<StatusDetailTransaction> getTransactions() {
            return transactions;
        }

        public String getCancelReason() {
            return cancelReason;
        }

    }


    /**
     * for subscription
     */
    public static class Subscription {

        /**
         * Unlike the handlers' locals, fields missing from the JSON stay null, or 0 for numbers,
         * rather than "".
         */
        private String appId;
        private String orderId;
        private String subscriptionId;
        private String price;
        private String currency;
        private long subscribedTimestamp;
        private TimePeriod freeTrialPeriod;
        private TimePeriod chargePeriod;
        private int numberOfChargePeriod;
        private String planId;
        /**
         * No JSON key fills this field, so it is null for every Subscription built from JSON.
         */
        private String planName;
        private String status;

        /**
         * Null when the reply had no "status_detail"; callers must check before using it.
         */
        private StatusDetail statusDetail;

        /**
         * Each key is guarded by has(), so absent keys are skipped. A present key of the wrong
         * type still throws JSONException, which ends parsing and keeps only the fields read so
         * far.
         */
        Subscription(JSONObject jo) {

            try {

                if (jo.has("app_id")) {
                    appId = jo.getString("app_id");
                }

                if (jo.has("order_id")) {
                    orderId = jo.getString("order_id");
                }

                if (jo.has("subscription_id")) {
                    subscriptionId = jo.getString("subscription_id");
                }

                if (jo.has("price")) {
                    price = jo.getString("price");
                }

                if (jo.has("currency")) {
                    currency = jo.getString("currency");
                }

                if (jo.has("subscribed_timestamp")) {
                    subscribedTimestamp = jo.getLong("subscribed_timestamp");
                }

                if (jo.has("free_trial_period")) {
                    // getJSONObject throws if the value is not an object, ending the parse here;
                    // TimePeriod itself swallows missing inner keys.
                    freeTrialPeriod = new TimePeriod(jo.getJSONObject("free_trial_period"));
                }

                if (jo.has("charge_period")) {
                    chargePeriod = new TimePeriod(jo.getJSONObject("charge_period"));
                }

                if (jo.has("number_of_charge_period")) {
                    // Read as an int; the field stays 0 when absent.
                    numberOfChargePeriod = jo.getInt("number_of_charge_period");
                }

                if (jo.has("plan_id")) {
                    planId = jo.getString("plan_id");
                }

                if (jo.has("status")) {
                    status = jo.getString("status");
                }

                if (jo.has("status_detail")) {
                    // StatusDetail handles its own JSON errors, so this line throws only when the
                    // value is not an object.
                    statusDetail = new StatusDetail(jo.getJSONObject("status_detail"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Package-private constructor taking all fields, planName and statusDetail included;
         * nothing in this class calls it.
         */
        Subscription(String appId, String orderId, String subscriptionId,
                     String price, String currency,
                     long subscribedTimestamp,
                     TimePeriod freeTrialPeriod, TimePeriod chargePeriod,
                     int numberOfChargePeriod,
                     String planId, String planName, String status,
                     StatusDetail statusDetail) {

            this.appId = appId;
            this.orderId = orderId;
            this.price = price;
            this.subscriptionId = subscriptionId;
            this.currency = currency;
            this.subscribedTimestamp = subscribedTimestamp;
            this.freeTrialPeriod = freeTrialPeriod;
            this.chargePeriod = chargePeriod;
            this.numberOfChargePeriod = numberOfChargePeriod;
            this.planId = planId;
            this.planName = planName;
            this.status = status;
            this.statusDetail = statusDetail;
        }

        public String getAppId() {
            return appId;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getPrice() {
            return price;
        }

        public String getCurrency() {
            return currency;
        }

        public String getStatus() {
            return status;
        }

        public int getNumberOfChargePeriod() {
            return numberOfChargePeriod;
        }

        public long getSubscribedTimestamp() {
            return subscribedTimestamp;
        }

        /**
         * May be null when no "status_detail" was present in the reply.
         */
        public StatusDetail getStatusDetail() {
            return statusDetail;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            // Null for objects built from JSON, since the JSON constructor never assigns this
            // field.
            return planName;
        }

        public String getSubscriptionId() {
            return subscriptionId;
        }

        public TimePeriod getChargePeriod() {
            // Null when "charge_period" was absent; present but partial periods carry "" and 0
            // defaults.
            return chargePeriod;
        }

        public TimePeriod getFreeTrialPeriod() {
            // Null when the reply had no "free_trial_period".
            return freeTrialPeriod;
        }
    }
}
