package com.adobe.target.mobile.networking;

import com.google.gson.JsonObject;

/**
 * Handles results callback from the Narada Client service.
 * Action may include sending an event or a state has been updated.
 */

public interface NaradaListener {
    /**
     * Callbacks are invoked by the client service; nothing here fixes which thread they run on.
     */
    public void onStateChanged(NaradaClientService.StateListener listener);
    public void onResponse(JsonObject jsonObject);
    public void onEvent(NaradaClientService.EventListener listener);
    public void onError(String errorMessage);
    public void onSuccess();
    public void onCancel();
}
