/*
 * Resolves an id for this device once and then serves it from app-private preferences. The id is
 * the IMEI when it can be read, otherwise a 12-character slice of the string form of collected
 * device information. Each id is paired with a source tag, IMEI_ or NO-IMEI_. The id, its source
 * and a computed flag are stored together, so later calls return the same pair without touching
 * telephony again.
 */
package io.dorvenor.push;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import io.dorvenor.push.errors.PushException;
import io.dorvenor.push.security.PermissionChecker;

public class DeviceIDManager {

    public static Pair<String, String> getDeviceID(Context context) {
        return resolve(context);
    }

    private static Pair<String, String> resolve(Context context) {
        String deviceId;
        String source;

        SharedPreferences preferences = context.getSharedPreferences("dorvenor_push_preferences", Context.MODE_PRIVATE);

        // Once the flag is true, no IMEI read or info collection happens again. Empty strings are
        // only the defaults used if a key is absent.
        if (preferences.getBoolean("device_id_state", false)) {
            Log.e(Constants.DEBUG_TAG, "device id already calculated");

            return new Pair<>(preferences.getString("device_id_value", ""), preferences.getString("device_id_source", ""));
        }

        // Fall back to a generated id when the IMEI can't be read
        try {
            // readImei throws PushException without READ_PHONE_STATE or an IMEI. The catch below
            // then uses a collected fallback id.
            deviceId = readImei(context);
            source = "IMEI_";
        } catch (Exception ex) {
            source = "NO-IMEI_";
            String fallbackId = fallbackId(context);

            Log.e(Constants.DEBUG_TAG, fallbackId);

            // Strings longer than 16 characters give indexes 4 to 15, skipping the first four;
            // others give indexes 0 to 11. Both branches take 12 characters, so a 30-character
            // string yields characters 4 through 15.
            if (fallbackId.length() > 16) {
                deviceId = fallbackId.substring(4, 16);
            } else {
                deviceId = fallbackId.substring(0, 12);
            }
        }

        preferences.edit().putBoolean("device_id_state", true).apply();
        preferences.edit().putString("device_id_value", deviceId).apply();
        preferences.edit().putString("device_id_source", source).apply();

        return new Pair<>(deviceId, source);
    }

    private static String readImei(Context context) throws PushException {
        if (!PermissionChecker.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            throw new PushException(Manifest.permission.READ_PHONE_STATE);
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String imei = telephonyManager.getDeviceId();
        if (imei == null) {
            throw new PushException("no IMEI");
        }

        return imei;
    }

    private static String fallbackId(Context context) {
        // The fallback id depends on the toString form of what collect returns, so a change to
        // that format changes newly generated fallback ids.
        return new DeviceInfoCollector(context).collect().toString();
    }
}
