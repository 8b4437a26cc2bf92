// Stand-in for the GCM client's InstanceIDListenerService (play-services-iid, which no registry
// serves). Whoever drives the library calls onTokenRefresh, as Google's servers would.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    /** Called when the tokens of this app instance must be fetched again. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
