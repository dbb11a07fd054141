package com.adobe.target.mobile.networking;

import com.google.gson.JsonObject;

/**
 * What the editor asks of the Narada client service: its listeners, the session's connection and
 * the shared screen's metadata.
 */

public interface NaradaListener {
    /**
     * The listeners are called by the client service; nothing here fixes which thread they run on.
     */
    public void addStateListener(NaradaClientService.StateListener listener);
    public void publishMetadata(JsonObject jsonObject);
    public void addEventListener(NaradaClientService.EventListener listener);
    public void connect(String sessionId);
    public void startSocketConnection();
    public void disconnect();
}
