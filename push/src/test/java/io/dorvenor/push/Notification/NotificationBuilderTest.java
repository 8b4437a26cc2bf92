/*
 * Checks how NotificationBuilder.issueNotification turns a JSON payload into a posted
 * notification, read back from the NotificationManager shadow by the payload's "id". The tests
 * cover the text fields, the big-text and big-picture styles, the LED colour and vibration. They
 * also cover the click and dismiss PendingIntents, whose saved intents carry the click action, the
 * typed click bundle and the ids used for reporting. The issue helper fails the test when nothing
 * was posted under the expected id.
 */
package io.dorvenor.push.Notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import io.dorvenor.push.DeviceIDManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderTest {
    /**
     * Each bundle entry gives its value as a string plus a type name. NotificationReceiversTest
     * reuses this fragment to check the typed extras that reach the started component.
     */
    static final String BUNDLE = "\"click_action_bundle\": {\"count\": {\"value\": \"43\", \"type\": \"Integer\"}, \"name\": {\"value\": \"Salaam\", \"type\": \"String\"},"
            + " \"price\": {\"value\": \"42.67\", \"type\": \"Double\"}, \"paid\": {\"value\": \"true\", \"type\": \"Boolean\"}}";

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void payloadBecomesTheNotification() {
        // Payload id 7 is also the id the notification is posted under, which is how issue finds
        // it.
        Notification notification = issue("{\"id\": 7, \"title\": \"Title\", \"text\": \"Text\", \"status_bar_text\": \"Ticker\","
                + " \"full_title\": \"Full title\", \"full_text\": \"Full text\", \"click_action_type\": \"start_activity\","
                + " \"click_action\": \"android.app.Activity\", " + BUNDLE + "}", 7);

        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Ticker", notification.tickerText.toString());
        // Because full_text is present, the big-text style holds full_title and full_text, while
        // title and text fill the collapsed view.
        assertEquals("Full title", notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Full text", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // A click goes first to NotificationClickReceiver, through the custom action, not straight
        // to the target. The click type, the target and the id ride along as extras.
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("io.dorvenor.push.notification_click", click.getAction());
        assertEquals(NotificationClickReceiver.class.getName(), click.getComponent().getClassName());
        assertEquals("start_activity", click.getStringExtra("click_action_type"));
        assertEquals("android.app.Activity", click.getStringExtra("click_action"));
        assertEquals(7, click.getIntExtra("id", -1));
        // Bundle entries are stored under the type name, "_N_C_C_A_B_P_" and the entry name, with
        // the value converted. For example "43" typed Integer becomes int 43 under
        // "Integer_N_C_C_A_B_P_count", and "42.67" becomes a double.
        assertEquals(43, click.getIntExtra("Integer_N_C_C_A_B_P_count", 0));
        assertEquals("Salaam", click.getStringExtra("String_N_C_C_A_B_P_name"));
        assertEquals(42.67, click.getDoubleExtra("Double_N_C_C_A_B_P_price", 0), 0);
        assertEquals(true, click.getBooleanExtra("Boolean_N_C_C_A_B_P_paid", false));

        // The dismiss intent carries what a dismiss report needs: the device id from
        // DeviceIDManager and the notification id under "notification".
        Intent dismiss = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals("io.dorvenor.push.notification_dismiss", dismiss.getAction());
        assertEquals(NotificationDismissReceiver.class.getName(), dismiss.getComponent().getClassName());
        assertEquals(DeviceIDManager.getDeviceID(context).first, dismiss.getStringExtra("device"));
        assertEquals(7, dismiss.getIntExtra("notification", -1));
    }

    @Test
    public void photoUrlGivesABigPictureWhenThereIsNoFullText() throws Exception {
        // A BMP, which the JVM's URL content handlers hand on as a stream, as Android's do for any image
        int width = 8, height = 4, rowSize = width * 3;
        // The buffer is 54 header bytes plus 4 rows of 8 pixels at 3 bytes each, so 54 + 24 * 4 =
        // 150 bytes. The pixel rows are left zero.
        ByteBuffer bmp = ByteBuffer.allocate(54 + rowSize * height).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54).putInt(40).putInt(width).putInt(height)
                .putShort((short) 1).putShort((short) 24).putInt(0).putInt(rowSize * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
        File photo = File.createTempFile("photo", null);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bmp.array());
        }

        // The photo_url is the temp file's file: URI. With no full_text in the payload, the
        // big-picture style is used, and full_title becomes its title.
        Notification notification = issue("{\"id\": 8, \"title\": \"T\", \"text\": \"X\", \"full_title\": \"Photo\", \"photo_url\": \""
                + photo.toURI() + "\"}", 8);

        assertEquals("Photo", notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        // A width of 8 shows the image was actually fetched from the URL and decoded, not just
        // referenced.
        assertEquals(8, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
    }

    @Test
    public void lightsNeedASixDigitHexColour() {
        // Only a six-digit hex string sets the light colour. "ff9911" gives the colour of
        // "#FF9911", while the three-digit "f91" and the non-hex "zz9911" leave ledARGB at 0.
        Notification lit = issue("{\"id\": 1, \"title\": \"T\", \"text\": \"X\", \"led_color\": \"ff9911\"}", 1);
        Notification unlit = issue("{\"id\": 2, \"title\": \"T\", \"text\": \"X\", \"led_color\": \"f91\"}", 2);
        Notification notHex = issue("{\"id\": 3, \"title\": \"T\", \"text\": \"X\", \"led_color\": \"zz9911\"}", 3);

        assertEquals(Color.parseColor("#FF9911"), lit.ledARGB);
        assertEquals(0, unlit.ledARGB);
        assertEquals(0, notHex.ledARGB);
    }

    @Test
    public void vibrationNeedsThePermission() {
        Notification withoutPermission = issue("{\"id\": 1, \"title\": \"T\", \"text\": \"X\", \"vibration\": true}", 1);
        // The permission is granted between the first and second issue, so the same payload is
        // tried both without and with VIBRATE.
        shadowOf(context).grantPermissions(Manifest.permission.VIBRATE);
        Notification vibrating = issue("{\"id\": 2, \"title\": \"T\", \"text\": \"X\", \"vibration\": true}", 2);
        Notification still = issue("{\"id\": 3, \"title\": \"T\", \"text\": \"X\", \"vibration\": false}", 3);

        // Vibration needs both the flag and the permission. Without either, the pattern is the
        // single 0; with both, it is five 500 ms steps.
        assertArrayEquals(new long[]{0L}, withoutPermission.vibrate);
        assertArrayEquals(new long[]{500, 500, 500, 500, 500}, vibrating.vibrate);
        assertArrayEquals(new long[]{0L}, still.vibrate);
    }

    @Test
    public void eachNotificationKeepsItsOwnClickAndDismissIntents() {
        String[] types = {"start_service", "launch_application", "open_url", "telegram", "instagram", "no_action"};
        // Ids 0 to 5 each get a different click type. Each notification is checked right after
        // posting, so it must not carry another notification's type or id.
        for (int index = 0; index < types.length; index++) {
            Notification notification = issue("{\"id\": " + index + ", \"title\": \"T\", \"text\": \"X\", \"click_action_type\": \""
                    + types[index] + "\", \"click_action\": \"target\", " + BUNDLE + "}", index);
            Intent click = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(types[index], click.getStringExtra("click_action_type"));
            assertEquals(index, click.getIntExtra("id", -1));
            // Of these six types, only start_service at index 0 gets the bundle extras copied into
            // the click intent.
            assertEquals(index == 0, click.hasExtra("Integer_N_C_C_A_B_P_count"));
            assertEquals(index, shadowOf(notification.deleteIntent).getSavedIntent().getIntExtra("notification", -1));
        }

        // A payload without click_action_type falls back to "no_action".
        Notification plain = issue("{\"id\": 9, \"title\": \"T\", \"text\": \"X\"}", 9);
        assertEquals("no_action", shadowOf(plain.contentIntent).getSavedIntent().getStringExtra("click_action_type"));
    }

    @Test
    public void payloadWithoutIdTitleOrTextShowsNothing() {
        // Each of the three payloads lacks one of id, title or text, and any such payload is
        // dropped without posting.
        NotificationBuilder.issueNotification(context, "{\"title\": \"T\", \"text\": \"X\"}");
        NotificationBuilder.issueNotification(context, "{\"id\": 1, \"text\": \"X\"}");
        NotificationBuilder.issueNotification(context, "{\"id\": 2, \"title\": \"T\"}");

        assertEquals(0, shadowOf(manager()).size());
    }

    private Notification issue(String payload, int id) {
        NotificationBuilder.issueNotification(context, payload);
        Notification notification = shadowOf(manager()).getNotification(id);
        assertNotNull(notification);
        return notification;
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
