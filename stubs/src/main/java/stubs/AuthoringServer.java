/* Stand-in for the authoring service: a websocket server on the loopback address that takes one
 * device at a time and lets a test or an example act as the person at the authoring screen.
 *
 * Protocol: each websocket text message is one JSON object; "type" names it
 * (NaradaClientService.MessageType).
 *   device -> server
 *     AD         {type, clientId, appInfo, deviceInfo}       hello, on every (re)connection
 *     AUTH       {type, clientId, authToken, tenantId, imsOrgId}
 *                                                            after the hello, when the app was
 *                                                            opened with an auth token
 *     METADATA   {type, clientId, webClientId, data}         the current screen: data is the
 *                                                            engine's payload (view, metadata,
 *                                                            screenShot, ..., resendOffers)
 *   server -> device
 *     SELECT     {type, webClientId}                         the person picked this device
 *     SELECTED   {type, webClientId}                         answer to the hello of a device that
 *                                                            is still picked (reconnection)
 *     SYNC       {type, sessionId, offers}                   offers for the current view; sessionId
 *                                                            counts the selections from 0
 *     REQUEST    {type}                                      send the screen again
 *     DESELECTED {type}                                      the person let the device go
 * The device keeps clientId, the webClientId of its selection and whether it is selected in its
 * preferences (narada_client_id, narada_webclient_id, narada_selected). A METADATA with
 * resendOffers true is answered with the last SYNC again. */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AuthoringServer extends WebSocketServer {
    private final Gson gson = new Gson();
    private final CountDownLatch started = new CountDownLatch(1);
    private final List<JsonObject> received = new ArrayList<>();
    private final List<String> screenshots = new ArrayList<>();
    private WebSocket device;
    private String selectedClientId;
    private String webClientId;
    private int sessionId = -1;
    private JsonObject lastSync;

    /** @param port 0 for any free port */
    public AuthoringServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    /** Starts and waits until the server listens. */
    public AuthoringServer open() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
        return this;
    }

    /** The value for the configuration key target.authoringUrl. */
    public String url() {
        return "ws://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort();
    }

    /** The person picks the connected device; each selection starts a new session. */
    public synchronized void select(String webClientId) {
        this.webClientId = webClientId;
        selectedClientId = clientId();
        sessionId++;
        sendToDevice(message("SELECT"));
    }

    /** Offers for the current view, in the form the engines' sync handlers parse. */
    public synchronized void sync(JsonArray offers) {
        lastSync = message("SYNC");
        lastSync.addProperty("sessionId", sessionId);
        lastSync.add("offers", offers);
        sendToDevice(lastSync);
    }

    /** Asks the device for its screen again. */
    public synchronized void requestScreen() {
        sendToDevice(message("REQUEST"));
    }

    public synchronized void deselect() {
        selectedClientId = null;
        sendToDevice(message("DESELECTED"));
    }

    /** The messages of this type received so far (AD, AUTH, METADATA). */
    public synchronized List<JsonObject> received(String type) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject message : received) {
            if (type.equals(message.get("type").getAsString())) {
                result.add(message);
            }
        }
        return result;
    }

    /** The base64 screenshots of the METADATA received so far. */
    public synchronized List<String> screenshots() {
        return new ArrayList<>(screenshots);
    }

    /** Waits until count messages of this type have been received; false on timeout. */
    public synchronized boolean await(String type, int count, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received(type).size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    @Override
    public void onStart() {
        System.out.println("[authoring] listening on " + url());
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("[authoring] connection " + handshake.getResourceDescriptor());
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JsonObject message = gson.fromJson(text, JsonObject.class);
        String type = message.get("type").getAsString();
        System.out.println("[authoring] <- " + type + " from " + message.get("clientId"));
        received.add(message);
        if ("AD".equals(type)) {
            device = conn;
            if (selectedClientId != null && selectedClientId.equals(clientId())) {
                sendToDevice(message("SELECTED"));
            }
        } else if ("METADATA".equals(type)) {
            JsonObject data = message.getAsJsonObject("data");
            JsonElement screenshot = data.get("screenShot");
            if (screenshot != null && !screenshot.isJsonNull()) {
                screenshots.add(screenshot.getAsString());
            }
            JsonElement resend = data.get("resendOffers");
            if (resend != null && resend.getAsBoolean() && lastSync != null) {
                sendToDevice(lastSync);
            }
        }
        notifyAll();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("[authoring] connection closed: " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[authoring] error: " + ex);
    }

    /** The clientId of the last hello, that is of the connected device. */
    private String clientId() {
        List<JsonObject> hellos = received("AD");
        return hellos.isEmpty() ? null : hellos.get(hellos.size() - 1).get("clientId").getAsString();
    }

    private JsonObject message(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        if (type.startsWith("SELECT")) {
            message.addProperty("webClientId", webClientId);
        }
        return message;
    }

    private void sendToDevice(JsonObject message) {
        System.out.println("[authoring] -> " + message.get("type").getAsString());
        if (device == null || !device.isOpen()) {
            throw new IllegalStateException("No device connected");
        }
        device.send(message.toString());
    }
}
