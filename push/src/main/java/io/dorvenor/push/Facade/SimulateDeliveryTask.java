/*
 * Posts a delivery report from a background thread. The task is executed with a device id and a
 * notification id as strings. sendReport parses the id and sends both, with the action type, as a
 * JSON POST to the delivery endpoint.
 */
package io.dorvenor.push.Facade;

import android.os.AsyncTask;
import android.util.Log;

import io.dorvenor.push.Constants;
import io.dorvenor.push.NetworkHelper.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

class SimulateDeliveryTask extends AsyncTask {
    /**
     * Has the same body as SendDeliveryReportTask.sendReport but logs under Constants.DEBUG_TAG.
     * Keep the two request bodies in step.
     */
    protected Void sendReport(String... params) {
        String deviceId = params[0];
        int notificationId = Integer.parseInt(params[1]);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action_type", "delivery");
            jsonObject.put("device", deviceId);
            jsonObject.put("notification", notificationId);

            NetworkHelper.sendRequest("https://api.push-service.example/v1/notification/delivery/", "POST", jsonObject, 0);

            Log.e(Constants.DEBUG_TAG, "Sent Ok");
        } catch (JSONException ex) {
            ex.printStackTrace();

            Log.e(Constants.DEBUG_TAG, "Failed");
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast needs execute to receive a String[] itself. Separate String arguments to the
        // raw execute would arrive in an Object[].
        return this.sendReport((String[]) params);
    }
}
