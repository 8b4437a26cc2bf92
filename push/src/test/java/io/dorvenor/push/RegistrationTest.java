/*
 * Checks GCM registration. registerGCM starts RegistrationService only when Play services is
 * available, which ShadowPlayServicesAvailable reports on the tests configured with it. The helper
 * then runs the started service as Android would. The service fetches a token for the sender id
 * from the app's meta-data, sends the device record to the backend once, and sets
 * "token_sent_to_server" in "dorvenor_push_preferences". A failure leaves that flag false so that
 * a later start retries, and a token refresh also starts the service.
 */
package io.dorvenor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import io.dorvenor.push.Facade.DorvenorPush;
import io.dorvenor.push.Facade.Facade;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * These are the preferences where the service records whether the token already reached the
     * backend.
     */
    private SharedPreferences preferences;

    @Rule
    public final Backend backend = new Backend();

    /** The device's part: Play services is installed and up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServicesAvailable {
        /**
         * Always reports SUCCESS. Tests without this shadow get Robolectric's default answer,
         * under which registration starts nothing.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Before
    public void setUp() throws Exception {
        DorvenorPush.initialize(context, Backend.APP_ID, Backend.APP_SECRET);
        preferences = context.getSharedPreferences("dorvenor_push_preferences", Context.MODE_PRIVATE);
    }

    @Test
    @Config(shadows = ShadowPlayServicesAvailable.class)
    public void registerGCMSendsTheDeviceRecordOnce() throws Exception {
        // The meta-data value is "s" followed by the sender id. The token checked below is fetched
        // for "123456789012", so the service must drop that leading "s".
        setSenderIdMetaData("s123456789012");

        DorvenorPush.registerGCM(context);
        runStartedRegistrationService();

        String deviceId = DeviceIDManager.getDeviceID(context).first;
        JSONObject device = backend.server.devices.get(deviceId);
        // The token is fetched again for the same sender and scope, and it must equal the one the
        // service sent.
        String token = InstanceID.getInstance(context).getToken("123456789012", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, device.getString("registration_id"));
        // No phone-state permission is granted here, so the device id source is "NO-IMEI_".
        assertEquals("NO-IMEI_", device.getString("device_id_source"));
        assertEquals("android", device.getString("platform"));
        assertEquals("io.dorvenor.push", device.getString("package_name"));
        assertTrue(device.has("client_version") && device.has("os_version") && device.has("device_brand") && device.has("device_model"));
        assertTrue(preferences.getBoolean("token_sent_to_server", false));

        // A second registration through Facade runs the service again. Because the flag is already
        // set, the backend log stays at one request.
        Facade.registerGCM(context);
        runStartedRegistrationService();
        assertEquals(1, backend.server.log.size());
    }

    @Test
    public void withoutPlayServicesNothingStarts() {
        DorvenorPush.registerGCM(context);
        // Neither entry point starts the service when Play services is not reported available.
        Facade.registerGCM(context);

        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    @Config(shadows = ShadowPlayServicesAvailable.class)
    public void failureLeavesTheFlagFalseAndTheNextIntentRetries() throws Exception {
        // With no sender id in the meta-data yet, registration fails and the flag stays false.
        DorvenorPush.registerGCM(context);
        runStartedRegistrationService();
        assertFalse(preferences.getBoolean("token_sent_to_server", true));
        assertTrue(backend.server.devices.isEmpty());

        setSenderIdMetaData("s123456789012");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the second attempt fails as well and the flag is still false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DorvenorPush.registerGCM(context);
        runStartedRegistrationService();
        assertFalse(preferences.getBoolean("token_sent_to_server", true));

        // Restoring the saved network lets the next start succeed, and exactly one device record
        // is stored.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        DorvenorPush.registerGCM(context);
        runStartedRegistrationService();
        assertTrue(preferences.getBoolean("token_sent_to_server", false));
        assertEquals(1, backend.server.devices.size());
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        // onTokenRefresh is called directly. It needs no Play services shadow, since it only has
        // to start the service.
        Robolectric.buildService(InstanceIDService.class).create().get().onTokenRefresh();

        assertEquals(RegistrationService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    /** The app's part: its manifest names the sender. */
    private void setSenderIdMetaData(String value) throws PackageManager.NameNotFoundException {
        // The sender id goes into the meta-data of the app's own package info, changed in place
        // through the shadow.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData
                .putString("io.dorvenor.push.application_id", value);
    }

    /** Runs the service that the library asked Android to start, as Android would. */
    private void runStartedRegistrationService() {
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's intent handling on the test thread with the started
        // intent, so its effects are visible as soon as the call returns.
        Robolectric.buildIntentService(RegistrationService.class, started).create().handleIntent().destroy();
    }
}
