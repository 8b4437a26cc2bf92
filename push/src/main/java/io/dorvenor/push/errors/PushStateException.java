/*
 * Checked exception with only the implicit no-argument constructor and no message.
 */
package io.dorvenor.push.errors;

public class PushStateException extends Exception {

}
