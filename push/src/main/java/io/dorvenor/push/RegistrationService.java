/*
 * Registers this device with the push server on an IntentService worker thread. Unless preferences
 * record that a token was already sent, it gets a GCM token for the sender id from the manifest
 * and posts it with device and build details. It then records the flag and the token. A failure
 * anywhere in that chain clears the flag, so the next intent retries. Once the flag is set, later
 * intents, including those after a token refresh, only log the stored device id, which lives in
 * the same preferences file that DeviceIDManager writes.
 */
package io.dorvenor.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import io.dorvenor.push.NetworkHelper.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationService extends IntentService {

    public RegistrationService() {
        super("RegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("RegistrationService", "registration intent received");

        SharedPreferences preferences = getSharedPreferences("dorvenor_push_preferences", Context.MODE_PRIVATE);

        if (!preferences.getBoolean("token_sent_to_server", false)) {
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                // A null sender id from getSenderId becomes an empty string. A
                // NameNotFoundException from it, or a failing getToken, lands in the catch below.
                String token = instanceID.getToken(getSenderId() != null ? getSenderId() : "", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                Log.e(Constants.DEBUG_TAG, "GCM Registration Token received");

                sendTokenToServer(token);

                Log.e(Constants.DEBUG_TAG, "registration process completed");

                // These writes run only after sendTokenToServer returns without throwing, so an
                // offline device never gets the flag set.
                preferences.edit().putBoolean("token_sent_to_server", true).apply();
                preferences.edit().putString("registration_token", token).apply();
            } catch (Exception ex) {
                Log.e(Constants.DEBUG_TAG, "Failed to complete token refresh", ex);

                // Resetting to false keeps the retry path open, and the next intent starts the
                // whole registration again.
                preferences.edit().putBoolean("token_sent_to_server", false).apply();
            }
        } else {
            Log.e("RegistrationService", "already registered");
            Log.e("RegistrationService", "device id: " + preferences.getString("device_id_value", ""));
        }
    }

    public void sendTokenToServer(String registrationId) {
        Log.e("RegistrationService", "sending registration token to server");

        JSONObject jsonObject = new JSONObject();

        try {
            // Resolving the device id here fixes it on first registration, and later delivery
            // reports read the same cached pair.
            Pair<String, String> deviceId = DeviceIDManager.getDeviceID(this);
            Log.e("RegistrationService", "Device ID = " + deviceId.first);

            try {
                // A failed version lookup only drops client_version from the body. The rest of the
                // request is still built and sent.
                jsonObject.put("client_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            jsonObject.put("os_version", Build.VERSION.RELEASE);
            jsonObject.put("platform", "android");
            jsonObject.put("device_brand", Build.MANUFACTURER);
            jsonObject.put("device_model", Build.MODEL);
            jsonObject.put("registration_id", registrationId);
            jsonObject.put("device_id", deviceId.first);
            jsonObject.put("device_id_source", deviceId.second);
            jsonObject.put("package_name", getApplication().getPackageName());

            // When offline, nothing is posted and the throw leaves registration to the next intent.
            if (NetworkHelper.checkNetworkConnectivity(this)) {
                NetworkHelper.sendRequest("https://api.push-service.example/v1/notification/device/register/", "POST", jsonObject, 0);
            } else {
                Log.e(Constants.DEBUG_TAG, "failed");
                throw new IllegalStateException("no network connectivity");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the sender id from the manifest meta-data key io.dorvenor.push.application_id.
     */
    private String getSenderId() throws PackageManager.NameNotFoundException {
        String id = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("io.dorvenor.push.application_id");

        // A missing meta-data key returns null here, which onHandleIntent turns into an empty
        // sender id.
        if (id == null) {
            Log.e(Constants.DEBUG_TAG, "failed to fetch sender id");
            return null;
        }

        Log.e(Constants.DEBUG_TAG, id);

        // Drop the first character of the stored value
        return id.substring(1);
    }
}
