/*
 * Reports a notification click to the push API off the main thread: doInBackground takes a device
 * id and a notification id as strings, builds a JSON body with action_type "click", and POSTs it
 * through NetworkHelper.
 */
package io.dorvenor.push.Notification;

import android.os.AsyncTask;
import android.util.Log;

import io.dorvenor.push.Constants;
import io.dorvenor.push.NetworkHelper.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

class ClickActionTask extends AsyncTask {
    final NotificationClickReceiver receiver;
    ClickActionTask(NotificationClickReceiver receiver) { this.receiver = receiver; }
    protected Void sendAction(String... strings) {
        String device = strings[0];
        // strings[1] must be a decimal integer, since parseInt throws NumberFormatException
        // otherwise and only JSONException is caught.
        int notification = Integer.parseInt(strings[1]);
        Log.e(Constants.DEBUG_TAG, device);

        JSONObject clickObj = new JSONObject();
        try {
            clickObj.put("action_type", "click");
            clickObj.put("device", device);
            clickObj.put("notification", notification);

            NetworkHelper.sendRequest("https://api.push.example/v1/notification/action/", "POST", clickObj, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    protected Object doInBackground(Object[] params) {
        return this.sendAction((String[]) params);
    }
}
