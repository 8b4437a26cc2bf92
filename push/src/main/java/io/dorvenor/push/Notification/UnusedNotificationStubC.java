/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package io.dorvenor.push.Notification;

class UnusedNotificationStubC {
}
