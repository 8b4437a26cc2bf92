/*
 * Checks the two simulation entry points. simulateNotification posts a sample notification
 * locally, with no backend involved. simulateDeliveryEvent is called through both DorvenorPush and
 * Facade, and each call must send a delivery report for notification 20 from this device to the
 * backend.
 */
package io.dorvenor.push.Facade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import io.dorvenor.push.Backend;
import io.dorvenor.push.DeviceIDManager;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimulationTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void simulateNotificationPostsTheSample() {
        DorvenorPush.simulateNotification(context);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sample notification is read back under id 36, the id simulateNotification posts it
        // with.
        Notification notification = shadowOf(manager).getNotification(36);
        assertEquals("Dorvenor Push", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lorem Ipsum", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void simulateDeliveryEventReportsNotification20FromThisDevice() throws Exception {
        DorvenorPush.initialize(context, Backend.APP_ID, Backend.APP_SECRET);
        // The device id is read after initialize, because every report names the device through
        // this same first-part value.
        String device = DeviceIDManager.getDeviceID(context).first;

        DorvenorPush.simulateDeliveryEvent(context);
        // Calling Facade's method directly as well shows that both entry points send the same
        // report.
        Facade.simulateDeliveryEvent(context);

        Backend.await(() -> backend.server.reports.size() == 2);
        // Each report is recorded as the event, the device id and the notification id, so two
        // calls give "delivery <device> 20" twice, in call order.
        assertEquals(Arrays.asList("delivery " + device + " 20", "delivery " + device + " 20"), backend.server.reports);
    }
}
