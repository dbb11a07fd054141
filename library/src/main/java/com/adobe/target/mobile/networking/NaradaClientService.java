/*
 * Runs one authoring websocket at a time for whichever engine binds it through LocalBinder. A
 * connect call drops any current socket and opens a Connection, whose onOpen sends the hello and,
 * if a token is held, the auth. Incoming text goes through handle, which updates the selection ids
 * in TargetPreferences and posts listener callbacks to the main looper. The socket and authToken
 * fields are shared between the caller's thread and the socket's thread; a null socket means no
 * connection is current. Outgoing messages other than the hello and auth go through send, which
 * needs an open socket.
 */
package com.adobe.target.mobile.networking;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.adobe.target.mobile.AppInfoHolder;
import com.adobe.target.mobile.AuthData;
import com.adobe.target.mobile.AuthoringConfig;
import com.adobe.target.mobile.DeviceData;
import com.adobe.target.mobile.DeviceInfoProvider;
import com.adobe.target.mobile.JsonConverter;
import com.adobe.target.mobile.JsonModel;
import com.adobe.target.mobile.NaradaClient;
import com.adobe.target.mobile.TargetUtils;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the websocket to the authoring service for both engines: it sends the device's hello and
 * auth, reports selection states, hands over synced offers and requests for the screen, and
 * publishes the screen's metadata. Every message is one JSON object whose "type" is a
 * {@link MessageType}; the protocol is written down in stubs/AuthoringServer. Listeners are called
 * on the main thread.
 */
public class NaradaClientService extends Service implements NaradaListener, NaradaClient {
    private static final String TAG = NaradaClientService.class.getSimpleName();

    public enum State {SELECT, SELECTED, DESELECTED, DISCONNECTED}

    public enum MessageType {AD, AUTH, METADATA, SELECT, SELECTED, DESELECTED, SYNC, REQUEST}

    public interface StateListener {
        void onState(State state);
    }

    public interface EventListener {
        void onSync(int sessionId, JsonArray offers);

        void onRequest();
    }

    public interface OfferListener {
        void notifyOffer(int sessionId, JsonModel.JsonArray offers);

        void onOffersCleared();
    }

    public class LocalBinder extends Binder {
        public NaradaClientService getService() {
            return NaradaClientService.this;
        }
    }

    /**
     * Returned to every binding, so each engine reaches this one instance through
     * LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private final JsonModel jsonModel = new JsonConverter();
    /**
     * Copy-on-write lists, so a main-thread loop over listeners does not throw if onUnbind clears
     * them at the same moment.
     */
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<OfferListener> offerListeners = new CopyOnWriteArrayList<>();
    private TargetPreferences settings;
    /**
     * Written by connect and disconnect on the caller's thread and by Connection.onClose on the
     * socket's thread, hence volatile.
     */
    private volatile WebSocketClient socket;
    /**
     * Read in sayHello on the socket's thread each time a connection opens.
     */
    private volatile String authToken;

