/*
 * Reports a notification dismissal to a remote endpoint when a broadcast arrives. onReceive reads
 * the device and notification extras and, when an id is present, hands both as strings to a
 * background task. The task rebuilds the int id, builds a JSON body marking a dismiss action, and
 * posts it off the main thread.
 */
package io.dorvenor.push.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import io.dorvenor.push.Constants;
import io.dorvenor.push.NetworkHelper.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent incoming) {
        String deviceId = incoming.getStringExtra("device");
        // -1 is the default when the extra is absent, so a real id of -1 is never reported.
        int notificationId = incoming.getIntExtra("notification", -1);
        Log.e(Constants.DEBUG_TAG, "Notification Dismissed " + notificationId);
        if (notificationId != -1) {
            Log.e(Constants.DEBUG_TAG, "Notification Dismissed " + notificationId);
            // The id travels as a string to fit the String varargs and is parsed back without
            // loss.
            new NotificationDismissTask().execute(deviceId, String.valueOf(notificationId));
        }
    }

    private class NotificationDismissTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String deviceId = params[0];
            int notificationId = Integer.parseInt(params[1]);
            JSONObject notificationInfo = new JSONObject();
            try {
                notificationInfo.put("action_type", "dismiss");
                notificationInfo.put("device", deviceId);
                notificationInfo.put("notification", notificationId);
                NetworkHelper.sendRequest("https://api.push.example/api/v1/notification/action/", "POST", notificationInfo, 2, null, false);
            } catch (JSONException e) {
                // On a JSON error the request is not sent and only the trace is printed.
                e.printStackTrace();
            }
            return null;
        }
    }
}
