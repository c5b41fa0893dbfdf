/*
 * Checks that a request made with no StoreServiceStub registered fails through its callback with
 * 20002 and "service not available", the same pair the licence path reports when its service
 * cannot be bound.
 */
package com.htc.viveport.internal;

import static com.htc.store.testing.Host.app;
import static com.htc.store.testing.Host.await;
import static org.junit.Assert.assertEquals;

import com.htc.store.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void noServiceGives20002() throws Exception {
        Host.Reply reply = await(cb -> UserStatsManager.isReady(app(), cb));
        assertEquals(20002, reply.code);
        assertEquals("service not available", reply.result);
    }
}
