/*
 * Turns a JSON push message into a system notification. show parses the text and requires id,
 * title and text; malformed JSON or a missing field prints a stack trace and posts nothing. It
 * then applies optional parts in turn: ticker, expanded style, click action, lights, dismiss
 * intent and vibration. Each optional step catches its own errors, so a bad optional field drops
 * only that part. Clicks and dismissals become one-shot broadcast PendingIntents to
 * NotificationClickReceiver and NotificationDismissReceiver, each requested with the notification
 * id.
 */
package io.dorvenor.push.Notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat.BigPictureStyle;
import android.support.v4.app.NotificationCompat.BigTextStyle;
import android.support.v7.app.NotificationCompat.Builder;
import android.util.Log;

import io.dorvenor.push.Constants;
import io.dorvenor.push.DeviceIDManager;
import io.dorvenor.push.R;
import io.dorvenor.push.security.PermissionChecker;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBuilder {
    public static void show(Context context, String message) {
        try {
            JSONObject object = new JSONObject(message);
            // Presence alone is checked here; a non-numeric id fails at getInt below with a
            // JSONException, caught at the end.
            if (!hasRequiredFields(object)) {
                throw new InvalidNotificationException();
            }

            int id = object.getInt("id");
            Log.e(Constants.DEBUG_TAG, String.valueOf(id));

            Builder builder = new Builder(context);
            builder.setContentTitle(object.getString("title"));
            builder.setContentText(object.getString("text"));
            builder.setSmallIcon(R.drawable.common_ic_googleplayservices);

            // The notification is removed from the shade when tapped.
            builder.setAutoCancel(true);

            applyTicker(builder, object);
            applyStyle(builder, object);
            applyClickAction(context, builder, object);

            applyLights(builder, object);
            applyDismissIntent(context, builder, object, id);
            applyVibration(context, builder, object);

            // notify with an id already showing replaces that notification instead of adding a
            // second one.
            NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            manager.notify(id, builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InvalidNotificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires exactly the three keys show reads unconditionally: id, title and text.
     */
    private static boolean hasRequiredFields(JSONObject object) {
        if (!object.has("id")) {
            return false;
        }
        if (!object.has("title")) {
            return false;
        }
        if (!object.has("text")) {
            return false;
        }

        return true;
    }

    private static void applyTicker(Builder builder, JSONObject object) {
        // offer android setTicker
        if (object.has("status_bar_text")) {
            Log.e(Constants.DEBUG_TAG, "status bar notification");
            try {
                builder.setTicker(object.getString("status_bar_text"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * full_text takes precedence over photo_url. Big text is applied only when full_title is also
     * present, so full_text without full_title leaves the default style, and photo_url is then
     * ignored too.
     */
    private static void applyStyle(Builder builder, JSONObject object) {
        Log.e(Constants.DEBUG_TAG, "handling expanded layout");
        // offer big text style
        if (object.has("full_text")) {
            Log.e(Constants.DEBUG_TAG, "BigTextStyle");
            BigTextStyle bigStyle = new BigTextStyle();
            if (object.has("full_title")) {
                try {
                    bigStyle.setBigContentTitle(object.getString("full_title"));
                    bigStyle.bigText(object.getString("full_text"));

                    builder.setStyle(bigStyle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (object.has("photo_url")) {
            Log.e(Constants.DEBUG_TAG, "BigPictureStyle");
            BigPictureStyle bigPictureStyle = new BigPictureStyle();
            try {
                String photoUrl = object.getString("photo_url");
                // The image is downloaded synchronously on the calling thread before the
                // notification is posted.
                URL url = new URL(photoUrl);
                InputStream stream = (InputStream) url.getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                // optString with a null fallback leaves the expanded title unset when full_title
                // is absent.
                bigPictureStyle.setBigContentTitle(object.optString("full_title", null));
                bigPictureStyle.bigPicture(bitmap);

                builder.setStyle(bigPictureStyle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Every click goes through NotificationClickReceiver as a broadcast carrying the click type,
     * the target and the id; the receiver performs the action. Only start_activity and
     * start_service carry the typed bundle extras. A type not listed in the switch sets no content
     * intent, so tapping opens nothing. When either key is missing, the else branch sends
     * no_action with an empty target.
     */
    private static void applyClickAction(Context appContext, Builder builder, JSONObject object) {
        if (object.has("click_action_type") && object.has("click_action")) {
            try {
                String click_action_type = object.getString("click_action_type");
                String click_action = object.getString("click_action");
                Intent clickIntent = new Intent(appContext, NotificationClickReceiver.class);
                clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                clickIntent.putExtra("click_action_type", click_action_type);
                clickIntent.putExtra("click_action", click_action);
                clickIntent.putExtra("id", object.getInt("id"));
                clickIntent.setAction("io.dorvenor.push.notification_click");


                // bundle might be of underlying supported types (Integer, Double, String, Boolean)
                switch (click_action_type) {
                    case "start_activity":
                        addClickBundle(clickIntent, builder, object);
                        // The notification id is the request code, so notifications with different
                        // ids get separate PendingIntents; FLAG_ONE_SHOT lets each fire once.
                        PendingIntent contentIntent = PendingIntent.getBroadcast(appContext.getApplicationContext(), object.getInt("id"), clickIntent, PendingIntent.FLAG_ONE_SHOT);
                        builder.setContentIntent(contentIntent);

                        break;
                    case "start_service":
                        addClickBundle(clickIntent, builder, object);
                        PendingIntent serviceContentIntent = PendingIntent.getBroadcast(appContext.getApplicationContext(), object.getInt("id"), clickIntent, PendingIntent.FLAG_ONE_SHOT);
                        builder.setContentIntent(serviceContentIntent);
                        break;
                    case "launch_application":
                        PendingIntent launchContentIntent = PendingIntent.getBroadcast(appContext.getApplicationContext(), object.getInt("id"), clickIntent, PendingIntent.FLAG_ONE_SHOT);
                        builder.setContentIntent(launchContentIntent);
                        break;
                    case "open_url":
                        PendingIntent urlContentIntent = PendingIntent.getBroadcast(appContext.getApplicationContext(), object.getInt("id"), clickIntent, PendingIntent.FLAG_ONE_SHOT);
                        builder.setContentIntent(urlContentIntent);
                        break;
                    case "telegram":
                        PendingIntent telegramContentIntent = PendingIntent.getBroadcast(appContext.getApplicationContext(), object.getInt("id"), clickIntent, PendingIntent.FLAG_ONE_SHOT);
                        builder.setContentIntent(telegramContentIntent);
                        break;
                    case "instagram":
                        PendingIntent instagramContentIntent = PendingIntent.getBroadcast(appContext.getApplicationContext(), object.getInt("id"), clickIntent, PendingIntent.FLAG_ONE_SHOT);
                        builder.setContentIntent(instagramContentIntent);
                        break;
                    case "no_action": // default is no action
                        PendingIntent noActionContentIntent = PendingIntent.getBroadcast(appContext.getApplicationContext(), object.getInt("id"), clickIntent, PendingIntent.FLAG_ONE_SHOT);
                        builder.setContentIntent(noActionContentIntent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else { // default is no action
            try {
                Intent clickIntent = new Intent(appContext, NotificationClickReceiver.class);
                clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                clickIntent.putExtra("click_action_type", "no_action");
                clickIntent.putExtra("click_action", "");
                clickIntent.putExtra("id", object.getInt("id"));
                clickIntent.setAction("io.dorvenor.push.notification_click");
                PendingIntent noActionIntent = PendingIntent.getBroadcast(appContext.getApplicationContext(), object.getInt("id"), clickIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(noActionIntent);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies each bundle entry, an object with value and type, into an extra whose name is the
     * type, the fixed marker and the key. For example, key1 {"value":"43","type":"Integer"}
     * becomes the int extra "Integer_N_C_C_A_B_P_key1" = 43, because getInt parses "43". Entries
     * of other types are skipped. A JSONException stops the remaining entries but keeps those
     * already added.
     */
    private static void addClickBundle(Intent clickIntent, Builder builder, JSONObject object) {
        if (object.has("click_action_bundle")) {
            try {
                JSONObject bundleObj = object.getJSONObject("click_action_bundle");

                Iterator<String> keys = bundleObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject entryObj = bundleObj.getJSONObject(key);
                    switch (entryObj.getString("type")) {
                        case "Integer":
                            clickIntent.putExtra("Integer_N_C_C_A_B_P_" + key, entryObj.getInt("value"));
                            break;
                        case "Double":
                            clickIntent.putExtra("Double_N_C_C_A_B_P_" + key, entryObj.getDouble("value"));
                            break;
                        case "String":
                            clickIntent.putExtra("String_N_C_C_A_B_P_" + key, entryObj.getString("value"));
                            break;
                        case "Boolean":
                            clickIntent.putExtra("Boolean_N_C_C_A_B_P_" + key, entryObj.getBoolean("value"));
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static void applyLights(Builder builder, JSONObject object) {
        // offer modern light style
        if (object.has("led_color")) {
            Log.e(Constants.DEBUG_TAG, "Handling lights");
            try {
                String led_color = object.getString("led_color");
                // Only six-character values are used: "ff9911" becomes "#FF9911", an opaque color.
                // Other lengths are silently ignored.
                if (led_color.length() == 6) {
                    // 400 ms on and 1000 ms off. Non-hex characters make parseColor throw
                    // IllegalArgumentException, caught below.
                    builder.setLights(Color.parseColor("#" + led_color.toUpperCase()), 400, 1000);
                    builder.setPriority(Notification.PRIORITY_DEFAULT);
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always attached. Its request code is the same id as the click intent's, but its action and
     * component differ, so the two PendingIntents stay distinct.
     */
    private static void applyDismissIntent(Context appContext, Builder builder, JSONObject object, int id) {
        // dismiss intent
        Intent deleteIntent = new Intent(appContext, NotificationDismissReceiver.class);
        deleteIntent.setAction("io.dorvenor.push.notification_dismiss");
        // getDeviceID may compute the device id here; the dismiss report pairs it with the
        // notification id.
        deleteIntent.putExtra("device", DeviceIDManager.getDeviceID(appContext).first);
        deleteIntent.putExtra("notification", id);

        PendingIntent dismissIntent = PendingIntent.getBroadcast(appContext.getApplicationContext(), id, deleteIntent, PendingIntent.FLAG_ONE_SHOT);
        Log.e(Constants.DEBUG_TAG, "handling dismiss action for " + id);
        builder.setDeleteIntent(dismissIntent);
    }

    private static void applyVibration(Context appContext, Builder builder, JSONObject object) {
        // offer modern vibration
        if (PermissionChecker.hasPermission(appContext, "android.permission.VIBRATE")) {
            if (object.has("vibration")) {
                try {
                    boolean shouldVibrate = object.getBoolean("vibration");
                    if (shouldVibrate) {
                        // wait 500ms, then alternate 500ms on and 500ms off
                        builder.setVibrate(new long[]{500, 500, 500, 500, 500});
                    } else {
                        builder.setVibrate(new long[]{0});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                builder.setVibrate(new long[]{0});
            }
        } else {
            builder.setVibrate(new long[]{0});
        }

    }
}
