package io.dorvenor.push;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Makes a device id from this device's build fields and its ANDROID_ID, for devices whose IMEI
 * can't be read.
 */
public class DeviceInfoCollector {
    private final Context context;

    public DeviceInfoCollector(Context context) {
        this.context = context;
    }

    /**
     * The fields are folded into a name-based UUID, so the same device gives the same id and its
     * text is 36 characters whatever the fields hold.
     */
    public UUID collect() {
        String info = Build.BRAND + Build.MANUFACTURER + Build.MODEL + Build.DEVICE + Build.BOARD + Build.PRODUCT
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return UUID.nameUUIDFromBytes(info.getBytes());
    }
}
