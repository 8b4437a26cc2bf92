/*
 * Reports a notification dismissal to the same action endpoint as clicks, differing only in
 * action_type "dismiss" and in passing 2 rather than 1 as the last sendRequest argument;
 * NotificationDismissReceiver starts it.
 */
package io.dorvenor.push.Notification;

import android.os.AsyncTask;

import io.dorvenor.push.NetworkHelper.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

class DismissActionTask extends AsyncTask {
    final NotificationDismissReceiver receiver;
    DismissActionTask(NotificationDismissReceiver receiver) { this.receiver = receiver; }
    protected Void sendAction(String... strings) {
        String device = strings[0];
        int notification = Integer.parseInt(strings[1]);

        JSONObject dismissObj = new JSONObject();
        try {
            dismissObj.put("action_type", "dismiss");
            dismissObj.put("device", device);
            dismissObj.put("notification", notification);

            NetworkHelper.sendRequest("https://api.push.example/v1/notification/action/", "POST", dismissObj, 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    protected Object doInBackground(Object[] params) {
        // The cast succeeds because the receiver passes a String[] as the whole varargs array; an
        // Object[] would throw ClassCastException.
        return this.sendAction((String[]) params);
    }
}
