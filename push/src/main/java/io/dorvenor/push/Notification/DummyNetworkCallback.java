/*
 * Declares an empty marker interface with no methods or constants.
 */
package io.dorvenor.push.Notification;

public interface DummyNetworkCallback {
}
