/*
 * Static entry points of the push library. initialize stores the app id and secret in Constants
 * and in the "dorvenor_push_preferences" store. registerGCM starts RegistrationService, but only
 * when Google Play services reports success. The two simulate methods feed fixed data to the
 * normal paths: a sample JSON payload to NotificationBuilder.show, and a delivery report to
 * SimulateDeliveryTask.
 */
package io.dorvenor.push.Facade;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.dorvenor.push.Constants;
import io.dorvenor.push.DeviceIDManager;
import io.dorvenor.push.RegistrationService;
import io.dorvenor.push.Notification.NotificationBuilder;
import io.dorvenor.push.errors.PushStateException;

public class DorvenorPush {
    /**
     * Rejects null or empty credentials with PushStateException before anything is stored. Values
     * go both to Constants and to preferences under the jwt_ keys.
     */
    public static void initialize(Context context, String appId, String appSecret) {
        // Only null and the exact empty string are rejected, so a value of " " passes.
        if (null == appId || appId.equals("") || null == appSecret || appSecret.equals("")) {
            throw new PushStateException();
        }

        // The static fields hold the credentials for this process; the preferences below keep them
        // across restarts.
        Constants.JWT_APPLICATION_ID = appId;
        Constants.JWT_APPLICATION_SECRET = appSecret;

        SharedPreferences preferences = context.getSharedPreferences("dorvenor_push_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();

        prefEditor.putString("jwt_application_id", appId);
        prefEditor.putString("jwt_application_secret", appSecret);

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefEditor.apply();
    }

    public static void registerGCM(Context context) {
        // Without Google Play services, registration is skipped and nothing is reported to the
        // caller.
        if (checkPlayServices(context)) {
            Intent intent = new Intent(context, RegistrationService.class);
            context.startService(intent);
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Every other status, including ones the user
     * could resolve, gives false without any prompt. All three messages are logged at error level.
     */
    private static boolean checkPlayServices(Context context) {
        Log.e(Constants.DEBUG_TAG, "checking play services availability");

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(context);

        if (result != ConnectionResult.SUCCESS) {
            Log.e(Constants.DEBUG_TAG, "play services not found");

            return false;
        } else {
            Log.e(Constants.DEBUG_TAG, "play services found");
        }

        return true;
    }

    /**
     * Shows a built-in sample payload through the normal notification path. No delivery report is
     * sent for it.
     */
    public static void simulateNotification(Context context) {
        // The payload has id 36, title and text, so it passes the required-field check. It holds
        // both full_text and photo_url; applyStyle tests full_text first, so the big-text style
        // wins and the photo is never fetched. Its click type is start_activity with five typed
        // bundle entries. led_color "ff9911" is six characters, so the lights are set.
        String notification = "{ \"full_title\": \"Push Service Expanded Layout\", \"full_text\": \"Lorem ipsum dolor sit amet fringilla integer ante quam tincidunt sem viverra. Aliquam eget commodo quis orci aenean ante tempus in semper massa dolor. Odio nulla semper libero feugiat aenean metus dapibus. Phasellus nec vulputate libero lorem. Sed libero lorem ligula odio et leo enim ipsum aenean nam ullamcorper. Ullamcorper pretium ante condimentum nulla pede integer veni ridiculus nec enim quis vici donec. Massa sem dis vivamus pulvinar vitae maecenas ridiculus tellus eget orci adipiscing nulla. Ipsum sit aenean ante semper amet tincidunt laoreet a felis arcu massa parturient. Adipiscing metus dolor rhoncus viverra eleifend feugiat. Sapien sed nullam pulvinar laoreet eros vulputate id commodo ultricies neque consequat tellus justo.\", \"text\": \"Lorem Ipsum\", \"click_action_type\": \"start_activity\", \"click_action\": \"io.dorvenor.tester.DickActivity\", \"title\": \"Push Service\", \"id\": 36, \"status_bar_text\": \"Push Service StatusBar Text\", \"photo_url\": \"http://zoomg.ir/wp-content/uploads/2016/05/GTX-1080-1200.jpg\", \"vibration\": true, \"led_color\": \"ff9911\", \"click_action_bundle\": {\n   \"key1\": {\n      \"value\": \"43\",\n      \"type\": \"Integer\"\n   },\n   \"key2\": {\n      \"value\": \"Salaam\",\n      \"type\": \"String\"\n   },\n   \"key3\": {\n      \"value\": \"42.67\",\n      \"type\": \"Double\"\n   },\n   \"key4\": {\n      \"value\": \"true\",\n      \"type\": \"Boolean\"\n   },\n   \"key5\": {\n      \"value\": \"67\",\n      \"type\": \"Integer\"\n   }\n}}";

        // show catches its own JSON errors, so a bad payload shows nothing and throws nothing
        // here.
        NotificationBuilder.show(context, notification);
    }

    public static void simulateDeliveryEvent(Context context) {
        int notificationId = 20;

        // DeviceIDManager.getDeviceID may compute and persist the device id on this first call.
        // The report uses fixed notification id 20.
        new SimulateDeliveryTask().execute(new String[]{DeviceIDManager.getDeviceID(context).first, String.valueOf(notificationId)});
    }
}
