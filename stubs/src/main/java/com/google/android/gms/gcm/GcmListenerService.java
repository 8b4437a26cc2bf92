// Stand-in for the GCM client's GcmListenerService (play-services-gcm, which no registry serves).
// GCM itself is Google's push service: here whoever drives the library calls onMessageReceived,
// as GCM would on a device.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /** Called with the sender and the data of one incoming message. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
