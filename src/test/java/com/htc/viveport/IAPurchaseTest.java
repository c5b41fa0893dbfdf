/*
 * Checks each IAPurchase call against StoreServiceStub: the message id it sends, the JSON fields
 * it adds beside the client info, and how its listener learns the outcome. setUp registers a new
 * store and sets the app id that every request must carry. Recorder implements all the listener
 * interfaces at once, and call() waits on its latch, so a cast on the lambda argument picks the
 * listener type where a call needs one. With no billing reply set, the store's default answer
 * reaches listeners as code 1 "unpaid", which assertUnpaid relies on; the later tests set replies
 * to reach the success and parsing paths.
 */
package com.htc.viveport;

import static com.htc.store.testing.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.htc.store.stub.StoreServiceStub;
import com.htc.store.testing.Host;
import com.htc.viveport.IAPurchase.QueryListResponse;
import com.htc.viveport.IAPurchase.QueryResponse;
import com.htc.viveport.IAPurchase.Subscription;
import com.htc.viveport.internal.Identity;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPurchaseTest {

    private StoreServiceStub store;

    @Before
    public void setUp() {
        store = Host.store();
        // The app id is read from the Identity singleton, so each request's app_id field is
        // checked against this value.
        Identity.getInstance().setAppId("app-1");
    }

    /** Every listener of IAPurchase: records the one call that it gets. */
    static class Recorder implements IAPurchase.IsReadyListener, IAPurchase.RequestListener,
            IAPurchase.PurchaseListener, IAPurchase.GetBalanceListener, IAPurchase.QueryListener,
            IAPurchase.QueryListener2, IAPurchase.SubscribeListener, IAPurchase.QuerySubscriptionListener,
            IAPurchase.RequestSubscriptionListener, IAPurchase.RequestSubscriptionWithPlanIDListener,
            IAPurchase.CancelSubscriptionListener {
        /**
         * A count of one, released by whichever callback arrives first, success or failure.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Holds the argument of whichever success callback ran: a String, QueryResponse,
         * QueryListResponse, List<Subscription> or Boolean, which the tests cast back.
         */
        Object value;
        int code;
        String message;

        private void success(Object v) {
            value = v;
            done.countDown();
        }

        public void onSuccess(String currencyName) { success(currencyName); }
        public void onRequestSuccess(String purchaseId) { success(purchaseId); }
        public void onPurchaseSuccess(String purchaseId) { success(purchaseId); }
        public void onBalanceSuccess(String balance) { success(balance); }
        public void onQuerySuccess(QueryResponse response) { success(response); }
        public void onQuerySuccess(QueryListResponse response) { success(response); }
        public void onSubscribeSuccess(String subscriptionId) { success(subscriptionId); }
        public void onQuerySubscriptionSuccess(List<Subscription> response) { success(response); }
        public void onRequestSubscriptionSuccess(String subscriptionId) { success(subscriptionId); }
        public void onRequestSubscriptionWithPlanIDSuccess(String subscriptionId) { success(subscriptionId); }
        public void onCancelSubscriptionSuccess(boolean isCancel) { success(isCancel); }

        /**
         * Shared by every listener interface, so a failure from any call ends up here.
         */
        public void onFailure(int code, String message) {
            this.code = code;
            this.message = message;
            done.countDown();
        }
    }

    private static Recorder call(Consumer<Recorder> request) throws InterruptedException {
        Recorder recorder = new Recorder();
        request.accept(recorder);
        // Waits up to five seconds, failing with "no answer" rather than blocking when no listener
        // method runs.
        assertTrue("no answer", recorder.done.await(5, TimeUnit.SECONDS));
        return recorder;
    }

    /** The listener got "unpaid", and the store got message id with the client info and these arguments. */
    private void assertUnpaid(Recorder recorder, int id, String... keysAndValues) throws Exception {
        // Code 1 and "unpaid" are what the store's default reply becomes at the listener.
        assertEquals(1, recorder.code);
        assertEquals("unpaid", recorder.message);
        assertEquals(id, store.getLastId());
        // getLastContent is the JSON body of the last message; app_id and component_name must be
        // present whatever the call.
        JSONObject sent = new JSONObject(store.getLastContent());
        assertEquals("app-1", sent.getString("app_id"));
        assertEquals("viveport_api_android", sent.getString("component_name"));
        // keysAndValues alternate key and expected value, so its length must be even; the pair
        // "item_id", "sword", for example, checks that the sent item_id equals "sword".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals(keysAndValues[i + 1], sent.getString(keysAndValues[i]));
        }
    }

    @Test
    public void isReady() throws Exception {
        assertUnpaid(call(l -> IAPurchase.isReady(app(), (IAPurchase.IsReadyListener) l, "2D")), 100000, "view_mode", "2D");
    }

    @Test
    public void request() throws Exception {
        assertUnpaid(call(l -> IAPurchase.request(app(), (IAPurchase.RequestListener) l, "sword")), 100004, "item_id", "sword");
    }

    @Test
    public void requestWithUserData() throws Exception {
        // The overload with user data keeps the same id, 100004, and adds user_data beside
        // item_id.
        assertUnpaid(call(l -> IAPurchase.request(app(), (IAPurchase.RequestListener) l, "sword", "for level 2")),
                100004, "item_id", "sword", "user_data", "for level 2");
    }

    @Test
    public void purchase() throws Exception {
        assertUnpaid(call(l -> IAPurchase.purchase(app(), l, "p-1")), 100001, "purchase_id", "p-1");
    }

    @Test
    public void makePurchaseHandsOnTheRawReply() throws Exception {
        // makePurchase takes a raw StatusCallback instead of a listener: it gets transport code 0
        // and the unparsed JSON, whose message is the "unpaid" that purchase's listener receives
        // as a failure.
        Host.Reply reply = Host.await(cb -> IAPurchase.makePurchase(app(), cb, "p-1"));
        assertEquals(0, reply.code);
        assertEquals("unpaid", new JSONObject(reply.result).getString("message"));
        assertEquals(100001, store.getLastId());
    }

    @Test
    public void queryOne() throws Exception {
        assertUnpaid(call(l -> IAPurchase.query(app(), (IAPurchase.QueryListener) l, "p-1")), 100002, "purchase_id", "p-1");
    }

    @Test
    public void queryList() throws Exception {
        // The list query adds no fields of its own, so only app_id and component_name are checked.
        assertUnpaid(call(l -> IAPurchase.query(app(), (IAPurchase.QueryListener2) l)), 100003);
    }

    @Test
    public void getBalance() throws Exception {
        assertUnpaid(call(l -> IAPurchase.getBalance(app(), (IAPurchase.GetBalanceListener) l)), 100005);
    }

    @Test
    public void subscribe() throws Exception {
        assertUnpaid(call(l -> IAPurchase.subscribe(app(), l, "s-1")), 100006, "subscription_id", "s-1");
    }

    @Test
    public void querySubscription() throws Exception {
        assertUnpaid(call(l -> IAPurchase.querySubscription(app(), l, "s-1")), 100007, "subscription_id", "s-1");
    }

    @Test
    public void querySubscriptionList() throws Exception {
        assertUnpaid(call(l -> IAPurchase.querySubscriptionList(app(), (IAPurchase.QuerySubscriptionListener) l)), 100008);
    }

    @Test
    public void requestSubscription() throws Exception {
        assertUnpaid(call(l -> IAPurchase.requestSubscription(app(), (IAPurchase.RequestSubscriptionListener) l,
                        "USD", "4.99", 1, "gold", 12, 2, "note")), 100009,
                "currency", "USD", "price", "4.99", "charge_period", "1", "plan_id", "gold",
                "number_of_charge_period", "12", "free_trial_period", "2", "user_data", "note");
    }

    @Test
    public void requestSubscriptionWithPlanId() throws Exception {
        assertUnpaid(call(l -> IAPurchase.requestSubscriptionWithPlanID(app(), l, "gold")), 100010, "plan_id", "gold");
    }

    @Test
    public void cancelSubscription() throws Exception {
        assertUnpaid(call(l -> IAPurchase.cancelSubscription(app(), (IAPurchase.CancelSubscriptionListener) l, "s-1")),
                100011, "subscription_id", "s-1");
    }

    @Test
    public void launchOverlay() throws Exception {
        IAPurchase.testLaunchOverlay(app());
        // testLaunchOverlay takes no callback, so the test polls the store's last id every 100 ms,
        // for about five seconds, until 100012 arrives.
        for (int i = 0; i < 50 && store.getLastId() != 100012; i++) {
            Thread.sleep(100);
        }
        assertEquals(100012, store.getLastId());
    }

    @Test
    public void overlayMessagesAreAcknowledged() throws Exception {
        int id = 100013;
        // The five sends must use consecutive ids from 100013 in the order listed, from 100013 for
        // testOverlayMessage to 100017 for sendOverlayMessageLaunchNotify, so the list order has
        // to match the id order.
        for (Consumer<Api.StatusCallback> send : List.<Consumer<Api.StatusCallback>>of(
                cb -> IAPurchase.testOverlayMessage(app(), cb, "hello"),
                cb -> IAPurchase.sendPrepareOverlaySceneChange(app(), cb, "hello"),
                cb -> IAPurchase.sendOverlayMessagePurchaseEnd(app(), cb, "hello"),
                cb -> IAPurchase.sendOverlayMessagePurchaseItem(app(), cb, "hello"),
                cb -> IAPurchase.sendOverlayMessageLaunchNotify(app(), cb, "hello"))) {
            Host.Reply reply = Host.await(send);
            // Each reply parses as JSON with statusCode 0, and the text is sent under "message".
            assertEquals(0, new JSONObject(reply.result).getInt("statusCode"));
            assertEquals(id++, store.getLastId());
            assertEquals("hello", new JSONObject(store.getLastContent()).getString("message"));
        }
    }

    @Test
    public void handlersTellTransportFailureRefusalAndSuccessApart() throws Exception {
        // A non-zero transport code reaches onFailure unchanged, with the reply text as the
        // message.
        store.setBillingReply(7, "down");
        Recorder down = call(l -> IAPurchase.purchase(app(), l, "p-1"));
        assertEquals(7, down.code);
        assertEquals("down", down.message);

        // Transport code 0 but statusCode 9 inside the JSON: the listener gets the JSON's code and
        // message.
        store.setBillingReply(0, "{\"statusCode\":9,\"message\":\"declined\"}");
        Recorder declined = call(l -> IAPurchase.purchase(app(), l, "p-1"));
        assertEquals(9, declined.code);
        assertEquals("declined", declined.message);

        // Transport code 0 with a body that does not parse gives code -1 and an empty message.
        store.setBillingReply(0, "not json");
        Recorder unreadable = call(l -> IAPurchase.purchase(app(), l, "p-1"));
        assertEquals(-1, unreadable.code);
        assertEquals("", unreadable.message);

        // statusCode 0 together with purchase_id is the success path, and the value passed on is
        // the purchase id.
        store.setBillingReply(0, "{\"statusCode\":0,\"message\":\"\",\"purchase_id\":\"p-1\",\"paid_timestamp\":5}");
        assertEquals("p-1", call(l -> IAPurchase.purchase(app(), l, "p-1")).value);
    }

    @Test
    public void missingOptionalFieldsStillSucceed() throws Exception {
        // One reply serves several calls: fields missing from it come back as empty strings, and
        // cancelSubscription still succeeds with true although the reply has no field for it.
        store.setBillingReply(0, "{\"statusCode\":0,\"message\":\"\",\"balance\":\"12\"}");
        assertEquals("", call(l -> IAPurchase.isReady(app(), (IAPurchase.IsReadyListener) l, "2D")).value);
        assertEquals("", call(l -> IAPurchase.request(app(), (IAPurchase.RequestListener) l, "sword")).value);
        // the balance is read only after currencyName
        assertEquals("", call(l -> IAPurchase.getBalance(app(), (IAPurchase.GetBalanceListener) l)).value);
        assertEquals(true, call(l -> IAPurchase.cancelSubscription(app(), (IAPurchase.CancelSubscriptionListener) l, "s")).value);

        // Once currencyName is present, getBalance yields "12"; query reads purchase_id and
        // order_id, while the missing status and paid_timestamp give "" and 0.
        store.setBillingReply(0, "{\"statusCode\":0,\"message\":\"\",\"currencyName\":\"coins\",\"balance\":\"12\","
                + "\"purchase_id\":\"p-1\",\"order_id\":\"o-1\"}");
        assertEquals("12", call(l -> IAPurchase.getBalance(app(), (IAPurchase.GetBalanceListener) l)).value);
        QueryResponse one = (QueryResponse) call(l -> IAPurchase.query(app(), (IAPurchase.QueryListener) l, "p-1")).value;
        assertEquals("p-1", one.getPurchaseId());
        assertEquals("o-1", one.getOrderId());
        assertEquals("", one.getStatus());
        assertEquals(0, one.getPaidTimestamp());
    }

    @Test
    public void purchaseListIsReadFromTheNestedMessage() throws Exception {
        // The purchase list travels as a JSON string inside message, so it is built here as text
        // that JSONObject.put escapes, and the reading side has to parse it a second time.
        store.setBillingReply(0, new JSONObject().put("statusCode", 0).put("message",
                "{\"total\":2,\"from\":0,\"to\":1,\"purchases\":[{\"purchase_id\":\"p-1\",\"user_data\":\"u\","
                        + "\"paid_timestamp\":5},{\"order_id\":\"o-2\"}]}").toString());
        QueryListResponse list = (QueryListResponse) call(l -> IAPurchase.query(app(), (IAPurchase.QueryListener2) l)).value;
        assertEquals(2, list.getTotal());
        assertEquals(1, list.getTo());
        assertEquals(2, list.getPurchaseList().size());
        assertEquals("u", list.getPurchaseList().get(0).getUserData());
        assertEquals(5, list.getPurchaseList().get(0).getPaidTimestamp());
        assertEquals("o-2", list.getPurchaseList().get(1).getOrderId());
        // The second purchase carries only order_id, so its purchase id reads as the empty
        // default.
        assertEquals("", list.getPurchaseList().get(1).getPurchaseId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void subscriptionsCarryTheirStatusDetail() throws Exception {
        // status_detail nests an object with dateNextCharge and a transactions array;
        // free_trial_period and price are absent, and the assertions below expect null for them,
        // not "".
        store.setBillingReply(0, "{\"statusCode\":0,\"message\":\"\",\"subscriptions\":[{\"subscription_id\":\"s-1\","
                + "\"plan_id\":\"gold\",\"charge_period\":{\"time_type\":\"month\",\"value\":1},\"status\":\"ACTIVE\","
                + "\"status_detail\":{\"dateNextCharge\":99,\"transactions\":[{\"create_time\":5,"
                + "\"payment_method\":\"card\",\"status\":\"paid\"}],\"cancel_reason\":\"\"}}]}");
        // The recorder stores the value as Object, hence the unchecked cast back to the list type.
        List<Subscription> list = (List<Subscription>) call(l -> IAPurchase.querySubscriptionList(app(),
                (IAPurchase.QuerySubscriptionListener) l)).value;
        Subscription subscription = list.get(0);
        assertEquals("s-1", subscription.getSubscriptionId());
        assertEquals("gold", subscription.getPlanId());
        assertEquals("month", subscription.getChargePeriod().getTimeType());
        assertEquals(1, subscription.getChargePeriod().getValue());
        assertNull(subscription.getFreeTrialPeriod());
        assertNull(subscription.getPrice());
        assertEquals(99, subscription.getStatusDetail().getDateNextCharge());
        assertEquals("card", subscription.getStatusDetail().getTransactions().get(0).getPaymentMethod());
        assertEquals(5, subscription.getStatusDetail().getTransactions().get(0).getCreateTime());
    }
}
