/*
 * Checks how DeviceIDManager.getDeviceID picks a device id and its source tag under Robolectric,
 * both with and without the READ_PHONE_STATE permission and with or without a device id set on the
 * TelephonyManager shadow. The first pair returned is kept, so later calls return the same pair
 * even after the permission or the device id changes.
 */
package io.dorvenor.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIDManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutPhoneStateTheIdIsMadeFromDeviceInfoAndKept() {
        Pair<String, String> first = DeviceIDManager.getDeviceID(context);

        // Without the permission the source tag is "NO-IMEI_" and the id is built to exactly
        // twelve characters.
        assertEquals("NO-IMEI_", first.second);
        assertEquals(12, first.first.length());
        // Granting the permission after the first call must not change anything, because the pair
        // from the first call is reused.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(first, DeviceIDManager.getDeviceID(context));
    }

    @Test
    public void withPhoneStateButNoImeiTheIdIsMadeFromDeviceInfo() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        Pair<String, String> id = DeviceIDManager.getDeviceID(context);
        // Holding the permission is not enough on its own: with no device id set, the result falls
        // back to the same twelve-character "NO-IMEI_" form.
        assertEquals("NO-IMEI_", id.second);
        assertEquals(12, id.first.length());
    }

    @Test
    public void withPhoneStateTheIdIsTheImeiAndKept() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setDeviceId("356938035643809");

        // With the permission and a device id both present, the pair is that device id tagged
        // "IMEI_".
        assertEquals(Pair.create("356938035643809", "IMEI_"), DeviceIDManager.getDeviceID(context));
        // Changing the device id after the first call still returns the first one, because the
        // stored pair wins.
        shadowOf(telephonyManager).setDeviceId("490154203237518");
        assertEquals(Pair.create("356938035643809", "IMEI_"), DeviceIDManager.getDeviceID(context));
    }
}
