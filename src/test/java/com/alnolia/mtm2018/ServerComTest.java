/*
 * Calls ServerCom directly with a regid and confid already stored in SharedData. It checks how the
 * server's answers change the stored auth token, that the UUID stays the same, and how
 * extractLastConfid reads answers.
 */
package com.alnolia.mtm2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calls that no screen makes, against the stand-in server, and SharedData's store. */
@RunWith(RobolectricTestRunner.class)
public class ServerComTest {

    @Before
    public void store() {
        SharedData.context = RuntimeEnvironment.getApplication();
        SharedData.setRegid("push-token");
        SharedData.setConfid("expo2018");
    }

    @Test
    public void associateWipesATokenThatTheEventRefusesAndKeepsAValidOne() throws InterruptedException {
        SharedData.setAuthToken("token-mtm2018");
        ServerCom.associateRegid();
        // A token belonging to another event is refused, and the test expects that refusal to
        // empty the stored token.
        assertTrue(MainLooper.idleUntil(() -> SharedData.getAuthToken().isEmpty()));

        SharedData.setAuthToken("token-mtm2018");
        ServerCom.associateInstance();
        assertTrue(MainLooper.idleUntil(() -> SharedData.getAuthToken().isEmpty()));

        SharedData.setAuthToken("token-expo");
        ServerCom.associateRegid();
        ServerCom.associateInstance();
        long end = System.currentTimeMillis() + 1500;
        // With a valid token there is no change to wait for, so this idles for 1.5 seconds to let
        // both answers arrive before checking that the token survived.
        MainLooper.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals("token-expo", SharedData.getAuthToken());
    }

    @Test
    public void uuidIsMadeOnceAndKept() {
        String uuid = SharedData.getUUID();
        assertFalse(uuid.isEmpty());
        assertEquals(uuid, SharedData.getUUID());
    }

    @Test
    public void lastConfidIsEmptyWhenTheAnswerHasNone() {
        assertEquals("MTM2018", ServerCom.extractLastConfid("{\"status\":\"OK\",\"lastConfid\":\"MTM2018\"}"));
        assertEquals("", ServerCom.extractLastConfid("{\"status\":\"OK\"}"));
        // A missing key and unparseable text both give an empty string, not null or an exception.
        assertEquals("", ServerCom.extractLastConfid("not json"));
    }
}
