package com.adobe.target.mobile.networking;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.adobe.target.mobile.preferences.TargetPreferences;
import com.google.gson.JsonObject;

/**
 * A local authoring session with no socket, bound in place of {@link NaradaClientService}: on
 * connect the device counts as selected at once, so the editor runs in authoring mode without an
 * authoring service; the screens it shares are only logged. No offers are ever synced.
 */
public class SimulatedNaradaClient extends Service implements NaradaListener {
    private static final String TAG = SimulatedNaradaClient.class.getSimpleName();

    public class LocalBinder extends Binder {
        public NaradaListener getService() {
            return SimulatedNaradaClient.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NaradaClientService.StateListener stateListener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void addStateListener(NaradaClientService.StateListener listener) {
        stateListener = listener;
    }

    @Override
    public void addEventListener(NaradaClientService.EventListener listener) {
        // A simulated session syncs no offers, so its events never come.
    }

    @Override
    public void connect(String sessionId) {
        // The editor shares its screen only while the selection is stored.
        TargetPreferences.getInstance().setNaradaSelected(true);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onState(NaradaClientService.State.SELECT);
            }
        });
    }

    @Override
    public void publishMetadata(JsonObject payload) {
        Log.d(TAG, "Simulated session, screen of view " + payload.get("view"));
    }

    @Override
    public void startSocketConnection() {
        // Resumed: selected again, as the service is once it reconnects.
        connect(null);
    }

    @Override
    public void disconnect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onState(NaradaClientService.State.DISCONNECTED);
            }
        });
    }
}
