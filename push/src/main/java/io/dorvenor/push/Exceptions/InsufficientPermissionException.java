/*
 * Checked exception that keeps the name of the permission passed to its constructor.
 */
package io.dorvenor.push.Exceptions;

import android.support.annotation.Keep;

@Keep
public class InsufficientPermissionException extends Exception {

    private String permission;

    public InsufficientPermissionException(String permission) {
        this.permission = permission;
    }
}
