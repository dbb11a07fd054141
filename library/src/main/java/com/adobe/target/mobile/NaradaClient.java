package com.adobe.target.mobile;

import com.adobe.target.mobile.networking.NaradaClientService;

/**
 * Defines required functions for service to communicate with component making use of the NaradaClientService
 */
public interface NaradaClient {
    /**
     * connect narada client
     */
    void connect(String clientId);

    /**
     * start socket connection
     */
    void startSocketConnection();

    /**
     * disconnect narada
     */
    void disconnect();

    /**
     * send element metadata
     */
    void publishMetadata(JsonModel.JsonObject metadata);

    /**
     * Listeners are added before connect is called, so the initial state changes reach them.
     */
    void addStateListener(NaradaClientService.StateListener stateListener);

    void addOfferListener(NaradaClientService.OfferListener offerListener);
}
