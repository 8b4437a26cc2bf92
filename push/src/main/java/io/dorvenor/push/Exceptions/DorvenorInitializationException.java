package io.dorvenor.push.Exceptions;

import android.support.annotation.Keep;

/**
 * Thrown by DorvenorPush.initialize when the app ID or secret is null or empty.
 */
@Keep
public class DorvenorInitializationException extends Exception {
}