    @Override
    public void onCreate() {
        super.onCreate();
        // Either engine may have started the service, so it reads the shared preferences and the
        // app and device facts itself: the hello and the authoring URL come from the event engine's
        // classes, which read the same preferences file.
        TargetPreferences.init(getApplicationContext());
        settings = TargetPreferences.getInstance();
        AuthoringConfig.initialize(getApplicationContext());
        AppInfoHolder.init(getApplicationContext());
        DeviceInfoProvider.initialize(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The listeners belong to the engine that unbinds; the next binding adds its own.
        stateListeners.clear();
        eventListeners.clear();
        offerListeners.clear();
        // Returning false means onRebind is not called, so a later binding goes through onBind
        // again.
        return false;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * Opens a new socket; the auth token (from the app's deep link, may be null) is sent after the
     * hello on this and every later reconnection.
     */
    @Override
    public void connect(String authToken) {
        this.authToken = authToken;
        // Needed because startSocketConnection keeps an existing socket, and the new token is only
        // sent when a connection opens.
        disconnect();
        startSocketConnection();
    }

    @Override
    public void startSocketConnection() {
        // Repeated calls leave a current socket alone, so resuming does not open a second
        // connection.
        if (socket == null) {
            socket = new Connection(URI.create(TargetUtils.getAuthoringUrl()));
            socket.connect();
        }
    }

    /**
     * Closes the socket without reporting DISCONNECTED, which stands for a connection lost.
     */
    @Override
    public void disconnect() {
        WebSocketClient closing = socket;
        // The field is cleared before closing, so Connection.onClose finds it is no longer current
        // and reports nothing.
        socket = null;
        if (closing != null) {
            closing.close();
        }
    }

    @Override
    public void publishMetadata(JsonModel.JsonObject metadata) {
        // Converts by writing the JsonModel object to text and reading it back as a Gson object.
        publishMetadata(gson.fromJson(metadata.toString(), JsonObject.class));
    }

    @Override
    public void addStateListener(StateListener stateListener) {
        stateListeners.add(stateListener);
    }

    @Override
    public void addOfferListener(OfferListener offerListener) {
        offerListeners.add(offerListener);
    }

    @Override
    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    @Override
    public void publishMetadata(JsonObject payload) {
        JsonObject message = message(MessageType.METADATA, settings.getNaradaClientId());
        // The web client id is the one stored from the last SELECT or SELECTED message.
        message.addProperty("webClientId", settings.getNaradaWebclientId());
        message.add("data", payload);
        send(message);
    }

    private static JsonObject message(MessageType type, String clientId) {
        JsonObject message = new JsonObject();
        // Every message built here starts as, e.g., {"type":"METADATA","clientId":...}.
        message.addProperty("type", type.name());
        message.addProperty("clientId", clientId);
        return message;
    }

    private void send(JsonObject message) {
        WebSocketClient current = socket;
        // A message sent while no socket is open is dropped and logged, not queued.
        if (current != null && current.isOpen()) {
            current.send(message.toString());
        } else {
            Log.w(TAG, "Authoring socket not open, dropping " + message.get("type").getAsString());
        }
    }

    private void sayHello(WebSocketClient connection) {
        String clientId = settings.getNaradaClientId();
        // Created once and stored, so reconnections reuse the id until DESELECTED clears it and
        // the next hello makes a new one.
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            settings.setNaradaClientId(clientId);
        }
        DeviceData hello = new DeviceData();
        // Sent through the opening connection itself rather than the socket field.
        connection.send(hello.toJsonObject(hello).toString());

        if (authToken != null) {
            Map<String, String> config = settings.getConfigData();
            if (config == null) {
                // With no stored config, the client code and org in the auth are null.
                config = Collections.emptyMap();
            }
            AuthData auth = new AuthData(clientId, authToken, config.get("target.clientCode"),
                    config.get("experienceCloud.org"));
            // The serialized auth gets its "type" added here, so it is sent as an AUTH message.
            connection.send(auth.toJsonObject(auth).put("type", MessageType.AUTH.name()).toString());
        }
    }

    private void handle(String text) {
        final JsonObject message = gson.fromJson(text, JsonObject.class);
        // An unknown or missing type throws here; Connection.onMessage catches it and logs the
        // text, so nothing is stored or reported.
        final MessageType type = MessageType.valueOf(message.get("type").getAsString());
        switch (type) {
            case SELECT:
            case SELECTED:
                // A missing webClientId throws before anything is stored.
                settings.setNaradaWebclientId(message.get("webClientId").getAsString());
                settings.setNaradaSelected(true);
                // SELECT and SELECTED share names with State values, so each maps to the state of
                // the same name.
                report(State.valueOf(type.name()));
                break;
            case DESELECTED:
                // The session is over: nothing is left to resume.
                settings.setNaradaClientId(null);
                settings.setNaradaWebclientId(null);
                settings.setNaradaSelected(false);
                report(State.DESELECTED);
                // Because disconnect clears the socket field first, listeners get DESELECTED and
                // not a following DISCONNECTED.
                disconnect();
                stopSelf();
                break;
            case SYNC:
                // Read on the socket's thread before posting, so a malformed SYNC throws here and
                // no listener is called.
                final int sessionId = message.get("sessionId").getAsInt();
                final JsonArray offers = message.getAsJsonArray("offers");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (EventListener listener : eventListeners) {
                            listener.onSync(sessionId, offers);
                        }
                        for (OfferListener listener : offerListeners) {
                            // Each offer listener gets its own parse of the offers text.
                            listener.notifyOffer(sessionId, jsonModel.parseArray(offers.toString()));
                        }
                    }
                });
                break;
            case REQUEST:
                // A REQUEST makes offer listeners drop their offers, while event listeners get
                // onRequest.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (EventListener listener : eventListeners) {
                            listener.onRequest();
                        }
                        for (OfferListener listener : offerListeners) {
                            listener.onOffersCleared();
                        }
                    }
                });
                break;
            default:
                Log.w(TAG, "Unexpected message from the authoring service: " + type);
        }
    }

    private void report(final State state) {
        // Called from the socket's thread; posting makes every state callback run on the main
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StateListener listener : stateListeners) {
                    listener.onState(state);
                }
            }
        });
    }

    private class Connection extends WebSocketClient {
        Connection(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            Log.d(TAG, "Authoring socket open: " + uri);
            // Sent on each open, so every reconnection repeats the hello and auth.
            sayHello(this);
        }

        @Override
        public void onMessage(String text) {
            try {
                handle(text);
            } catch (RuntimeException e) {
                Log.e(TAG, "Invalid message from the authoring service: " + text);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(TAG, "Authoring socket closed: " + code + " " + reason);
            // A socket closed by disconnect() is no longer the current one
            if (NaradaClientService.this.socket == this) {
                NaradaClientService.this.socket = null;
                report(State.DISCONNECTED);
            }
        }

        @Override
        public void onError(Exception ex) {
            // Only logs; clearing the socket and reporting DISCONNECTED happen in onClose.
            Log.e(TAG, "Authoring socket error: " + ex);
        }
    }
}
