/*
 * Checked exception whose message goes to Exception and a private field.
 */
package io.dorvenor.push.errors;

public class PushException extends Exception {
    private String message;

    public PushException(String message) {
        super(message);
        this.message = message;
    }
}
