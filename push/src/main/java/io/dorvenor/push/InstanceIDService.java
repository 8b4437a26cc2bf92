/*
 * Reacts to instance ID token refreshes by starting RegistrationService, which fetches a token and
 * reports it. A start command is only logged before the base class handles it.
 */
package io.dorvenor.push;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDService extends InstanceIDListenerService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(Constants.DEBUG_TAG, "Service Started");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTokenRefresh() {
        Log.e(Constants.DEBUG_TAG, "Service Triggered");

        Intent intent = new Intent(this, RegistrationService.class);
        startService(intent);
    }
}
