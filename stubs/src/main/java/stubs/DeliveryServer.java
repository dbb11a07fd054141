/* Stand-in for the delivery server (the hosted edge the library's requests go to cannot be had here). */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/*
 * HTTPS (TLS 1.2) on the loopback address, certificate CN=localhost from stubs/localhost.p12.
 * Activities come from stubs/activities.json: {"views": {name: {"options": [{"content": [offer]}],
 * "metrics": [{"type": "click", "selector"}], "analytics": {"payload": {..}}, "preview": [option]}}},
 * an offer as the engines parse it: {"type": "setHtml"|"setStyle"|"setImageSource"|.., "selector",
 * "content"}. An image content starting with "/" is served by this server (GET /images/<file>)
 * and sent as https://<loopback address>:<port>/..: the engines' URL check refuses a bare host name.
 * Selectors assume a layout content > LinearLayout:0 > [TextView:0, TextView:1, ImageView:2, Button:3].
 *
 * Request: POST /rest/v1rc1/delivery/?client=<client code>&sessionId=<id>, a JSON body of which it
 * reads: id.tntId; qaMode.token (when set, each view's "preview" options replace its options);
 * prefetch.views[], each asking for the view of its "name" (case aside) or, without a name, for all;
 * notifications[] {id, timestamp, type: display|click, view {name, key}, tokens[]}, recorded.
 * No client or no JSON object: 400; another method: 405.
 * Response 200:
 * {"client": "<client code>", "id": {"tntId": "<the request's, else a new one>"},
 *  "edgeHost": "localhost:<port>",
 *  "prefetch": {"views": [{"name", "key": name, "options": [{"type": "actions", "content": [offer],
 *      "eventToken"}], "metrics": [{"type": "click", "selector", "eventToken"}],
 *      "analytics": {"payload": {..}}}]},                                (when the request prefetches)
 *  "notificationErrors": [{"errorCode": "unknown.token", "events": [{"id"}]}]}
 *                                (when notifications carry tokens this server never gave out)
 */
