package io.dorvenor.push.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {
    /**
     * Wrapper method to check whether a permission is granted to the current app.
     */
    public static boolean hasPermission(Context context, String permission) {
        // True only when the result equals PERMISSION_GRANTED; any other result gives false.
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
