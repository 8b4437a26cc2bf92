/*
 * Checks how GCMListenerService handles a push message. The JSON under "notification_config" is
 * shown as a notification under its own "id". A delivery report for that id reaches the backend
 * only after the main looper has advanced by "delivery_report_delay" milliseconds. A message
 * without that key shows nothing.
 */
package io.dorvenor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import io.dorvenor.push.Facade.DorvenorPush;

import java.time.Duration;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMListenerServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager is what the tests query for posted notifications, keyed by the
     * payload's id.
     */
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void pushShowsTheNotificationAndReportsDeliveryAfterTheDelay() throws Exception {
        DorvenorPush.initialize(context, Backend.APP_ID, Backend.APP_SECRET);
        Bundle data = new Bundle();
        data.putString("notification_config", "{\"id\": 12, \"title\": \"Sale\", \"text\": \"Today only\"}");
        data.putString("delivery_report_delay", "5000");

        // The service is created through Robolectric and handed the message directly, just as the
        // messaging library would deliver it.
        Robolectric.buildService(GCMListenerService.class).create().get().onMessageReceived("sender", data);

        // The notification is posted at once, on the receiving call, before any delay.
        assertNotNull(shadowOf(manager).getNotification(12));
        // Advancing 4999 of the 5000 ms must not trigger the report. The short real sleep then
        // gives a wrongly sent background request time to reach the backend before the emptiness
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        Thread.sleep(300);
        assertTrue(backend.server.reports.isEmpty());
        // This last millisecond reaches the 5000 ms delay, so the report is sent in the background
        // and awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Backend.await(() -> backend.server.reports.size() == 1);
        // The report names this device and notification 12, taken from the payload.
        assertEquals(Collections.singletonList("delivery " + DeviceIDManager.getDeviceID(context).first + " 12"), backend.server.reports);
    }

    @Test
    public void withoutNotificationConfigNothingShows() {
        Bundle data = new Bundle();
        // The JSON sits under "message" rather than "notification_config", so no notification is
        // built and no credentials are needed.
        data.putString("message", "{\"id\": 12, \"title\": \"Sale\", \"text\": \"Today only\"}");

        Robolectric.buildService(GCMListenerService.class).create().get().onMessageReceived("sender", data);

        assertEquals(0, shadowOf(manager).size());
    }
}
