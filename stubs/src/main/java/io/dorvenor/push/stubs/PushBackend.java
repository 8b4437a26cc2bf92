// Stand-in for the push service's backend, which can't be had here. It serves the requests the
// library sends over https, on whatever host name, and routes them by path: device registration,
// delivery and action reports, and the device's tags. Each request's JWT is checked against the app
// id and secret the backend was started with. Settings, not code, point the library's host names at
// it (see the README).
package io.dorvenor.push.stubs;

import com.auth0.jwt.JWTVerifier;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushBackend {
    private final String appId;
    private final JWTVerifier verifier;
    private HttpsServer server;

    /** Device records as registered, keyed by device_id. */
    public final Map<String, JSONObject> devices = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    /** Delivery and action reports, each as "action_type device notification". */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    /** Each device's tags. */
    public final Map<String, Set<String>> tags = Collections.synchronizedMap(new HashMap<String, Set<String>>());
    /** One line per request served, as printed. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    public PushBackend(String appId, String appSecret) {
        this.appId = appId;
        this.verifier = new JWTVerifier(appSecret.getBytes());
    }

    /** Serves https on this machine's loopback, with the key store that javax.net.ssl.keyStore names. */
    public PushBackend start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** Lets the exchanges under way finish, for up to a second. */
    public void stop() {
        server.stop(1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            boolean authorized = authorized(exchange.getRequestHeaders().getFirst("Authorization"));
            answer.put("success", authorized);
            if (authorized) {
                serve(method, path, query, body, answer);
            }
        } catch (JSONException e) {
            answer = new JSONObject(Collections.singletonMap("success", false));
        }
        String line = method + " " + exchange.getRequestURI() + " -> " + answer;
        System.out.println(line);
        log.add(line);

        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The header is "bearer " and an HS256 token whose aid is this app's id and whose typ is push. */
    private boolean authorized(String header) {
        if (header == null || !header.startsWith("bearer ")) {
            return false;
        }
        try {
            Map<String, Object> claims = verifier.verify(header.substring("bearer ".length()));
            return appId.equals(claims.get("aid")) && "push".equals(claims.get("typ"));
        } catch (Exception e) {
            return false;
        }
    }

    private void serve(String method, String path, String query, String body, JSONObject answer) throws JSONException {
        if (path.endsWith("/notification/device/register/")) {
            JSONObject device = new JSONObject(body);
            devices.put(device.getString("device_id"), device);
        } else if (path.endsWith("/notification/delivery/") || path.endsWith("/notification/action/")) {
            JSONObject report = new JSONObject(body);
            reports.add(report.getString("action_type") + " " + report.getString("device") + " " + report.getInt("notification"));
        } else if (path.endsWith("/notification/tag/")) {
            if (query != null && query.startsWith("device_id=")) {
                Set<String> deviceTags = tags.get(query.substring("device_id=".length()));
                answer.put("tags", new JSONArray(deviceTags == null ? new ArrayList<String>() : deviceTags));
            } else {
                JSONObject request = new JSONObject(body);
                Set<String> deviceTags = tags.computeIfAbsent(request.getString("device"), device -> new LinkedHashSet<String>());
                JSONArray requested = request.getJSONArray("tag");
                for (int index = 0; index < requested.length(); index++) {
                    if ("DELETE".equals(method)) {
                        deviceTags.remove(requested.getString(index));
                    } else {
                        deviceTags.add(requested.getString(index));
                    }
                }
            }
        }
    }

    /** Arguments: the app id and the app secret. Listens on port 443. */
    public static void main(String[] args) throws Exception {
        new PushBackend(args[0], args[1]).start(443);
        System.out.println("push backend stand-in listening on port 443");
    }
}
