/*
 * Checked exception with neither message nor cause, created only through its no-argument
 * constructor.
 */
package io.dorvenor.push.Notification;

public class InvalidNotificationException extends Exception {
    public InvalidNotificationException() {
        super();
    }
}
