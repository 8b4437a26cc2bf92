/*
 * Reports whether a package is installed by asking PackageManager for its info and treating
 * NameNotFoundException as absence; the metadata flag does not change the answer.
 */
package io.dorvenor.push;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utilities {
    public static boolean checkPackageExistence(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }

        return true;
    }
}
