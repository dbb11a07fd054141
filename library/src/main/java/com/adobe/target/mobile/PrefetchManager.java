/*
 * Runs the prefetch cycle for offers and collects display and click notifications. A first request
 * hides the current activity's content view, and each request is dispatched as a prefetch event
 * only when privacy is opted in, a configuration is present and a client code exists. Each
 * response stores the parsed views in MboxCache for preview or in ViewRegistry otherwise, then
 * shows the content again and may refresh the views. A 2000 ms timer started by startPrefetchTimer
 * shows the views if no configuration arrives in time, and onPrefetchComplete cancels it and picks
 * the next prefetch. Notifications build up in a shared JSON array, one entry per view name and
 * type, until sendNotifications dispatches them and starts a new empty array.
 */
package com.adobe.target.mobile;

import android.os.CountDownTimer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class PrefetchManager {
    /**
     * Owner that supplies the handler, the current activity, the prefetching flag and the
     * waitingForConfig flag read throughout this class.
     */
    private TargetManager host;
    /**
     * Pending notifications, replaced as a whole after each send; reads and swaps go through the
     * synchronized accessors.
     */
    private volatile JsonModel.JsonArray notifications;
    private JsonModel jsonFactory;
    private AuthoringConfig configManager;
    /**
     * Set when the timer expires and checked and cleared in onPrefetchComplete, so a late
     * configuration does not hide views that were already shown.
     */
    private volatile boolean prefetchTimedOut;

    /**
     * Total time and interval are both 2000 ms, so only onFinish matters; it acts only if the host
     * is still waiting and has no config, and it shows the views without refreshing them.
     */
    private CountDownTimer timeoutTimer = new CountDownTimer(2000, 2000) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            if (!host.hasReceivedConfig() && host.waitingForConfig) {
                Logger.error(TargetConstants.TAG, "Prefetch - timed out waiting for SDK config event");
                setTimedOut(true);
                showViewsAndFinish(false);
            }
        }
    };

    private final Runnable hideViewsTask = new Runnable() {
        public void run() {
            // The content view is looked up when the task runs, not when it is posted, so it
            // applies to whichever activity is current after the delay.
            final View contentView = ViewTreeUtils.getContentView(host.getCurrentActivity());
            if (contentView != null) {
                contentView.setVisibility(View.INVISIBLE);
            }
        }
    };

    private final Runnable showViewsTask = new Runnable() {
        public void run() {
            final View contentView = ViewTreeUtils.getContentView(host.getCurrentActivity());
            if (contentView != null) {
                contentView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Starting with an empty array means getNotifications never returns null before the first
     * send.
     */
    PrefetchManager(final TargetManager manager) {
        host = manager;
        jsonFactory = new JsonConverter();
        setNotifications(jsonFactory.createJSONArray("[]"));
        configManager = AuthoringConfig.getInstance();
    }

    /**
     * A subsequent request skips the prefetching flag and the hide step, so views that are already
     * visible stay visible. For example, prefetchOffers(false) with consent, config and a client
     * code sets prefetching, posts the hide, dispatches the event and leaves the views hidden
     * until handlePrefetchResponse runs.
     */
    void prefetchOffers(final boolean isSubsequentRequest) {
        if (!isPrivacyOptedIn()) {
            showViewsAndFinish(false);
            return;
        }

        if (!isSubsequentRequest) {
            host.setPrefetching(true);

            // schedule a task to hide the content view
            hideViewsDelayed();
        }

        // The hide is already posted at this point, so the views must be shown again here or they
        // would stay hidden.
        if (host.waitingForConfig) {
            Logger.warning(TargetConstants.TAG,
                    "Target prefetch error: offers can only be prefetched after a Target configuration event is received");
            showViewsAndFinish(false);
            return;
        }

        if (configManager.hasClientCode()) {
            TargetVECExtension.dispatchPrefetchRequestEvent(isSubsequentRequest);
            // Request params are cleared after dispatch so they apply to this one request only.
            configManager.setRequestParams(null);
        } else {
            // if we are unable to take any action, immediately display the views
            showViewsAndFinish(false);
        }
    }

    /**
     * For a cache-only response, an error only logs and the views are not shown or finished
     * here. Otherwise an error still reveals the views, with display notifications allowed.
     */
    void handlePrefetchResponse(final String error, final String responseJson,
                                        final boolean cacheOnly,
                                        final boolean isPreview) {
        if (cacheOnly) {
            if (!TargetUtils.isNullOrEmpty(error)) {
                Logger.error(TargetConstants.TAG, "Target prefetch error: " + error);
                return;
            }

            // A null list from parsing is tolerated by processViews, which then does nothing.
            final List<Mbox> views = TargetParameterMapper.parseMboxList(responseJson, jsonFactory);
            processViews(views, isPreview);
        } else {
            if (!TargetUtils.isNullOrEmpty(error)) {
                Logger.error(TargetConstants.TAG, "Target prefetch error: " + error);
                showViewsAndFinish(true);
            } else {
                final List<Mbox> views = TargetParameterMapper.parseMboxList(responseJson, jsonFactory);
                // Views are stored before finishing, so the refresh done by finishPrefetch sees
                // the new content.
                processViews(views, isPreview);
                finishPrefetch();
            }
        }
    }

    /**
     * With no configuration the pending notifications are kept for a later call. Otherwise the
     * array is replaced by an empty one after the send attempt, whether or not anything was
     * dispatched.
     */
    void sendNotifications() {
        if (!isPrivacyOptedIn()) {
            return;
        }

        if (TargetUtils.isMapEmpty(configManager.getConfigData())) {
            Logger.error(TargetConstants.TAG, "No Target configuration found, notifications will be sent only when " +
                    "configuration is received via event.");
        } else {
            sendDeliveryNotifications();
            setNotifications(jsonFactory.createJSONArray("[]"));
        }
    }

    /**
     * Each notification goes to a Map through a JSON string round trip, and null or empty maps are
     * dropped. An exception on any entry abandons the whole batch, so nothing is dispatched.
     */
    private void sendDeliveryNotifications() {
        if (TargetUtils.isEmptyArray(getNotifications())) {
            Logger.debug(TargetConstants.TAG, "No notifications to send");
            return;
        }

        final List<Object> notificationsList = new ArrayList<>();
        final JsonModel.JsonArray notificationsJsonArray = getNotifications();

        try {
            for (int i = 0; i < notificationsJsonArray.length(); i++) {
                final String notificationJson = notificationsJsonArray.getJSONObject(i).toString();
                final Map<String, Object> responseMap =
                        TargetParameterMapper.jsonStringToMap(notificationJson, jsonFactory);
                if (responseMap != null && responseMap.size() > 0) {
                    notificationsList.add(responseMap);
                }
            }
        } catch (Exception e) {
            Logger.debug(TargetConstants.TAG, "Notification serialization failed: " + e.getMessage());
            return;
        }

        if (configManager.hasClientCode()) {
            TargetVECExtension.dispatchDeliveryNotificationEvent(notificationsList);
        }
    }

    private void hideViewsDelayed() {
        // Hide and show use the same 10 ms delay on the same handler, so a show posted after a
        // hide runs after it.
        host.getHandler().postDelayed(hideViewsTask, 10);
    }

    private void finishPrefetch() {
        showViewsAndFinish(true);
    }

    /**
     * The views are refreshed, sending their display notifications, outside AUTHORING mode and only
     * when the caller passes true.
     */
    private void showViewsAndFinish(final boolean sendDisplayNotifications) {
        host.getHandler().postDelayed(showViewsTask, 10);

        // The prefetching flag is cleared at once, before the posted show task has made the views
        // visible.
        host.setPrefetching(false);

        // refreshing reapplies the views of Delivery and Preview mode
        if (Mode.getCurrent() != Mode.AUTHORING && sendDisplayNotifications) {
            host.refreshViews();
        }
    }

    /**
     * Views missing a key or a name are skipped, and a later view with the same name overwrites
     * the earlier entry. Each stored name also has its TargetViews entry cleared of its in-use
     * state.
     */
    private void processViews(final List<Mbox> views, final boolean isPreview) {
        if (views == null) {
            return;
        }

        for (final Mbox view : views) {
            if (!isValidView(view)) {
                Logger.debug(TargetConstants.TAG, "Discarding invalid view");
                continue;
            }

            // Preview responses go to MboxCache; the others populate ViewRegistry. In
            // both cases the named view is refreshed.
            if (isPreview) {
                MboxCache.putMbox(view.getName(), view);
            } else {
                ViewRegistry.putView(view.getName(), view);
            }

            TargetViews.getOrCreate(view.getName()).clearInUse();
        }
    }

    private boolean isValidView(final Mbox view) {
        return view != null && !TargetUtils.isNullOrEmpty(view.getKey()) &&
                !TargetUtils.isNullOrEmpty(view.getName());
    }

    private synchronized void setNotifications(final JsonModel.JsonArray notifications) {
        this.notifications = notifications;
    }

    private synchronized JsonModel.JsonArray getNotifications() {
        return notifications;
    }

    /**
     * Falls back to an empty object so the caller always gets a JSON object to merge.
     */
    private JsonModel.JsonObject buildRequestParams() {
        TargetParameters params =
                TargetParameterMapper.buildGlobalParameters(configManager, true);
        JsonModel.JsonObject json = TargetParameterMapper.parametersToJson(params, jsonFactory);
        if (json == null) {
            json = jsonFactory.createJSONObject("{}");
        }

        return json;
    }

    /**
     * Scans in order and returns the first notification whose view.name equals viewName and whose
     * type equals the given type; entries with no view or no name are skipped. Returns null if
     * none match.
     */
    private JsonModel.JsonObject findMatchingNotification(final String viewName,
                                                                    final EventTypes.NotificationType type) {
        JsonModel.JsonArray notifications = getNotifications();

        for (int i = 0; i < notifications.length(); i++) {
            final JsonModel.JsonObject notification = notifications.getJSONObject(i);
            final JsonModel.JsonObject viewJson =
                    notification.getJSONObject("view");
            final String typeStr = notification.optString(EventTypes.Scheme.TYPE.getValue(), null);

            if (viewJson == null) {
                continue;
            }

            final String name = viewJson.optString("name", null);

            if (TargetUtils.isNullOrEmpty(name) || !name.equals(viewName)) {
                continue;
            }

            if (typeStr.equals(type.getValue())) {
                return notification;
            }
        }

        return null;
    }

    /**
     * The name is always written; id, key and state are written only when they are non-null.
     */
    private JsonModel.JsonObject buildViewJson(final Mbox view) {
        final JsonModel.JsonObject json = jsonFactory.createJSONObject("{}");

        json.put("name", view.getName());

        if (view.getId() != null) {
            json.put("id", view.getId());
        }

        if (view.getKey() != null) {
            json.put("key", view.getKey());
        }

        if (view.getState() != null) {
            json.put("state", view.getState());
        }

        return json;
    }

    /**
     * Keeps at most one notification per view name and type, adding tokens to it. For example,
     * recordDisplay for view "home" with "t1" and then "t2" gives one DISPLAY entry with tokens
     * ["t1","t2"], while recordClick for "home" with a null token adds a separate CLICK entry with
     * no tokens.
     */
    private void recordNotification(final Mbox mbox,
                                           final String token,
                                           final EventTypes.NotificationType type) {
        final JsonModel.JsonObject notification =
                findMatchingNotification(mbox.getName(), type);

        JsonModel.JsonArray tokens;

        if (notification != null) { // notification already exists, add token to existing notification
            if (!TargetUtils.isNullOrEmpty(token)) {
                // The tokens array is created lazily for an entry that was first recorded without
                // a token.
                if (notification.opt(EventTypes.Scheme.TOKENS.getValue()) == null) {
                    tokens = jsonFactory.createJSONArray("[]");
                    notification.put(EventTypes.Scheme.TOKENS.getValue(), tokens);
                }

                tokens = notification.getJSONArray(EventTypes.Scheme.TOKENS.getValue());
                tokens.put(token);
            }
        } else { // notification does not exist, create it and add to array
            final JsonModel.JsonObject newNotification = createNotification();

            newNotification.put(EventTypes.Scheme.TYPE.getValue(), type.getValue());
            newNotification.put(EventTypes.Scheme.VIEW.getValue(), buildViewJson(mbox));

            if (!TargetUtils.isNullOrEmpty(token)) {
                tokens = jsonFactory.createJSONArray("[]");
                tokens.put(token);
                newNotification.put(EventTypes.Scheme.TOKENS.getValue(), tokens);
            }

            // Appends straight to the current array, so a notification recorded after a send goes
            // into the new empty array.
            notifications.put(newNotification);
        }
    }

    void recordDisplay(final Mbox mbox, final String token) {
        recordNotification(mbox, token, EventTypes.NotificationType.DISPLAY);
    }

    void recordClick(final Mbox mbox, final String token) {
        recordNotification(mbox, token, EventTypes.NotificationType.CLICK);
    }

    private JsonModel.JsonObject createNotification() {
        JsonModel.JsonObject notification = jsonFactory.createJSONObject("{}");
        // Each notification gets its own id and a creation timestamp in milliseconds, then the
        // global request parameters are merged in.
        notification.put(EventTypes.Scheme.ID.getValue(), TargetUtils.generateUniqueId());
        notification.put(EventTypes.Scheme.TIMESTAMP.getValue(), System.currentTimeMillis());
        JsonModel.JsonObject params = buildRequestParams();
        notification = TargetParameterMapper.mergeParametersJson(notification, params, jsonFactory);
        // Clearing the request params attaches them to only this one notification.
        configManager.setRequestParams(null);
        return notification;
    }

    private synchronized void setTimedOut(final boolean timedOut) {
        prefetchTimedOut = timedOut;
    }

    private synchronized boolean isTimedOut() {
        return prefetchTimedOut;
    }

    /**
     * Views are hidden and the timeout flag is reset before the timer starts, so an expiry always
     * has a fresh state to mark.
     */
    void startPrefetchTimer() {
        hideViewsDelayed();
        setTimedOut(false);
        timeoutTimer.start();
    }

    /**
     * When the host is not waiting for config, only forcePrefetch triggers a subsequent prefetch.
     * Otherwise waitingForConfig is cleared first, which prefetchOffers needs to get past its own
     * wait check, and the timer is cancelled.
     */
    void onPrefetchComplete(final boolean forcePrefetch) {
        if (!host.waitingForConfig) {
            if (forcePrefetch) {
                prefetchOffers(true);
            }

            return;
        }

        host.waitingForConfig = false;
        timeoutTimer.cancel();

        // After a timeout the views are already visible, so the retry is a subsequent request that
        // does not hide them again.
        if (isTimedOut()) {
            setTimedOut(false);
            prefetchOffers(true);
            return;
        }

        // With no client code or with cached offers, the views are shown now and the fetch runs in
        // the background. Otherwise a first request hides the views until the response arrives.
        if (!configManager.hasClientCode() || configManager.hasCachedOffers()) {
            // show the views again and prefetch as a subsequent request
            showViewsAndFinish(false);

            prefetchOffers(true);
        } else {
            prefetchOffers(false);
        }
    }

    private boolean isPrivacyOptedIn() {
        // Only the exact string of OPTEDIN passes; optedout, optunknown and any other value count
        // as not opted in.
        if (configManager.getGlobalPrivacy().equals(TargetConstants.PrivacyStatus.OPTEDIN.getValue())) {
            return true;
        }

        Logger.warning(TargetConstants.TAG, "Global Privacy status is not optedIn.");
        return false;
    }
}
