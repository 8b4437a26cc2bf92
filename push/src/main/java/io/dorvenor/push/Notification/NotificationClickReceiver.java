/*
 * Handles taps on notifications posted by NotificationBuilder. onReceive reads the click type, the
 * target and the id from the broadcast, queues a click report to the server on an AsyncTask, and
 * then opens what the type names: an activity or service by class name, an installed app, a URL,
 * or a profile in a messaging or photo app. For activity and service targets, handleLaunchBundle
 * turns the prefixed typed extras back into plain extras under their original keys.
 */
package io.dorvenor.push.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import io.dorvenor.push.Constants;
import io.dorvenor.push.DeviceIDManager;
import io.dorvenor.push.NetworkHelper.NetworkHelper;
import io.dorvenor.push.Utilities;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent incoming) {
        String action_type = incoming.getStringExtra("click_action_type");
        String action = incoming.getStringExtra("click_action");
        String deviceId = DeviceIDManager.getDeviceID(context).first;
        // A missing id extra reads as -1, and in that case nothing is reported or opened.
        int notificationId = incoming.getIntExtra("id", -1);
        Log.e(Constants.DEBUG_TAG, "Notification Clicked " + notificationId);
        if (notificationId != -1) {
            // The report is queued before the action runs, so a click is counted even if the
            // target then fails to open.
            new NotificationClickTask().execute(deviceId,String.valueOf(notificationId));
            try {
                Intent intent;
                switch (action_type) {

                    case "start_activity":
                        // Class.forName resolves the target by its fully qualified name; an
                        // unknown name raises ClassNotFoundException, which is caught below, and
                        // nothing opens. NEW_TASK is needed because a receiver's context is not an
                        // activity.
                        intent = new Intent(context, Class.forName(action));
                        handleLaunchBundle(intent, incoming);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        break;
                    case "start_service":
                        action = incoming.getStringExtra("click_action");
                        intent = new Intent(context, Class.forName(action));
                        handleLaunchBundle(intent, incoming);
                        context.startService(intent);
                        break;
                    case "launch_application":
                        action = incoming.getStringExtra("click_action");

                        // An empty or uninstalled package name falls back to this app's own launch
                        // intent.
                        if (!action.equals("") && Utilities.checkPackageExistence(context, action))
                            intent = context.getPackageManager().getLaunchIntentForPackage(action);
                        else
                            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                    case "open_url":
                        action = incoming.getStringExtra("click_action");
                        intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(action));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                    case "telegram":
                        // The link opens only when the messaging app's package is installed;
                        // otherwise the tap does nothing further. A leading @ is dropped, so
                        // "@name" and "name" give the same link.
                        if (Utilities.checkPackageExistence(context, "org.telegram.messenger")) {
                            action = incoming.getStringExtra("click_action");
                            if (action.startsWith("@"))
                                action = action.substring(1);
                            intent = new Intent("android.intent.action.VIEW", Uri.parse("tg://resolve?domain=" + action));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        break;
                    case "instagram":
                        action = incoming.getStringExtra("click_action");
                        if (action.startsWith("@"))
                            action = action.substring(1);
                        // This is built as a web URL, so when the app is missing any handler for
                        // the link can open it; setPackage sends it to the app when the app is
                        // installed.
                        Uri uri = Uri.parse("http://instagram.com/_u/" + action);
                        intent = new Intent(Intent.ACTION_VIEW, uri);

                        if (Utilities.checkPackageExistence(context, "com.instagram.android")) {
                            intent.setPackage("com.instagram.android");
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        break;
                    case "no_action":
                        // Do Nothing
                        break;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks every extra of the incoming broadcast and copies only those with a typed prefix,
     * stripping the prefix. For example, Integer_N_C_C_A_B_P_key1 holding 43 becomes int extra
     * key1 = 43. Each key is read with the type it was written with, so the defaults 0 and false
     * don't come into play.
     */
    private void handleLaunchBundle(Intent intent, Intent incoming) {
        for (Iterator<String> iterator = incoming.getExtras().keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            Log.e(Constants.DEBUG_TAG, key);
            if (key.startsWith("Integer_N_C_C_A_B_P_")) {
                Log.e(Constants.DEBUG_TAG, key);
                intent.putExtra(key.substring("Integer_N_C_C_A_B_P_".length()), incoming.getIntExtra(key, 0));
            } else if (key.startsWith("Double_N_C_C_A_B_P_")) {
                Log.e(Constants.DEBUG_TAG, key);
                intent.putExtra(key.substring("Double_N_C_C_A_B_P_".length()), incoming.getDoubleExtra(key, 0));
            } else if (key.startsWith("String_N_C_C_A_B_P_")) {
                Log.e(Constants.DEBUG_TAG, key);
                intent.putExtra(key.substring("String_N_C_C_A_B_P_".length()), incoming.getStringExtra(key));
            } else if (key.startsWith("Boolean_N_C_C_A_B_P_")) {
                Log.e(Constants.DEBUG_TAG, key);
                intent.putExtra(key.substring("Boolean_N_C_C_A_B_P_".length()), incoming.getBooleanExtra(key, false));
            }

        }
    }

    /**
     * Sends one click event, with the device id and then the notification id as a decimal string;
     * an error while building the JSON is only printed.
     */
    private class NotificationClickTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String deviceId = params[0];
            int notificationId = Integer.parseInt(params[1]);
            Log.e(Constants.DEBUG_TAG, deviceId);
            JSONObject notificationInfo = new JSONObject();
            try {
                notificationInfo.put("action_type", "click");
                notificationInfo.put("device", deviceId);
                notificationInfo.put("notification", notificationId);
                NetworkHelper.sendRequest("https://api.push.example/api/v1/notification/action/", "POST", notificationInfo, 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
