/*
 * Sends a JSON payload through HttpURLConnection with a JWT Authorization header, parses the JSON
 * reply and turns it into a result picked by an integer apiMethod code. sendRequest wraps each
 * call in a new NetworkTaskHandler whose run either performs the request on the calling thread and
 * returns the result, or starts it as an AsyncTask and returns null at once. On both paths
 * handleConnection reads the whole body, handleResponse checks its success flag, and
 * handleAPIMethodResponse maps the code to a value and may call the TagRequestCallback. Each
 * caught error calls onFailure when a callback is present and yields null.
 */
package io.dorvenor.push.NetworkHelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import io.dorvenor.push.Constants;
import io.dorvenor.push.Security.JWT;
import io.dorvenor.push.Tagging.TagManager;
import io.dorvenor.push.Tagging.TagRequestCallback;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {

    public static final String HTTP_METHOD_POST = "POST";
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_DELETE = "DELETE";


    /**
     * Synchronous and without a callback, so the caller gets the result directly and failures show
     * only as null.
     */
    public static Object sendRequest(String requestedURL, String requestMethodType, JSONObject payload, int apiMethod) {
        return sendRequest(requestedURL, requestMethodType, payload, apiMethod, null, false);
    }

    /**
     * A new handler is built on each call because an AsyncTask instance can be executed only once.
     */
    public static Object sendRequest(String requestedURL, String requestMethodType, JSONObject payload, int apiMethod, TagRequestCallback callback, boolean async) {
        return new NetworkTaskHandler(requestedURL, requestMethodType, payload, apiMethod, callback, async).run();
    }

    /**
     * Returns false both when there is no active network and when one exists but is not connected.
     */
    public static boolean checkNetworkConnectivity(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Holds one request's parameters, which feed both the synchronous path through run and the
     * background path through doInBackground.
     */
    private static class NetworkTaskHandler extends AsyncTask<Void, Void, Void> {
        private String url;
        private String type;
        private JSONObject payload;
        private TagRequestCallback callback;
        private int method;
        private boolean isAsync;

        public NetworkTaskHandler(String url, String type, JSONObject payload, int method, TagRequestCallback callback, boolean isAsync) {
            Log.e(Constants.DEBUG_TAG, "Initializing Network Handler Instance");
            this.callback = callback;
            this.url = url;
            this.type = type;
            this.payload = payload;
            this.method = method;
            this.isAsync = isAsync;
        }

        /**
         * In async mode execute schedules doInBackground, whose result is dropped, so the caller
         * always gets null and learns the outcome only from the callback, invoked on the worker
         * thread.
         */
        public Object run() {
            if(isAsync) {
                Log.e(Constants.DEBUG_TAG, "Running Asynchronously");
                execute();
            } else {
                Log.e(Constants.DEBUG_TAG, "Running Synchronously");
                return handleConnection();
            }
            return null;
        }

        /**
         * payload must be non-null, because its text is always written to the request body.
         */
        private Object handleConnection() {
            try {
                Log.e(Constants.DEBUG_TAG, "sending to " + url);
                URL url = new URL(this.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // A new token is generated for each request and sent as the raw Authorization
                // header value.
                String jwt = JWT.generateJWT();

                connection.setRequestMethod(this.type);
                connection.setRequestProperty("Authorization", jwt);
                connection.setDoOutput(true);
                connection.setDoInput(true);

                DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                dataOutputStream.writeBytes(this.payload.toString());
                dataOutputStream.flush();
                dataOutputStream.close();

                Log.e(Constants.DEBUG_TAG, "Sent");

                // For an error HTTP status this throws IOException, which ends in onFailure and the
                // null return below.
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                // Each line is followed by '\r', so a body with lines "{" and "}" becomes
                // "{\r}\r"; JSON parsing treats the carriage returns as whitespace.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                Log.e(Constants.DEBUG_TAG, "Response Received: " + response);

                return handleResponse(response.toString(), this.payload, this.method, this.callback);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if(callback != null) {
                    callback.onFailure();
                }
                return null;
            } catch (ProtocolException e) {
                e.printStackTrace();
                if(callback != null) {
                    callback.onFailure();
                }
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                if(callback != null) {
                    callback.onFailure();
                }
                return null;
            }
            catch (JSONException e) {
                e.printStackTrace();
                if(callback != null) {
                    callback.onFailure();
                }
                return null;
            }
        }

        /**
         * onFailure fires when "success" is missing or false. A body that is not a JSON object
         * throws, and handleConnection then calls onFailure.
         */
        private Object handleResponse(String responseStr, JSONObject payload, int apiMethod, TagRequestCallback callback) throws JSONException {
            Log.e(Constants.DEBUG_TAG, "Response: " + responseStr);
            JSONObject jsonOBJ = new JSONObject(responseStr);
            // getBoolean throws JSONException when success is neither a boolean nor the string
            // true or false, and that also ends in onFailure.
            if(jsonOBJ.has("success")) {
                boolean success = jsonOBJ.getBoolean("success");
                if(success) {
                    return handleAPIMethodResponse(jsonOBJ, callback, apiMethod);
                } else {
                    if(callback != null) {
                        callback.onFailure();
                    }
                    return null;
                }
            } else {
                if(callback != null) {
                    callback.onFailure();
                }
                return null;
            }
        }

        /**
         * Code 5 parses the tags field and passes the list to onTagsReceived, -1 yields Boolean
         * true, and 3 or any other code yields null, so a null return after a successful reply is
         * normal for those codes.
         */
        private Object handleAPIMethodResponse(JSONObject response, TagRequestCallback callback, int apiMethod) {
            Object o = null;
            switch (apiMethod) {
                case 3 :
                    break;
                case 5 :
                    // the response carries the tag list
                    try {
                        // If tags is missing or cannot be parsed, o is reset to null and neither
                        // onTagsReceived nor onFailure is called.
                        o = TagManager.parseGetTagsResponse(response.getString("tags"));
                        if(callback != null) {
                            callback.onTagsReceived((ArrayList<String>) o);
                        }
                        break;
                    } catch (JSONException e) {
                        o = null;
                        e.printStackTrace();
                    }
                    break;
                case -1:
                    o = true;
                    break;
            }
            return o;
        }

        protected Void doInBackground(Void... varargs) {
            handleConnection();
            return null;
        }
    }
}
