/*
 * Turns a JSON payload into a system notification. issueNotification parses the text and checks
 * that id, title and text are present. It then passes one NotificationCompat builder through
 * helpers for the ticker, expanded style, click intent, LED, dismiss intent and vibration, and
 * posts the result under the payload's id. Taps and swipes come back as broadcasts to
 * NotificationClickReceiver and NotificationDismissReceiver, with the JSON id used both as the
 * PendingIntent request code and as the extra those receivers read. Typed bundle values are
 * flattened into prefixed extras that the click receiver turns back into plain extras.
 */
package io.dorvenor.push.Notification;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import io.dorvenor.push.Constants;
import io.dorvenor.push.DeviceIDManager;
import io.dorvenor.push.R;
import io.dorvenor.push.Security.PermissionHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBuilder {

    /**
     * A JSONException or a missing required field is printed and swallowed, so a bad payload shows
     * nothing and the caller gets no signal. A helper that fails on its own optional field drops
     * only that feature, because each helper catches its own JSONException.
     */
    public static void issueNotification(Context context, String input_data) {
        try {
            JSONObject reader = new JSONObject(input_data);
            // Only presence is checked here; an id that can't be read as an integer still fails at
            // getInt below and ends in the JSONException catch, with nothing posted.
            if (!checkNotificationValidity(reader))
                throw new InvalidNotificationException();

            // Creating Notification Builder
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context);

            int notification_id = reader.getInt("id");
            Log.e(Constants.DEBUG_TAG, String.valueOf(notification_id));

            // Setting notification title and text
            notification.setContentTitle(reader.getString("title"));
            notification.setContentText(reader.getString("text"));
            // A small icon is required for the notification to post; this one is a drawable taken
            // from the Play services resources.
            notification.setSmallIcon(R.drawable.common_ic_googleplayservices);
            // Auto cancel removes the notification from the shade when it is tapped.
            notification.setAutoCancel(true);
            // Each helper sets different builder properties, so they don't overwrite one another;
            // handleLED is the only one that also touches priority.
            handleStatusBarText(notification, reader);
            handleExpandedLayout(notification, reader);
            handleAction(context, notification, reader);
            handleLED(notification, reader);
            handleDismissAction(context, notification, reader, notification_id);
            handleVibration(context, notification, reader);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id that is already on screen replaces that notification instead of
            // adding a second one.
            notificationManager.notify(notification_id, notification.build());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InvalidNotificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only key presence is tested; the types of the values are checked later, when they are read.
     */
    private static boolean checkNotificationValidity(JSONObject reader) {
        if (!reader.has("id"))
            return false;
        if (!reader.has("title"))
            return false;
        if (!reader.has("text"))
            return false;
        return true;
    }

    private static void handleStatusBarText(NotificationCompat.Builder notification, JSONObject reader) {
        // Without status_bar_text no ticker is set; a read failure is printed and the rest of the
        // notification is still built.
        if (reader.has("status_bar_text")) {
            Log.e(Constants.DEBUG_TAG, "status bar notification");
            try {
                notification.setTicker(reader.getString("status_bar_text"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * At most one expanded style is applied, chosen by key presence, and full_text takes
     * precedence over photo_url. With the sample payload, which carries both, the big text style
     * is used and the picture is never fetched.
     */
    private static void handleExpandedLayout(NotificationCompat.Builder notification, JSONObject reader) {
        Log.e(Constants.DEBUG_TAG, "handling expanded layout");

            if (reader.has("full_text")) {
                Log.e(Constants.DEBUG_TAG, "BigTextStyle");
                NotificationCompat.BigTextStyle big_text_style = new NotificationCompat.BigTextStyle();
                // The big text style needs both full_text and full_title; with full_text alone no
                // style is set, and the photo branch is not tried either.
                if (reader.has("full_title")) {
                    try {
                        big_text_style.setBigContentTitle(reader.getString("full_title"));
                        big_text_style.bigText(reader.getString("full_text"));
                        notification.setStyle(big_text_style);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (reader.has("photo_url")) {

                Log.e(Constants.DEBUG_TAG, "BigPictureStyle");

                    NotificationCompat.BigPictureStyle big_picture_style = new NotificationCompat.BigPictureStyle();
                    try {
                        String photo_url = reader.getString("photo_url");
                        // The image is downloaded synchronously on the calling thread. Any failure
                        // here, whether a bad URL, an I/O error, a content object that isn't a
                        // stream or a decode problem, is caught below and leaves the collapsed
                        // layout only.
                        InputStream is = (InputStream) new URL(photo_url).getContent();
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        // Unlike the big text branch, full_title is optional here; a null fallback
                        // is passed when it is missing.
                        big_picture_style.setBigContentTitle(reader.optString("full_title", null));
                        big_picture_style.bigPicture(bmp);
                        notification.setStyle(big_picture_style);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

            }
    }

    /**
     * Every tap goes to NotificationClickReceiver as a broadcast rather than straight to its
     * target, so the receiver can report the click before acting. The notification id is the
     * request code, which keeps the intents of different notifications apart, and FLAG_ONE_SHOT
     * lets each PendingIntent be sent only once.
     */
    private static void handleAction(final Context context, NotificationCompat.Builder notification, JSONObject reader) {
        if (reader.has("click_action_type") && reader.has("click_action")) {
            try {
                String action_type = reader.getString("click_action_type");
                String action = reader.getString("click_action");
                Intent intent = new Intent(context, NotificationClickReceiver.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("click_action_type", action_type);
                intent.putExtra("click_action", action);
                intent.putExtra("id", reader.getInt("id"));
                intent.setAction("io.dorvenor.push.notification_click");
                PendingIntent pintent;
                // Only start_activity and start_service copy click_action_bundle into the intent;
                // the other known types carry just the type, the target and the id. An unknown
                // click_action_type matches no case, so no content intent is set and a tap sends
                // no broadcast.
                switch (action_type) {
                    case "start_activity":
                        handleLaunchBundle(intent, notification, reader);
                        pintent = PendingIntent.getBroadcast(context.getApplicationContext(), reader.getInt("id"), intent, PendingIntent.FLAG_ONE_SHOT);
                        notification.setContentIntent(pintent);
                        break;
                    case "start_service":
                        handleLaunchBundle(intent, notification, reader);
                        pintent = PendingIntent.getBroadcast(context.getApplicationContext(), reader.getInt("id"), intent, PendingIntent.FLAG_ONE_SHOT);
                        notification.setContentIntent(pintent);
                        break;
                    case "open_url":
                        pintent = PendingIntent.getBroadcast(context.getApplicationContext(), reader.getInt("id"), intent, PendingIntent.FLAG_ONE_SHOT);
                        notification.setContentIntent(pintent);
                        break;
                    case "launch_application":
                        pintent = PendingIntent.getBroadcast(context.getApplicationContext(), reader.getInt("id"), intent, PendingIntent.FLAG_ONE_SHOT);
                        notification.setContentIntent(pintent);
                        break;
                    case "instagram":
                        pintent = PendingIntent.getBroadcast(context.getApplicationContext(), reader.getInt("id"), intent, PendingIntent.FLAG_ONE_SHOT);
                        notification.setContentIntent(pintent);
                        break;
                    case "telegram":
                        pintent = PendingIntent.getBroadcast(context.getApplicationContext(), reader.getInt("id"), intent, PendingIntent.FLAG_ONE_SHOT);
                        notification.setContentIntent(pintent);
                        break;
                    case "no_action":
                        pintent = PendingIntent.getBroadcast(context.getApplicationContext(), reader.getInt("id"), intent, PendingIntent.FLAG_ONE_SHOT);
                        notification.setContentIntent(pintent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // When either click key is missing, the tap is still routed through the receiver as
            // no_action with an empty target, so the click is reported even though nothing is
            // opened.
            try {
                Intent intent = new Intent(context, NotificationClickReceiver.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("click_action_type", "no_action");
                intent.putExtra("click_action", "");
                intent.putExtra("id", reader.getInt("id"));
                intent.setAction("io.dorvenor.push.notification_click");
                PendingIntent pintent = PendingIntent.getBroadcast(context.getApplicationContext(), reader.getInt("id"), intent, PendingIntent.FLAG_ONE_SHOT);
                notification.setContentIntent(pintent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Copies typed bundle values into prefixed extras so the click receiver can restore them
    private static void handleLaunchBundle(Intent intent, NotificationCompat.Builder notification, JSONObject reader) {
        if (reader.has("click_action_bundle")) {
                JSONObject bundle_reader;
                // One try wraps the whole loop, so a malformed entry stops the copy and keeps only
                // the extras added before it; because JSON key order is not fixed, which entries
                // were added before it can vary.
                try {
                    bundle_reader = reader.getJSONObject("click_action_bundle");
                    for (Iterator<String> iterator = bundle_reader.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        // Each entry must be an object with a type and a value. The typed getter
                        // coerces the value, so the sample's "43" with type Integer becomes int 43
                        // under the extra Integer_N_C_C_A_B_P_key1, and "true" with type Boolean
                        // becomes true.
                        JSONObject current = bundle_reader.getJSONObject(key);
                        String type = current.getString("type");
                        // A type other than the four named here is skipped without error.
                        switch (type) {
                            case "String":
                                intent.putExtra("String_N_C_C_A_B_P_" + key, current.getString("value"));
                                break;
                            case "Double":
                                intent.putExtra("Double_N_C_C_A_B_P_" + key, current.getDouble("value"));
                                break;
                            case "Integer":
                                intent.putExtra("Integer_N_C_C_A_B_P_" + key, current.getInt("value"));
                                break;
                            case "Boolean":
                                intent.putExtra("Boolean_N_C_C_A_B_P_" + key, current.getBoolean("value"));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
    }

    private static void handleLED(NotificationCompat.Builder notification, JSONObject reader) {
        if (reader.has("led_color")) {
            Log.e(Constants.DEBUG_TAG, "Handling lights");
            try {
                String color = reader.getString("led_color");
                // Only a six-character string is used. For example, "ff9911" becomes "#FF9911",
                // which parseColor reads as opaque 0xFFFF9911. Other lengths are ignored, and
                // non-hex text makes parseColor throw IllegalArgumentException, which is caught
                // below.
                if (color.length() == 6) {
                    color = "#" + color.toUpperCase();
                    // Each light cycle is on for 400 ms and off for 1000 ms.
                    notification.setLights(Color.parseColor(color), 400, 1000);
                    notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs for every notification, whatever the payload holds, and gives
     * NotificationDismissReceiver the device id and the notification id. It uses the same request
     * code as the click intent but a different target class and action, so the system keeps the
     * two as separate PendingIntents.
     */
    private static void handleDismissAction(final Context context, NotificationCompat.Builder notification, JSONObject reader, int id) {
        Intent intent = new Intent(context, NotificationDismissReceiver.class);
        intent.setAction("io.dorvenor.push.notification_dismiss");
        // getDeviceID runs for each notification; after the first run it returns the pair stored
        // in preferences.
        intent.putExtra("device", DeviceIDManager.getDeviceID(context).first);
        intent.putExtra("notification", id);
        PendingIntent pintent = PendingIntent.getBroadcast(context.getApplicationContext(), id, intent, PendingIntent.FLAG_ONE_SHOT);
        Log.e(Constants.DEBUG_TAG, "handling dismiss action for " + id);
        notification.setDeleteIntent(pintent);
    }

    private static void handleVibration(Context context, NotificationCompat.Builder notification, JSONObject reader) {
        // Without the VIBRATE permission, or when vibration is absent or false, the pattern {0} is
        // set, which gives no vibration instead of the system default.
        if (PermissionHelper.checkPermission(context, Manifest.permission.VIBRATE)) {
            if (reader.has("vibration")) {
                try {
                    // The on pattern, in milliseconds, is wait 500, buzz 500, pause 500, buzz 500,
                    // pause 500, which gives two half-second pulses. A value that can't be read as
                    // a boolean leaves vibration unset.
                    boolean vibrate = reader.getBoolean("vibration");
                    if (vibrate)
                        notification.setVibrate(new long[]{500, 500, 500, 500, 500});
                    else
                        notification.setVibrate(new long[]{0L});

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else { // defaulting to no vibration
                notification.setVibrate(new long[]{0L});
            }
        } else
            notification.setVibrate(new long[]{0L});
    }
}
