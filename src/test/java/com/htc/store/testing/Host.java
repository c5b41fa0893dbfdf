/*
 * Shared helpers for the Robolectric tests: the application, a StoreServiceStub content provider
 * registered under Message.AUTHORITY, a licensing service bound to the default licence component,
 * and a blocking wait for a status callback. Each call to store sets up a new provider, so a test
 * keeps the instance it gets and reads its recorded messages from that one.
 */
package com.htc.store.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.htc.store.licensing.LicenseChecker;
import com.htc.store.stub.LicensingServiceStub;
import com.htc.store.stub.StoreServiceStub;
import com.htc.viveport.Api;
import com.htc.viveport.internal.Message;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, as the example does it: the stand-ins registered with Robolectric, and waiting
 * for a reply that arrives on the library's message thread.
 */
public final class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static StoreServiceStub store() {
        return Robolectric.setupContentProvider(StoreServiceStub.class, Message.AUTHORITY);
    }

    public static void licensing() {
        // Any bind to the default package and service now receives the binder returned by
        // LicensingServiceStub's onBind, so licence checks reach that service.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(LicenseChecker.DEFAULT_PACKAGE, LicenseChecker.DEFAULT_SERVICE),
                Robolectric.setupService(LicensingServiceStub.class).onBind(null));
    }

    public static class Reply {
        public int code;
        public String result;
    }

    /** Sends one request and waits for its reply. */
    public static Reply await(Consumer<Api.StatusCallback> request) throws InterruptedException {
        // The latch lets the test thread block until the callback fires on another thread; after
        // five seconds the assertion fails with "no reply" rather than leaving the test hanging.
        CountDownLatch done = new CountDownLatch(1);
        Reply reply = new Reply();
        request.accept((code, result) -> {
            reply.code = code;
            reply.result = result;
            done.countDown();
        });
        assertTrue("no reply", done.await(5, TimeUnit.SECONDS));
        return reply;
    }
}