public class DeliveryServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    /** View name to {view as served, view as previewed}. */
    private final Map<String, JsonObject[]> views = new LinkedHashMap<>();
    private final Set<String> eventTokens = new HashSet<>();
    private final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    private final List<JsonObject> notifications = new CopyOnWriteArrayList<>();

    /**
     * @param port 0 for any free port
     */
    public DeliveryServer(int port) throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keys.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/rest/v1rc1/delivery/", this::deliver);
        server.createContext("/images/", this::image);

        String imageBase = "https://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
        JsonObject activities = JsonParser.parseReader(new InputStreamReader(resource("activities.json"),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("views");
        for (Map.Entry<String, JsonElement> entry : activities.entrySet()) {
            JsonObject activity = entry.getValue().getAsJsonObject();
            JsonArray preview = activity.has("preview") ? activity.getAsJsonArray("preview") : activity.getAsJsonArray("options");
            views.put(entry.getKey(), new JsonObject[] {
                    buildView(entry.getKey(), activity, activity.getAsJsonArray("options"), imageBase),
                    buildView(entry.getKey(), activity, preview, imageBase)});
        }
    }

    /**
     * An SSL context that trusts this server's certificate, e.g. for
     * HttpsURLConnection.setDefaultSSLSocketFactory(clientSslContext().getSocketFactory()).
     */
    public static SSLContext clientSslContext() throws IOException, GeneralSecurityException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * "localhost:port", the edge host the clients are pointed at and that the server answers with.
     */
    public String getHost() {
        return "localhost:" + getPort();
    }

    /** Every request body received, in order. */
    public List<JsonObject> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Every display and click notification received, in order. */
    public List<JsonObject> getNotifications() {
        return new ArrayList<>(notifications);
    }

    private int getPort() {
        return server.getAddress().getPort();
    }

    private JsonObject buildView(String name, JsonObject activity, JsonArray options, String imageBase) {
        JsonObject view = new JsonObject();
        view.addProperty("name", name);
        view.addProperty("key", name);
        JsonArray served = new JsonArray();
        for (JsonElement option : options) {
            JsonArray offers = option.getAsJsonObject().getAsJsonArray("content").deepCopy();
            for (JsonElement offer : offers) {
                JsonElement content = offer.getAsJsonObject().get("content");
                if ("setImageSource".equals(offer.getAsJsonObject().get("type").getAsString())
                        && content.getAsString().startsWith("/")) {
                    offer.getAsJsonObject().addProperty("content", imageBase + content.getAsString());
                }
            }
            JsonObject servedOption = new JsonObject();
            servedOption.addProperty("type", "actions");
            servedOption.add("content", offers);
            servedOption.addProperty("eventToken", newEventToken());
            served.add(servedOption);
        }
        view.add("options", served);
        if (activity.has("metrics")) {
            JsonArray metrics = activity.getAsJsonArray("metrics").deepCopy();
            for (JsonElement metric : metrics) {
                metric.getAsJsonObject().addProperty("eventToken", newEventToken());
            }
            view.add("metrics", metrics);
        }
        if (activity.has("analytics")) {
            view.add("analytics", activity.get("analytics").deepCopy());
        }
        return view;
    }

    private String newEventToken() {
        String token = UUID.randomUUID().toString();
        eventTokens.add(token);
        return token;
    }

    private void deliver(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, new byte[0], "text/plain");
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String client = query.get("client");
        JsonElement body;
        try {
            body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        if (client == null || client.isEmpty() || body == null || !body.isJsonObject()) {
            System.out.println("DeliveryServer: rejected request, client=" + client + " body=" + body);
            reply(exchange, 400, "{\"message\":\"client and a JSON body are required\"}".getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        JsonObject request = body.getAsJsonObject();
        requests.add(request);

        JsonObject response = new JsonObject();
        response.addProperty("client", client);
        JsonObject id = new JsonObject();
        JsonObject requestId = optObject(request, "id");
        id.addProperty("tntId", requestId != null && requestId.has("tntId") ? requestId.get("tntId").getAsString() : UUID.randomUUID().toString());
        response.add("id", id);
        response.addProperty("edgeHost", getHost());

        JsonObject qaMode = optObject(request, "qaMode");
        // In this stub, any non-empty qaMode token switches every prefetched view to its preview
        // options, and the token's value is never checked; the hosted delivery service instead
        // accepts only the preview tokens it issued itself.
        boolean preview = qaMode != null && qaMode.has("token") && !qaMode.get("token").getAsString().isEmpty();
        JsonObject prefetch = optObject(request, "prefetch");
        if (prefetch != null) {
            Set<String> names = new LinkedHashSet<>();
            JsonElement wanted = prefetch.get("views");
            for (JsonElement view : wanted != null && wanted.isJsonArray() ? wanted.getAsJsonArray() : new JsonArray()) {
                JsonElement name = view.isJsonObject() ? view.getAsJsonObject().get("name") : null;
                for (String known : views.keySet()) {
                    if (name == null || name.isJsonNull() || known.equalsIgnoreCase(name.getAsString())) {
                        names.add(known);
                    }
                }
            }
            JsonArray served = new JsonArray();
            for (String name : names) {
                served.add(views.get(name)[preview ? 1 : 0]);
            }
            JsonObject prefetched = new JsonObject();
            prefetched.add("views", served);
            response.add("prefetch", prefetched);
            System.out.println("DeliveryServer: prefetch client=" + client + " session=" + query.get("sessionId")
                    + (preview ? " preview" : "") + " views=" + names + " asked=" + wanted);
        }

        JsonElement received = request.get("notifications");
        if (received != null && received.isJsonArray()) {
            JsonArray failed = new JsonArray();
            for (JsonElement notification : received.getAsJsonArray()) {
                JsonObject event = notification.getAsJsonObject();
                notifications.add(event);
                System.out.println("DeliveryServer: notification client=" + client + " " + event);
                JsonElement tokens = event.get("tokens");
                for (JsonElement token : tokens != null && tokens.isJsonArray() ? tokens.getAsJsonArray() : new JsonArray()) {
                    if (!eventTokens.contains(token.getAsString())) {
                        JsonObject failedEvent = new JsonObject();
                        failedEvent.add("id", event.get("id"));
                        failed.add(failedEvent);
                        break;
                    }
                }
            }
            if (failed.size() > 0) {
                JsonObject error = new JsonObject();
                error.addProperty("errorCode", "unknown.token");
                error.add("events", failed);
                JsonArray errors = new JsonArray();
                errors.add(error);
                response.add("notificationErrors", errors);
            }
        }
        reply(exchange, 200, response.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        InputStream image = resource("images/" + path.substring(path.lastIndexOf('/') + 1));
        if (image == null) {
            reply(exchange, 404, new byte[0], "text/plain");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = image.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, read);
        }
        image.close();
        reply(exchange, 200, bytes.toByteArray(), "image/png");
    }

    private static void reply(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject optObject(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static InputStream resource(String name) {
        return DeliveryServer.class.getResourceAsStream("/stubs/" + name);
    }

    private static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = resource("localhost.p12")) {
            store.load(in, PASSWORD);
        }
        return store;
    }
}
