/*
 * Sends one delivery report off the main thread. doInBackground hands its arguments to sendReport.
 * sendReport reads a device id and a numeric notification id and posts them as JSON to the
 * delivery endpoint, logging under the listener's tag.
 */
package io.dorvenor.push;

import android.os.AsyncTask;
import android.util.Log;

import io.dorvenor.push.NetworkHelper.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

class SendDeliveryReportTask extends AsyncTask {
    final GCMListenerService service;

    SendDeliveryReportTask(GCMListenerService service) {
        this.service = service;
    }

    protected Void sendReport(String... params) {
        String deviceId = params[0];
        int notificationId = Integer.parseInt(params[1]);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action_type", "delivery");
            jsonObject.put("device", deviceId);
            jsonObject.put("notification", notificationId);

            NetworkHelper.sendRequest("https://api.push-service.example/v1/notification/delivery/", "POST", jsonObject, 0);

            Log.e(GCMListenerService.logTag, "Sent Ok");
        } catch (JSONException ex) {
            ex.printStackTrace();

            Log.e(GCMListenerService.logTag, "Failed");
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast needs execute to be given a String[] itself, as DeliveryReportRunnable does.
        // Separate String arguments would arrive in an Object[].
        return this.sendReport((String[]) params);
    }
}
