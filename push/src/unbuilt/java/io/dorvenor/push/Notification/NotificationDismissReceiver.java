/*
 * Handles the broadcast sent when a notification is dismissed: it reads the device and
 * notification extras and, when an id is present, passes both as strings to DismissActionTask.
 */
package io.dorvenor.push.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.dorvenor.push.Constants;

public class NotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String device = intent.getStringExtra("device");
        // A value of -1 marks a missing extra, so no request is sent in that case.
        int notification = intent.getIntExtra("notification", -1);
        Log.e(Constants.DEBUG_TAG, "Notification Dismissed " + notification);
        if (notification != -1) {
            Log.e(Constants.DEBUG_TAG, "Notification Dismissed " + notification);
            new DismissActionTask(this).execute(new String[]{device, String.valueOf(notification)});
        }
    }
}
