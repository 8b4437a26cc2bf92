/*
 * Handles the notification-click broadcast that NotificationBuilder attaches to each notification.
 * A click with an id first reports the device id and notification id through ClickActionTask. It
 * then acts on click_action_type: start an activity or service by class name with the restored
 * bundle extras, launch an app, open a Telegram or Instagram handle, or open a URL. An intent
 * without an id does nothing. Unknown types only report the click, and a class name that cannot be
 * loaded is caught and printed.
 */
package io.dorvenor.push.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.dorvenor.push.Constants;
import io.dorvenor.push.DeviceIDManager;
import io.dorvenor.push.Utilities;

import java.util.Set;

public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String click_action_type = intent.getStringExtra("click_action_type");
        String click_action = intent.getStringExtra("click_action");

        String device = DeviceIDManager.getDeviceID(context).first;
        // -1 marks a missing id and skips both the report and the action.
        int notification = intent.getIntExtra("id", -1);
        Log.e(Constants.DEBUG_TAG, "Notification Clicked " +  notification);
        if (notification != -1) {
            // The click is reported before, and regardless of, the action's outcome.
            new ClickActionTask(this).execute(new String[]{device, String.valueOf(notification)});

            // bundle might be comprised of Integer, Double, String OR Boolean

            // click actions
            try {
                switch (click_action_type) {
                    case "no_action":
                        break;
                    case "start_activity": {
                        // click_action must be a class name loadable by Class.forName; otherwise
                        // ClassNotFoundException ends here and is printed.
                        Intent startActivityIntent = new Intent(context, Class.forName(click_action));
                        restoreBundleExtras(startActivityIntent, intent);
                        // NEW_TASK is needed to start an activity from a receiver's context, which
                        // is not an activity.
                        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(startActivityIntent);
                        break;
                    }
                    case "start_service": {
                        String class_name = intent.getStringExtra("click_action");
                        Intent startServiceIntent = new Intent(context, Class.forName(class_name));
                        restoreBundleExtras(startServiceIntent, intent);
                        context.startService(startServiceIntent);
                        break;
                    }
                    case "launch_application": {
                        String package_name = intent.getStringExtra("click_action");
                        Intent launchIntent;
                        // An empty package name or one not installed falls back to this app's own
                        // launch intent.
                        if (package_name.equals("") || !Utilities.checkPackageExistence(context, package_name)) {
                            launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        } else {
                            launchIntent = context.getPackageManager().getLaunchIntentForPackage(package_name);
                        }
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                        break;
                    }
                    case "telegram": {
                        // When the Telegram package is not installed, nothing is opened.
                        if (Utilities.checkPackageExistence(context, "org.telegram.messenger")) {
                            String handle = intent.getStringExtra("click_action");
                            if (handle.startsWith("@")) {
                                handle = handle.substring(1);
                            }
                            Intent telegramActionIntent = new Intent("android.intent.action.VIEW", Uri.parse("tg://resolve?domain=" + handle));
                            telegramActionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(telegramActionIntent);
                        }
                        break;
                    }
                    case "instagram": {
                        String handle = intent.getStringExtra("click_action");
                        if (handle.startsWith("@")) {
                            handle = handle.substring(1);
                        }
                        Uri instaUri = Uri.parse("http://instagram.com/_u/" + handle);
                        Intent instagramActionIntent = new Intent("android.intent.action.VIEW", instaUri);

                        // With the Instagram app installed, the link opens there; otherwise any
                        // app handling the http URI, such as a browser, gets it.
                        if (Utilities.checkPackageExistence(context, "com.instagram.android")) {
                            instagramActionIntent.setPackage("com.instagram.android");
                        }

                        instagramActionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(instagramActionIntent);
                        break;
                    }
                    case "open_url": {
                        String url = intent.getStringExtra("click_action");
                        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        openUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(openUrlIntent);
                        break;
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reverses addClickBundle: for each extra with a type marker, it strips the prefix and copies
     * the value with the matching typed getter. For example, "Integer_N_C_C_A_B_P_key1" = 43
     * becomes "key1" = 43. Extras without a prefix, such as click_action_type, click_action and
     * id, are not copied.
     */
    private void restoreBundleExtras(Intent newIntent, Intent sourceIntent) {
        Set<String> keys = sourceIntent.getExtras().keySet();
        for (String key : keys) {
            Log.e(Constants.DEBUG_TAG, key);
            if (key.startsWith("Integer_N_C_C_A_B_P_")) {
                Log.e(Constants.DEBUG_TAG, key);
                newIntent.putExtra(key.substring("Integer_N_C_C_A_B_P_".length()), sourceIntent.getIntExtra(key, 0));
            } else if (key.startsWith("Double_N_C_C_A_B_P_")) {
                Log.e(Constants.DEBUG_TAG, key);
                newIntent.putExtra(key.substring("Double_N_C_C_A_B_P_".length()), sourceIntent.getDoubleExtra(key, 0));
            } else if (key.startsWith("String_N_C_C_A_B_P_")) {
                Log.e(Constants.DEBUG_TAG, key);
                newIntent.putExtra(key.substring("String_N_C_C_A_B_P_".length()), sourceIntent.getStringExtra(key));
            } else if (key.startsWith("Boolean_N_C_C_A_B_P_")) {
                Log.e(Constants.DEBUG_TAG, key);
                newIntent.putExtra(key.substring("Boolean_N_C_C_A_B_P_".length()), sourceIntent.getBooleanExtra(key, false));
            }
        }
    }
}
