/*
 * Handles incoming GCM messages. A message carrying notification_config is shown through
 * NotificationBuilder. If it also carries delivery_report_delay, the config's id and this device's
 * id are scheduled on the main looper, and a delivery report is sent after that many milliseconds.
 */
package io.dorvenor.push;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import io.dorvenor.push.Notification.NotificationBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMListenerService extends GcmListenerService {
    public static String logTag = "GCM_Listener";

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        Log.e(logTag, "message received");

        if (bundle.containsKey("notification_config")) {
            NotificationBuilder.issueNotification(this, bundle.getString("notification_config"));

            if (bundle.containsKey("delivery_report_delay")) {
                // Reading the delay with get and String.valueOf lets either a string or a numeric
                // extra parse; a non-numeric value throws NumberFormatException here.
                sendDeliveryReport(bundle.getString("notification_config"), Integer.parseInt(String.valueOf(bundle.get("delivery_report_delay"))));
            }
        }
    }

    private void sendDeliveryReport(String payload, int delay) {
        try {
            Log.e(logTag, "Sending delivery report");

            JSONObject jsonObject = new JSONObject(payload);

            String deviceId = DeviceIDManager.getDeviceID(this).first;
            // getInt throws JSONException when the config has no numeric id, and the catch then
            // skips the report.
            int notificationId = jsonObject.getInt("id");

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new DeliveryReportRunnable(this, deviceId, notificationId), delay);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
