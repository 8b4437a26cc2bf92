/*
 * Reports whether the app holds a given permission by comparing ContextCompat's self-check against
 * PERMISSION_GRANTED, with one constant naming vibration.
 */
package io.dorvenor.push.Security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    public static final String PERMISSION_VIBRATION = "android.permission.VIBRATE";

    public static boolean checkPermission(Context context, String permission) {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission);
    }
}
