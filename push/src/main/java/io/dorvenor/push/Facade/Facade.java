/*
 * Static entry points for the push module: registration first asks Google Play Services whether it
 * is usable on the device and starts RegistrationService only if it is. Two test helpers feed
 * fixed data into the module. One hands a hard-coded JSON payload to NotificationBuilder. The
 * other runs SimulateDeliveryTask with this device's ID. No state is kept between calls.
 */
package io.dorvenor.push.Facade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.dorvenor.push.RegistrationService;
import io.dorvenor.push.Constants;
import io.dorvenor.push.DeviceIDManager;
import io.dorvenor.push.Notification.NotificationBuilder;

/**
 * Holds only static methods and no fields, so callers use it without creating an instance.
 */
public class Facade
{

    /**
     * When the Play Services check fails, starting RegistrationService is skipped silently, and
     * the caller gets no return value saying which branch ran.
     */
    public static void registerGCM(Context context)
    {
        if(checkPlayServices(context))
            context.startService(new Intent(context,RegistrationService.class));
    }


    /**
     * Returns true only when isGooglePlayServicesAvailable reports ConnectionResult.SUCCESS, and
     * false for any other result code. Both outcomes, and the check itself, are logged at error
     * level under Constants.DEBUG_TAG.
     */
    private static boolean checkPlayServices(Context context) {

        Log.e(Constants.DEBUG_TAG,"checking play services availability");
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.e(Constants.DEBUG_TAG,"play services not found");
            return false;
        }
        else
        {
            Log.e(Constants.DEBUG_TAG,"play services found");
            return true;
        }
    }

    /**
     * Issues a notification from a fixed JSON string rather than a received message. The payload
     * covers title, expanded text, status bar text, photo, vibration, LED colour, and a click
     * action of type start_activity carrying a bundle.
     */
    public static void simulateNotification(Context context)
    {
        // Each entry under click_action_bundle pairs a string value with a type name, for example
        // value "42.67" with type "Double" or "true" with "Boolean".
        NotificationBuilder.issueNotification(context,
                "{ " +
                        "\"full_title\": \"Dorvenor Push Expanded Layout\", " +
                        "\"full_text\": \"Lorem ipsum dolor sit amet fringilla integer ante quam tincidunt sem viverra." +
                                          " Aliquam eget commodo quis orci aenean ante tempus in semper massa dolor." +
                                          " Odio nulla semper libero feugiat aenean metus dapibus. Phasellus nec vulputate libero lorem." +
                                          " Sed libero lorem ligula odio et leo enim ipsum aenean nam ullamcorper." +
                                          " Ullamcorper pretium ante condimentum nulla pede integer veni ridiculus nec enim quis vici donec. " +
                                          "Massa sem dis vivamus pulvinar vitae maecenas ridiculus tellus eget orci adipiscing null" +
                                          "a. Ipsum sit aenean ante semper amet tincidunt laoreet a felis arcu massa parturient" +
                                          ". Adipiscing metus dolor rhoncus viverra eleifend feugiat. " +
                                          "Sapien sed nullam pulvinar laoreet eros vulputate id commodo ultricies neque consequat tellus justo.\", " +
                        "\"text\": \"Lorem Ipsum\", " +
                        "\"click_action_type\": \"start_activity\"," +
                        " \"click_action\": \"io.dorvenor.tester.DickActivity\", " +
                        "\"title\": \"Dorvenor Push\", " +
                        "\"id\": 36, \"status_bar_text\": \"Dorvenor Push StatusBar Text\"," +
                        " \"photo_url\": \"http://zoomg.ir/wp-content/uploads/2016/05/GTX-1080-1200.jpg\"," +
                        " \"vibration\": true, " +
                        "\"led_color\": \"ff9911\"," +
                        " \"click_action_bundle\": " +
                            "{\n" +
                        "   \"key1\": {\n" +
                        "      \"value\": \"43\",\n" +
                        "      \"type\": \"Integer\"\n" +
                        "   },\n" +
                        "   \"key2\": {\n" +
                        "      \"value\": \"Salaam\",\n" +
                        "      \"type\": \"String\"\n" +
                        "   },\n" +
                        "   \"key3\": {\n" +
                        "      \"value\": \"42.67\",\n" +
                        "      \"type\": \"Double\"\n" +
                        "   },\n" +
                        "   \"key4\": {\n" +
                        "      \"value\": \"true\",\n" +
                        "      \"type\": \"Boolean\"\n" +
                        "   },\n" +
                        "   \"key5\": {\n" +
                        "      \"value\": \"67\",\n" +
                        "      \"type\": \"Integer\"\n" +
                        "   }\n" +
                        "}" +
                "}");
    }

    /**
     * Passes SimulateDeliveryTask two strings. Of the pair returned by
     * DeviceIDManager.getDeviceID, only its first element is sent, as the first string.
     */
    public static void simulateDeliveryEvent(Context context)
    {

        // The second argument is passed as the text "20".
        new SimulateDeliveryTask().execute(new String[]{DeviceIDManager.getDeviceID(context).first, String.valueOf(20)});
    }
}
