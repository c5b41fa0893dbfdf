/*
 * Tests UserProfileManager against the user signed in on StoreServiceStub. Before a successful
 * isReady round the getters ask the service each time; after one, they answer from the values that
 * round stored, even when the service's user has changed. A failed round, as with nobody signed
 * in, leaves the getters asking the service, and isReady can be run again, even from inside its
 * own listener.
 */
package com.htc.viveport.internal;

import static com.htc.store.testing.Host.app;
import static com.htc.store.testing.Host.await;
import static org.junit.Assert.assertEquals;

import com.htc.store.stub.StoreServiceStub;
import com.htc.store.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserProfileManagerTest {

    private StoreServiceStub store;
    /**
     * One manager serves a whole test, so the values stored by its isReady rounds are the ones its
     * getters read.
     */
    private final UserProfileManager profile = new UserProfileManager();

    @Before
    public void setUp() {
        store = Host.store();
    }

    @Test
    public void blockingGettersAnswerTheSignedInUser() {
        store.signIn("u-1", "Alice", "https://a/alice.png");
        assertEquals("u-1", profile.getUserID(app()));
        assertEquals("Alice", profile.getUserName(app()));
        assertEquals("https://a/alice.png", profile.getUserAvatar(app()));
    }

    @Test
    public void isReadyFillsTheCacheThatTheGettersThenAnswerFrom() throws Exception {
        store.signIn("u-1", "Alice", "https://a/alice.png");
        assertEquals(0, await(cb -> profile.isReady(app(), cb)).code);

        // another user on the service: the cached round still answers
        store.signIn("u-2", "Bob", "https://a/bob.png");
        assertEquals("Alice", profile.getUserName(app()));
        assertEquals("u-1", profile.getUserID(app()));
        assertEquals("https://a/alice.png", profile.getUserAvatar(app()));

        // a new round empties the cache: the getters ask the service until it completes
        profile.isReady(app(), (code, result) -> { });
        assertEquals("Bob", profile.getUserName(app()));
    }

    @Test
    public void notSignedInGivesEmptyValuesAndAFailedRoundThatCanBeRetried() throws Exception {
        assertEquals("", profile.getUserName(app()));
        // Code 1 is the failed round that a missing sign-in produces.
        assertEquals(1, await(cb -> profile.isReady(app(), cb)).code);
        // the failed round is not trusted: the getters still ask the service
        assertEquals("", profile.getUserID(app()));

        store.signIn("u-1", "Alice", "https://a/alice.png");
        assertEquals(0, await(cb -> profile.isReady(app(), cb)).code);
        assertEquals("Alice", profile.getUserName(app()));

        // a listener may start the next round itself
        assertEquals(0, await(cb -> profile.isReady(app(), (code, result) -> profile.isReady(app(), cb))).code);
    }
}
