/*
 * Checks which credentials DorvenorPush.initialize keeps. It does this by sending a delivery event
 * to the local backend held by the Backend rule and reading what that backend records. A wrong
 * secret still shows up as a logged request but not as an accepted report. Empty or null input
 * throws, and the credentials from the earlier successful call stay in use.
 */
package io.dorvenor.push.Facade;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.dorvenor.push.Backend;
import io.dorvenor.push.Exceptions.DorvenorInitializationException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void wrongSecretIsRefused() throws Exception {
        DorvenorPush.initialize(context, Backend.APP_ID, "not-the-secret");

        DorvenorPush.simulateDeliveryEvent(context);

        // The backend logs every request it gets, so waiting for one log entry makes sure the
        // request arrived before the test checks that no report was accepted.
        Backend.await(() -> backend.server.log.size() == 1);
        assertTrue(backend.server.reports.isEmpty());
    }

    @Test
    public void emptyInputThrowsAndKeepsTheEarlierCredentials() throws Exception {
        DorvenorPush.initialize(context, Backend.APP_ID, Backend.APP_SECRET);

        // An empty app id and a null secret are each refused with DorvenorInitializationException,
        // not stored.
        assertThrows(DorvenorInitializationException.class, () -> DorvenorPush.initialize(context, "", "other-secret"));
        assertThrows(DorvenorInitializationException.class, () -> DorvenorPush.initialize(context, "other-app", null));

        DorvenorPush.simulateDeliveryEvent(context);
        // The single accepted report proves that the credentials from the first initialize were
        // still in use.
        Backend.await(() -> backend.server.reports.size() == 1);
    }
}
