/*
 * Static entry point of the push library: it checks and stores the app credentials, starts device
 * registration when Google Play Services is available, issues a local test notification or a test
 * delivery report, and forwards tag add, remove and list requests to TagManager. Each tag
 * operation has a varargs form that copies into an ArrayList and delegates, and a list form that
 * calls TagManager. Async forms pass the caller's TagRequestCallback with async set true; blocking
 * forms pass a null callback and return TagManager's result cast to a map.
 */
package io.dorvenor.push.Facade;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.dorvenor.push.Constants;
import io.dorvenor.push.DeviceIDManager;
import io.dorvenor.push.Exceptions.DorvenorInitializationException;
import io.dorvenor.push.NetworkHelper.NetworkHelper;
import io.dorvenor.push.Notification.NotificationBuilder;
import io.dorvenor.push.RegistrationService;
import io.dorvenor.push.Tagging.TagManager;
import io.dorvenor.push.Tagging.TagRequestCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DorvenorPush {

    /**
     * Rejects a null or empty ID or secret before anything is written, so a failed call leaves
     * earlier credentials in place.
     */
    public static void initialize(Context context, String appID, String appSecret) throws DorvenorInitializationException {
        if (appID == null || appID.equals("") || appSecret == null || appSecret.equals("")) {
            throw new DorvenorInitializationException();
        }
        // The static fields take effect at once in this process, while the private preferences
        // file keeps a copy that survives restarts.
        Constants.JWT_APPLICATION_ID = appID;
        Constants.JWT_APPLICATION_SECRET = appSecret;
        SharedPreferences sharedPreferences = context.getSharedPreferences("dorvenor_push_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("jwt_application_id", appID);
        editor.putString("jwt_application_secret", appSecret);
        editor.apply();
    }

    /**
     * Does nothing when Play Services is unavailable, and the void return gives the caller no
     * signal either way.
     */
    public static void registerGCM(Context context) {
        if (checkPlayServices(context)) {
            Intent intent = new Intent(context, RegistrationService.class);
            context.startService(intent);
        }
    }

    /**
     * Any result other than ConnectionResult.SUCCESS, such as a missing, outdated or disabled Play
     * Services, counts as unavailable.
     */
    private static boolean checkPlayServices(Context context) {
        Log.e(Constants.DEBUG_TAG, "checking play services availability");
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            Log.e(Constants.DEBUG_TAG, "play services not found");
            return false;
        }
        Log.e(Constants.DEBUG_TAG, "play services found");
        return true;
    }

    /**
     * Builds a fixed JSON payload whose click_action_bundle entries each pair a string value with
     * a type name, then hands it to NotificationBuilder.issueNotification on the calling thread.
     */
    public static void simulateNotification(Context context) {
        String sample_notification = "{ \"full_title\": \"Dorvenor Push Expanded Layout\", \"full_text\": \"Lorem ipsum dolor sit amet fringilla integer ante quam tincidunt sem viverra. Aliquam eget commodo quis orci aenean ante tempus in semper massa dolor. Odio nulla semper libero feugiat aenean metus dapibus. Phasellus nec vulputate libero lorem. Sed libero lorem ligula odio et leo enim ipsum aenean nam ullamcorper. Ullamcorper pretium ante condimentum nulla pede integer veni ridiculus nec enim quis vici donec. Massa sem dis vivamus pulvinar vitae maecenas ridiculus tellus eget orci adipiscing nulla. Ipsum sit aenean ante semper amet tincidunt laoreet a felis arcu massa parturient. Adipiscing metus dolor rhoncus viverra eleifend feugiat. Sapien sed nullam pulvinar laoreet eros vulputate id commodo ultricies neque consequat tellus justo.\", \"text\": \"Lorem Ipsum\", \"click_action_type\": \"start_activity\", \"click_action\": \"io.dorvenor.tester.DickActivity\", \"title\": \"Dorvenor Push\", \"id\": 36, \"status_bar_text\": \"Dorvenor Push StatusBar Text\", \"photo_url\": \"http://zoomg.ir/wp-content/uploads/2016/05/GTX-1080-1200.jpg\", \"vibration\": true, \"led_color\": \"ff9911\", \"click_action_bundle\": {\n" +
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
                "}}";
        NotificationBuilder.issueNotification(context, sample_notification);
    }

    /**
     * Reports delivery of notification id 20 for the first element of the device ID pair, inside
     * an AsyncTask so the blocking request runs on a worker thread.
     */
    public static void simulateDeliveryEvent(Context context) {
        new NotificationDeliveryTask().execute(DeviceIDManager.getDeviceID(context).first, String.valueOf(20));
    }

    /**
     * Parameters arrive as strings: params[0] is the device ID and params[1] is parsed back to an
     * int, so a non-numeric value throws NumberFormatException.
     */
    private static class NotificationDeliveryTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String deviceID = params[0];
            int notificationID = Integer.parseInt(params[1]);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action_type", "delivery");
                jsonObject.put("device", deviceID);
                jsonObject.put("notification", notificationID);
                // The four-argument sendRequest runs synchronously with no callback, which works
                // here because doInBackground is already off the calling thread; apiMethod 0
                // matches no case in NetworkHelper, so the result is null even on success and is
                // ignored.
                NetworkHelper.sendRequest("https://push-service.example/api/v1/notification/delivery/", NetworkHelper.HTTP_METHOD_POST, jsonObject, 0);
                // Logged once sendRequest returns, whatever the server replied, because network
                // errors are caught inside NetworkHelper and never reach this catch.
                Log.e(Constants.DEBUG_TAG, "Sent Ok");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(Constants.DEBUG_TAG, "Failed");
            }
            return null;
        }
    }

    /**
     * Null or empty input returns without touching the callback; otherwise the array is copied
     * into a resizable ArrayList to fit the list overload.
     */
    public static void addTagsAsync(Context context, TagRequestCallback tagRequestCallback, String... tagNames) {
        if (tagNames == null || tagNames.length == 0) {
            return;
        }
        addTagsAsync(context, tagRequestCallback, new ArrayList<String>(Arrays.asList(tagNames)));
    }

    /**
     * A JSONException from TagManager is only printed here, and the callback is not notified from
     * this method.
     */
    public static void addTagsAsync(Context context, TagRequestCallback tagRequestCallback, ArrayList<String> tagNames) {
        if (tagNames == null || tagNames.size() == 0) {
            return;
        }
        try {
            TagManager.addTags(context, tagNames, tagRequestCallback, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for null or empty input, the same value the list overload gives after a
     * JSONException, so the two cases look alike to the caller.
     */
    public static Map<String, Boolean> addTags(Context context, String... tagNames) {
        if (tagNames == null || tagNames.length == 0) {
            return null;
        }
        return addTags(context, new ArrayList<String>(Arrays.asList(tagNames)));
    }

    /**
     * Passes a null callback and async false, so the outcome comes only through the return value,
     * which is cast to Map<String, Boolean> without checking entry types.
     */
    public static Map<String, Boolean> addTags(Context context, ArrayList<String> tagNames) {
        if (tagNames == null || tagNames.size() == 0) {
            return null;
        }
        try {
            return (Map<String, Boolean>) TagManager.addTags(context, tagNames, null, false);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always returns null, since both branches discard any result; results must be taken from the
     * callback.
     */
    public static Map<String, Boolean> removeTagsAsync(Context context, TagRequestCallback tagRequestCallback, String... tagNames) {
        if (tagNames == null || tagNames.length == 0) {
            return null;
        }
        removeTagsAsync(context, tagRequestCallback, new ArrayList<String>(Arrays.asList(tagNames)));
        return null;
    }

    /**
     * Unlike the varargs form, this one returns whatever TagManager.removeTags gives back cast to
     * a map, or null on empty input or a JSONException.
     */
    public static Map<String, Boolean> removeTagsAsync(Context context, TagRequestCallback tagRequestCallback, ArrayList<String> tagNames) {
        if (tagNames == null || tagNames.size() == 0) {
            return null;
        }
        try {
            return (Map<String, Boolean>) TagManager.removeTags(context, tagNames, tagRequestCallback, true);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Map<String, Boolean> removeTags(Context context, String... tagNames) {
        if (tagNames == null || tagNames.length == 0) {
            return null;
        }
        return removeTags(context, new ArrayList<String>(Arrays.asList(tagNames)));
    }

    public static Map<String, Boolean> removeTags(Context context, ArrayList<String> tagNames) {
        if (tagNames == null || tagNames.size() == 0) {
            return null;
        }
        try {
            return (Map<String, Boolean>) TagManager.removeTags(context, tagNames, null, false);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This method ignores getTags' return value, so tags can reach the caller only through the
     * callback; a null callback therefore returns before any request is made.
     */
    public static void getTagsAsync(Context context, TagRequestCallback tagRequestCallback) {
        if (tagRequestCallback == null) {
            return;
        }
        try {
            TagManager.getTags(context, tagRequestCallback, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
