package com.adobe.target.mobile.core;

import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;

import com.adobe.target.mobile.TargetParameters;
import com.adobe.target.mobile.cache.PrefetchViewCache;
import com.adobe.target.mobile.core.util.ViewInspector;
import com.adobe.target.mobile.networking.ResponseListener;
import com.adobe.target.mobile.networking.TargetClient;
import com.adobe.target.mobile.networking.TargetTypes.ActionType;
import com.adobe.target.mobile.networking.TargetTypes.ParameterName;
import com.adobe.target.mobile.networking.model.DeliveryParameters;
import com.adobe.target.mobile.networking.model.DeliveryRequest;
import com.adobe.target.mobile.networking.model.PrefetchRequest;
import com.adobe.target.mobile.networking.model.PrefetchView;
import com.adobe.target.mobile.networking.model.TargetResponse;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.adobe.target.mobile.util.ConfigUtil;
import com.adobe.target.mobile.util.ContextDataKeys;
import com.adobe.target.mobile.TargetConstants;
import com.adobe.target.mobile.TargetKeys;
import com.adobe.target.mobile.util.JsonPayloads;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OfferManager {

    private static final String TAG = OfferManager.class.getSimpleName();

    private AdobeTargetUIEditor editor;
    private volatile boolean loading;

    private volatile JsonArray pendingViews;
    private String tntId;
    private String sessionId;
    private long sessionIdTime;
    private String edgeHost;
    private long edgeHostTime;
    private TargetPreferences store;

    /**
     * Fires once, two seconds after start(); if no session became active and no client code is
     * configured, it stops waiting and shows the content without refreshing.
     */
    private CountDownTimer hideTimer = new CountDownTimer(2000, 2000) {

        public void onTick(long millisUntilFinished) { }

        public void onFinish() {
            if (!editor.isSessionActive() && !store.hasClientCode()) {
                setLoading(true);
                showContent(false);
            }
        }
    };

    /**
     * Posted through the editor's handler so the visibility change runs on that handler's thread;
     * a missing content view is ignored.
     */
    private final Runnable hideViewTask = new Runnable() {
        @Override
        public void run() {
            View contentView = ViewInspector.getContentView(editor.getActivity());
            if (contentView != null) {
                contentView.setVisibility(View.INVISIBLE);
            }
        }
    };

    private final Runnable showViewTask = new Runnable() {
        @Override
        public void run() {
            View contentView = ViewInspector.getContentView(editor.getActivity());
            if (contentView != null) {
                contentView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Callback to be used for prefetch/execute requests.
     */
    private ResponseListener requestCallback = new ResponseListener() {
        @Override
        public void onResult(TargetResponse response, ContextDataKeys.StaleAction notificationTokenAction) {
            handleResponse(response, notificationTokenAction);
        }
    };

    /**
     * Callback to be used for prefetch-only requests.
     */
    private ResponseListener prefetchCallback = new ResponseListener() {
        @Override
        public void onResult(TargetResponse response, ContextDataKeys.StaleAction notificationTokenAction) {
            if (response == null) {
                Log.w(TAG, "Target response is null");
                return;
            }

            if (response.getResponseCode() != 200) {
                Log.w(TAG, "Target request failed, error code: " + response.getResponseCode());
                return;
            }

            storeResponseState(response);

            if (response.getPrefetch() != null) {
                if (!ConfigUtil.isNullOrEmpty(response.getPrefetch().getErrorType())) {
                    Log.w(TAG, "Target prefetch error: " + response.getPrefetch().getErrorType());
                    return;
                }
                prefetchViews(response.getPrefetch().getViews());
                // Show the new offers on the views already on screen.
                if (TargetMode.getMode() == TargetMode.DELIVERY) {
                    editor.refresh();
                }
            }
        }
    };

    /**
     * Callback to be used for notification requests.
     */
    private ResponseListener notificationCallback = new ResponseListener() {
        @Override
        public void onResult(TargetResponse response, ContextDataKeys.StaleAction notificationTokenAction) {
            handleNotificationResponse(response);
        }
    };

    /**
     * Pending views start as an empty array, so getPendingViews() never returns null after
     * construction.
     */
    public OfferManager(AdobeTargetUIEditor editor) {
        this.editor = editor;
        setPendingViews(new JsonArray());
        store = TargetPreferences.getInstance();
    }

    /**
     * creates delivery request json object and sends the request to Adobe Target. This can be both prefetch, execute and prefetch only request.
     * @param prefetchOnly if this is prefetch only request
     */
    void requestOffers(boolean prefetchOnly) {

        // When not opted in, content is shown again and no request is made, so a view hidden
        // earlier is not left invisible.
        if(!isOptedIn()){
            showContent(false);
            return;
        }

        // Only a full (non-prefetch-only) request hides the content and marks the session active;
        // requestCallback is what shows it again afterwards.
        if (!prefetchOnly && this.store.hasClientCode()) {
            editor.setSessionActive(true);
            hideContent();
        }

        if (!this.store.hasClientCode()) {
            // this is a potential error condition, produce a message to aid in configuration
            Log.w(TAG, "No Target configuration found, offers will be prefetched only when configuration is received via event.");
            return;
        }

        DeliveryParameters params = new DeliveryParameters();
        params.setQueryParams(getRequestParams());
        params.setHost(getEdgeHost());

        PrefetchRequest request = new PrefetchRequest.Builder()
                .setAudienceManager(getAudienceManagerData())
                .setEnvironmentId(getEnvironmentId())
                .setPropertyToken(getPropertyToken())
                .setTntId(getTntId())
                .setThirdPartyId(getThirdPartyId())
                .setMarketingCloudVisitorId(getMarketingCloudVisitorId())
                .setCustomerIds(getVisitorIds())
                .setViewParameters(getMergedParameters())
                .build();

        // Make sure request params are not duplicated.
        store.setRequestParams(null);
        params.setPayload(request.toJson());
        TargetClient.getInstance().sendRequest(params, prefetchOnly ? prefetchCallback : requestCallback);
    }

    /**
     * send impressions/click notifications to target edge.
     */
    public void sendNotifications() {

        if(!isOptedIn()){
            return;
        }

        // Nothing is sent when no display or click events are queued.
        if (ConfigUtil.isNullOrEmpty(getPendingViews())) {
            Log.d(TAG, "No event tokens to send");
            return;
        }

        if (ConfigUtil.isNullOrEmpty(store.getConfigData())) {
            // this is a potential error condition, produce a message to aid in configuration
            Log.w(TAG, "No Target configuration found, offers will be prefetched only when configuration is received via event.");
            return;
        }

        DeliveryParameters params = new DeliveryParameters();
        params.setQueryParams(getRequestParams());
        params.setHost(getEdgeHost());

        DeliveryRequest request = new DeliveryRequest.DeliveryRequestBuilder()
                .audienceManagerData(getAudienceManagerData())
                .environmentId(getEnvironmentId())
                .token(getPropertyToken())
                .tntId(getTntId())
                .thirdPartyId(getThirdPartyId())
                .marketingCloudVisitorId(getMarketingCloudVisitorId())
                .customerIds(getVisitorIds())
                .notifications(getPendingViews())
                .build();

        // The queue is swapped for a new array before sending, so events tracked from here on go
        // into the next batch and are not sent twice; on failure the sent events are not requeued.
        setPendingViews(new JsonArray());
        params.setPayload(request.toJson());
        TargetClient.getInstance().sendRequest(params, notificationCallback);
    }

    /**
     * hides the content view.
     */
    private void hideContent() {
        // The 10 ms delay posts the task to run after the current handler work rather than inline.
        editor.getHandler().postDelayed(hideViewTask, 10);
    }

     /**
      * show the content view.
     * @param changeContext refresh the editor when in delivery mode
     */
    private void showContent(boolean changeContext) {

        editor.getHandler().postDelayed(showViewTask, 10);
        // The session is marked inactive at once, even though the view becomes visible only when
        // the posted task runs.
        editor.setSessionActive(false);

        // The editor is refreshed only in DELIVERY mode and only when the caller asks for it.
        if (TargetMode.getMode() == TargetMode.DELIVERY && changeContext) {
            editor.refresh();
        }
    }

    private void showContentAfterFetch() {
        showContent(true);
    }

    /**
     * Handle the response of the target delivery request.
     * @param response
     * @param notificationTokenAction
     */
    private void handleResponse(TargetResponse response, ContextDataKeys.StaleAction notificationTokenAction) {
        if (response == null) {
            Log.w(TAG, "Target response is null");
            // On a null or failed response the editor is refreshed only when the listener reports
            // APPLY_STALE.
            showContent(notificationTokenAction == ContextDataKeys.StaleAction.APPLY_STALE);
            return;
        }

        if (response.getResponseCode() != 200) {
            Log.w(TAG, "Target request failed, error code: " + response.getResponseCode());
            showContent(notificationTokenAction == ContextDataKeys.StaleAction.APPLY_STALE);
            return;
        }

        storeResponseState(response);

        if (response.getPrefetch() != null) {
            if (!ConfigUtil.isNullOrEmpty(response.getPrefetch().getErrorType())) {
                Log.w(TAG, "Target prefetch error: " + response.getPrefetch().getErrorType());
                // A prefetch error still shows the content with a refresh, so the view does not
                // stay hidden.
                showContentAfterFetch();
                return;
            }
            prefetchViews(response.getPrefetch().getViews());
        }

        showContentAfterFetch();
    }

    /**
     * Stores all valid prefetched views in the PrefetchViewCache and marks the matching
     * mboxes as no longer loading.
     * @param views
     */
    private void prefetchViews(List<PrefetchView> views) {
        if (views == null) {
            return;
        }

        for (PrefetchView view : views) {
            if (!isValidView(view)) {
                Log.d(TAG, "Discarding invalid view");
                continue;
            }

            // The cache is keyed by the lowercased name, as MboxRegistry is and as views are looked
            // up, so "Home" and "home" share one mbox state.
            PrefetchViewCache.putPrefetchView(view.getName().toLowerCase(), view);
            MboxState mbox = MboxRegistry.getOrCreate(view.getName());

            mbox.stopLoading();
        }
    }

    /**
     * Checks if the prefetch view is valid
     * @param view
     * @return true if view has a valid key and name
     */
    private boolean isValidView(PrefetchView view) {
        // Views without a key or name are dropped, so every cached view can be found by name.
        return view != null && !ConfigUtil.isNullOrEmpty(view.getKey()) && !ConfigUtil.isNullOrEmpty(view.getName());
    }

    /**
     * Callback to deal with failures in notification response.
     * @param response
     */
    private void handleNotificationResponse(TargetResponse response) {

        if (response == null) {
            Log.w(TAG, "Target response is null");
            return;
        }

        if (response.getResponseCode() != 200) {
            Log.w(TAG, "Target request failed, error code: " + response.getResponseCode());
            return;
        }

        if (response.getNotificationErrors() != null) {
            Log.w(TAG, "Errors occurred while logging notifications on Target edge");
        }
    }

    /**
     * update the tntId and edge host from target response.
     * @param response
     */
    private void storeResponseState(TargetResponse response) {

        if (response == null) {
            return;
        }

        // A new edge host replaces the cached one only when there is none yet or the cached one is
        // older than 31 minutes (1860 seconds); otherwise the first host received is kept.
        if (response.getEdgeHost() != null &&
                (edgeHost == null || System.currentTimeMillis() / 1000 - edgeHostTime > 31 * 60)) {

            edgeHost = response.getEdgeHost();
            edgeHostTime = System.currentTimeMillis() / 1000;
            store.setTargetEdgeHost(edgeHost);
            store.setTargetEdgeHostTimestamp(edgeHostTime);
        }

        if (response.getId() == null) {
            return;
        }

        // setTntId skips the update when the new id matches the old one by isSameTntId, so only a
        // change in the part before the first '.' is stored.
        if (response.getId().getTntId() != null) {
            setTntId(response.getId().getTntId());
        }
    }

    /**
     * Two values match when they are equal or when their parts before the first '.' are equal.
     */
    private static boolean isSameTntId(String tntId1, String tntId2) {

        if (tntId1 == null && tntId2 == null) {
            return true;
        }

        if (tntId1 == null || tntId2 == null) {
            return false;
        }

        if (tntId1.equals(tntId2)) {
            return true;
        }

        int index = tntId1.indexOf('.');
        tntId1 = index == -1 ? tntId1 : tntId1.substring(0, index);

        index = tntId2.indexOf('.');
        tntId2 = index == -1 ? tntId2 : tntId2.substring(0, index);

        return tntId1.equals(tntId2);
    }

    /**
     * gets the cached edge host, or the default host for the client code
     * @return edge host
     */
    private String getEdgeHost() {

        // The in-memory value is loaded from preferences once, and whenever it is empty.
        if (ConfigUtil.isNullOrEmpty(edgeHost)) {
            edgeHost = store.getTargetEdgeHost();
            edgeHostTime = store.getTargetEdgeHostTimestamp();
        }

        // Expire the cached edge host after 31 minutes.
        if (!ConfigUtil.isNullOrEmpty(edgeHost) && System.currentTimeMillis() / 1000 - edgeHostTime > 31 * 60) {
            edgeHost = null;
            edgeHostTime = 0;
        }

        // With no cached host the default is "<clientCode>.tt.omtrdc.net"; this assumes config
        // data is present.
        return ConfigUtil.isNullOrEmpty(edgeHost) ? String.format("%s.tt.omtrdc.net", store.getConfigData().get("target.clientCode")) : edgeHost;
    }

    /**
     * get the query parameter for delivery request.
     * @return - map of client code and session id
     */
    private Map<String, String> getRequestParams() {

        // Returning null leaves the request without client or session query parameters.
        if (!this.store.hasClientCode()) {
            Log.e(TAG, "Unable include clientCode in Target request params - clientCode not set!");
            return null;
        }

        Map<String, String> result = new HashMap<String, String>();
        result.put(ParameterName.client.name(), store.getConfigData().get("target.clientCode"));
        result.put(ParameterName.sessionId.name(), getSessionId());
        return result;
    }

    /**
     * Gets the session id or generate a session id in case of invalid session id.
     * @return
     */
    private String getSessionId() {
        if (ConfigUtil.isNullOrEmpty(sessionId)) {
            sessionId = store.getTargetSessionId();
            sessionIdTime = store.getTargetSessionIdTimestamp();
        }

        // The session id is renewed once it is older than 31 minutes, and its timestamp is set
        // only on creation, not on use; e.g. an id made at t=0 is replaced by the first request
        // after t=1860 s.
        if (ConfigUtil.isNullOrEmpty(sessionId) || System.currentTimeMillis() / 1000 - sessionIdTime > 31 * 60) {
            sessionId = UUID.randomUUID().toString();
            sessionIdTime = System.currentTimeMillis() / 1000;
            store.setTargetSessionId(sessionId);
            store.setTargetSessionIdTimestamp(sessionIdTime);
        }
        return sessionId;
    }

    /**
     * returns tntId.
     * @return tntId
     */
    private String getTntId() {
        if (ConfigUtil.isNullOrEmpty(tntId)) {
            tntId = store.getTargetTntId();
        }
        return tntId;
    }

    private void setTntId(String tntId) {

        if (isSameTntId(this.tntId, tntId)) {
            return;
        }

        this.tntId = tntId;
        store.setTargetTntId(this.tntId);
    }

    /**
     * return third party id.
     * @return thirdPartyId
     */
    private String getThirdPartyId() {
        return store.getTarget3rdPartyId();
    }

    /**
     * Access is synchronized, but addViewEvent appends to the array directly, so the lock guards
     * only the swap of the reference.
     */
    private synchronized void setPendingViews(JsonArray event) {
        pendingViews = event;
    }

    private synchronized JsonArray getPendingViews() {
        return pendingViews;
    }

    private int getEnvironmentId() {
        return store.getEnvironmentId();
    }

    private String getPropertyToken() {
        return store.getTargetAtProperty();
    }

    /**
     * return location context for request.
     * @return LocationHint and blob
     */
    private JsonObject getAudienceManagerData() {

        JsonObject audienceManagerData = store.getIdentityParams();

        if (ConfigUtil.isNullOrEmpty(audienceManagerData)) {
            return null;
        }

        JsonObject result = new JsonObject();

        // If either the location hint or the blob is missing, an empty object is returned instead
        // of null, so the request still carries an empty block.
        if (!audienceManagerData.has(TargetKeys.IdentityKey.LOCATION_HINE.getValue()) || !audienceManagerData.has(TargetKeys.IdentityKey.BLOB.getValue())) {
            return result;
        }
        result.addProperty(ParameterName.locationHint.name(), audienceManagerData.get(TargetKeys.IdentityKey.LOCATION_HINE.getValue()).getAsString());
        result.addProperty(ParameterName.blob.name(), audienceManagerData.get(TargetKeys.IdentityKey.BLOB.getValue()).getAsString());

        return result;
    }

    /**
     * return visitor ids for request.
     * @return array of visitor ids
     */
    private JsonArray getVisitorIds() {

        JsonObject identityParams = store.getIdentityParams();

        if (ConfigUtil.isNullOrEmpty(identityParams)) {
            return null;
        }

        JsonElement visitorIds = identityParams.get(TargetKeys.IdentityKey.VISITOR_IDS_LIST.getValue());

        if (ConfigUtil.isNullOrEmpty(visitorIds) || !visitorIds.isJsonArray()) {
            return null;
        }

        return JsonPayloads.toCustomerIds(visitorIds.getAsJsonArray());
    }

    private JsonObject getMergedParameters() {

        TargetParameters parameters = buildTargetParameters();
        // Lifecycle context data comes first and the stored global and one-off request parameters
        // are merged over it.
        parameters = TargetParameters.merge(parameters, store.getGlobalRequestParams(), store.getRequestParams());
        JsonObject result = ConfigUtil.toJson(parameters);

        if (result == null) {
            result = new JsonObject();
        }

        return result;
    }

    private TargetParameters buildTargetParameters() {
        return new TargetParameters.Builder(store.getLifeCycleContextData()).build();
    }

    /**
     * finds the view contained in pending views.
     * @param key
     * @param actionType
     * @return json object containing view
     */
    private JsonObject findPendingView(String key, ActionType actionType) {
        for (JsonElement element : getPendingViews()) {
            JsonElement view = element.getAsJsonObject().get("view");
            JsonElement type = element.getAsJsonObject().get(ParameterName.type.name());
            if (view == null) {
                continue;
            }
            JsonElement name = view.getAsJsonObject().get("name");
            if (name == null || ConfigUtil.isNullOrEmpty(name.getAsString())) {
                continue;
            }

            // Assumes every queued event has a "type" member; buildEventBase plus addViewEvent
            // always add one.
            if (name.getAsString().equals(key) && type.getAsString().equals(actionType.name())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * builds json view for request.
     * @param view
     * @return json object containing view
     */
    private JsonObject buildViewJson(PrefetchView view) {
        JsonObject result = new JsonObject();
        result.addProperty("name", view.getName());
        if (view.getId() != null) {
            result.addProperty("id", view.getId());
        }
        if (view.getKey() != null) {
            result.addProperty("key", view.getKey());
        }
        if (view.getState() != null) {
            result.addProperty("state", view.getState());
        }
        return result;
    }

    /**
     * add view content to pending notifications so that it can be sent when sendNotifications() is called
     * @param view
     * @param token
     * @param type
     */
    private void addViewEvent(PrefetchView view, String token, ActionType type) {

        // One event is kept per view name and action type; repeats only append their token, so two
        // displays of the same view produce one event with two tokens.
        JsonObject e = findPendingView(view.getName(), type);

        if (e != null) {
            if (!ConfigUtil.isNullOrEmpty(token)) {
                if (e.get(ParameterName.tokens.name()) == null) {
                    JsonArray tokens = new JsonArray();
                    e.add(ParameterName.tokens.name(), tokens);
                }
                e.get(ParameterName.tokens.name()).getAsJsonArray().add(token);
            }
            return;
        }

        e = buildEventBase();
        e.addProperty(ParameterName.type.name(), type.name());
        e.add(ParameterName.view.name(), buildViewJson(view));

        if (!ConfigUtil.isNullOrEmpty(token)) {
            JsonArray tokens = new JsonArray();
            tokens.add(token);
            e.add(ParameterName.tokens.name(), tokens);
        }

        this.pendingViews.add(e);
    }

    /**
     * logs an impression event
     * @param view
     * @param token
     */
    void trackDisplay(PrefetchView view, String token) {
        addViewEvent(view, token, ActionType.display);
    }

    /**
     * logs a click event
     * @param view
     * @param token
     */
    public void trackClick(PrefetchView view, String token) {
        addViewEvent(view, token, ActionType.click);
    }

    private JsonObject buildEventBase() {

        JsonObject e = new JsonObject();

        // Each event gets a generated id and a timestamp in epoch milliseconds.
        e.addProperty(ParameterName.id.name(), ConfigUtil.generateId());
        e.addProperty(ParameterName.timestamp.name(), System.currentTimeMillis());

        JsonObject parameters = getMergedParameters();
        JsonObject result = JsonPayloads.merge(e, parameters);

        // Make sure global parameters are not duplicated in request.
        store.setRequestParams(null);

        return result;
    }

    /**
     * gets the marketing cloud visitor id
     * @return marketingCloudVisitorId
     */
    private String getMarketingCloudVisitorId() {
        return store.getMarketingCloudVisitorId();
    }

    /**
     * sets the loading : if true, we are waiting for the target to load
     * @param locked flag indicating if ui is locked
     */
    synchronized void setLoading(boolean locked) {
        this.loading = locked;
    }

    /**
     * gets the loading status
     * @return flag indicating if currently waiting for the target
     */
    public synchronized boolean isLoading() {
        return loading;
    }

    /**
     * Content is hidden at once; the timer shows it again after two seconds unless a session or
     * client code appears first.
     */
    void start() {
        hideContent();
        setLoading(false);
        hideTimer.start();
    }

    void onResume() {

        // Without a pending delivery only a prefetch is made and visibility is left unchanged.
        if (!editor.deliveryPending) {
            requestOffers(true);
            return;
        }

        editor.deliveryPending = false;
        hideTimer.cancel();

        // When the hide timer has already given up waiting, only a prefetch is made, because the
        // content is already visible.
        if (isLoading()) {
            requestOffers(true);
            return;
        }

        // A full request, which hides content until a response arrives, is used only when
        // auto-fetch is on and background fetch is off.
        if (!store.isTargetAutoFetch() || store.isTargetFetchBackground()) {
            showContent(false);
            requestOffers(true);
        } else {
            requestOffers(false);
        }
    }

    private boolean isOptedIn(){
        // Assumes the privacy status is non-null; any value other than optedin blocks requests.
        if(store.getGlobalPrivacy().equals(TargetConstants.PrivacyStatus.OPTEDIN.getValue())){
            return true;
        }else{
            Log.e(TAG, "Global Privacy status is not optedIn.");
            return false;
        }
    }
}
