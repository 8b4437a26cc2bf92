package io.dorvenor.push.Facade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimulationTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void simulateNotificationPostsTheSample() {
        DorvenorPush.simulateNotification(context);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(36);
        assertEquals("Dorvenor Push", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lorem Ipsum", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
