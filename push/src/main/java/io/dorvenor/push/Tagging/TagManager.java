/*
 * Sends device tag requests to a push service and parses the tag list it returns. addTags and
 * removeTags wrap the given tags in a JSON array beside the device id and send it by POST or
 * DELETE. getTags sends an empty body by GET, with the device id in the query string. Each passes
 * the callback, the isAsync flag and its own request code (3, 4 or 5) to
 * NetworkHelper.sendRequest.
 */
package io.dorvenor.push.Tagging;

import android.content.Context;
import android.util.Log;

import io.dorvenor.push.Constants;
import io.dorvenor.push.DeviceIDManager;
import io.dorvenor.push.NetworkHelper.NetworkHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagManager {

    private static final String DEFAULT_TAG_VALUE = "Beatrice";

    /**
     * Ends with the parameter name only; getTags appends "=" and the id.
     */
    private static final String GET_TAGS_QUERY_STRING = "https://push-service.example/api/v1/notification/tag/?device_id";

    public static Object addTags(Context context, ArrayList<String> tags, TagRequestCallback callback, boolean isAsync) throws JSONException {
        final JSONObject payloadJsonObject = new JSONObject();
        final JSONArray payloadJsonObjectTagArray = new JSONArray();

        for (String tagValue : tags) {
            payloadJsonObjectTagArray.put(tagValue);
        }
        Log.e(Constants.DEBUG_TAG, payloadJsonObjectTagArray.toString());
        // The device id is the first element of the pair from DeviceIDManager.
        payloadJsonObject.put("device", DeviceIDManager.getDeviceID(context).first);
        payloadJsonObject.put("tag", payloadJsonObjectTagArray);

        final Object response = NetworkHelper.sendRequest("https://push-service.example/api/v1/notification/tag/", "POST",
                payloadJsonObject, 3, callback, isAsync);
        // Async calls return null whatever sendRequest gave back, while sync calls return its
        // value unchanged.
        return isAsync ? null : response;
    }

    /**
     * Builds the same payload as addTags; only the method and request code differ.
     */
    public static Object removeTags(Context context, ArrayList<String> tags, TagRequestCallback callback, boolean isAsync) throws JSONException {
        final JSONObject payloadJsonObject = new JSONObject();
        final JSONArray payloadJsonObjectTagArray = new JSONArray();

        for (String tagValue : tags) {
            payloadJsonObjectTagArray.put(tagValue);
        }
        Log.e(Constants.DEBUG_TAG, payloadJsonObjectTagArray.toString());
        payloadJsonObject.put("device", DeviceIDManager.getDeviceID(context).first);
        payloadJsonObject.put("tag", payloadJsonObjectTagArray);

        final Object response = NetworkHelper.sendRequest("https://push-service.example/api/v1/notification/tag/", "DELETE",
                payloadJsonObject, 4, callback, isAsync);
        return isAsync ? null : response;
    }

    public static Object getTags(Context context, TagRequestCallback callback, boolean isAsync) throws JSONException {
        final String deviceId = DeviceIDManager.getDeviceID(context).first;

        // Payload is empty
        final JSONObject payloadJsonObject = new JSONObject("{}");

        // For device id abc the URL ends in "?device_id=abc", and the id is appended without
        // encoding.
        final String urlString = GET_TAGS_QUERY_STRING + "=" + deviceId;
        final Object response = NetworkHelper.sendRequest(urlString, "GET",
                payloadJsonObject, 5, callback, isAsync);
        return isAsync ? null : response;
    }

    // GetTags response is an array containing all tags
    public static ArrayList<String> parseGetTagsResponse(String response) {
        // An input of "[]" gives an empty list, but input that makes parsing throw JSONException
        // gives null, so callers must check for null.
        try {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<String> tags = new ArrayList<>();

            for (int index = 0; index < jsonArray.length(); index++) {
                tags.add(jsonArray.getString(index));
            }

            return tags;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
