/*
 * Drives the visual editor at runtime. init builds the shared image storage, JSON converter and
 * authoring config, registers the extension and creates the singleton; that instance then follows
 * activity lifecycle events and applies offers to the current view. Mode picks the offer source:
 * authoring uses OfferCache, which the bound authoring service feeds; preview uses MboxCache;
 * delivery uses ViewRegistry. Binding the service starts a five-minute session timer. State
 * callbacks from the service switch the mode, attach or detach the highlighter overlay and
 * re-select views, while offer callbacks cache incoming offers and publish view metadata with a
 * screenshot. Most UI work is posted to a main-looper handler, and getInstance returns null until
 * init has run.
 */
package com.adobe.target.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.adobe.marketing.mobile.ExtensionError;
import com.adobe.marketing.mobile.ExtensionErrorCallback;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.target.mobile.networking.NaradaClientService;
import com.adobe.target.mobile.util.image.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * <B>TargetManager</B> is the central controller of the visual editor. It tracks the current activity and view,
 * applies cached offers according to the current {@link Mode} (authoring, preview or delivery) and exchanges view
 * metadata with the authoring service.
 * </p>
 */
public class TargetManager {
    /**
     * Work posted here runs on the main thread, so view changes started by service callbacks and
     * the timer reach the UI on that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Application application;
    private TargetActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Created only by initInstance, and only after init has set initialized.
     */
    private static TargetManager instance;
    private static boolean initialized = false;
    private Activity currentActivity;
    private PrefetchManager prefetchManager;
    private NaradaClient naradaClient;
    private volatile boolean deliveryPaused;
    private String clientId;
    private static Storage imageLoader;
    private static AuthoringConfig authoringConfig;

    private volatile String currentViewName;
    /**
     * Static so that the refresh and deselect runnables can read it. It is set from the activity's
     * flattened component name and used as the key for TargetViews.getEnabledKeys.
     */
    static volatile String currentActivityName;

    /* when false, startPrefetch only initializes from the stored config */
    boolean prefetchEnabled = true;
    /* true from startPrefetch until the first config event completes the prefetch */
    volatile boolean waitingForConfig;
    private volatile boolean prefetching;
    private static JsonModel jsonModel;

    /**
     * Once the service is bound, this registers a state listener and an offer listener and then
     * connects with clientId, so clientId must be set before the binding completes for the
     * connection to use it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            naradaClient = ((NaradaClientService.LocalBinder) service).getService();
            naradaClient.addStateListener(new NaradaClientService.StateListener() {
                @Override
                public void onState(final NaradaClientService.State state) {
                    // SELECT and SELECTED share one path: cancel the timeout, show the
                    // highlighter, switch to authoring mode if it is not already active, then
                    // select the current view once its name is known.
                    switch (state) {
                        case SELECT:
                        case SELECTED:
                            // cancel the session timeout
                            sessionTimer.cancel();
                            attachHighlighter();
                            //set to authoring mode and update current session
                            if (Mode.getCurrent() != Mode.AUTHORING) {
                                Mode.setCurrent(Mode.AUTHORING);
                                // The session is reset to 0 only on the change into authoring, so
                                // repeated SELECTED events keep the current session.
                                SessionTracker.setCurrentSession(0);
                            }
                            selectWhenReady();
                            break;
                        // Ending the selection unbinds the service, returns to delivery and asks
                        // for every enabled view to be reselected; refreshViews only posts its
                        // work to the handler, and the cache is cleared here in the callback
                        // itself.
                        case DESELECTED:
                            detachOverlay();
                            stopNaradaService();
                            //set to delivery mode
                            Mode.setCurrent(Mode.DELIVERY);
                            refreshViews();
                            //clean up any cached data
                            OfferCache.clear();
                            break;
                        // A disconnect only removes the overlay; the binding, the mode and the
                        // timer stay as they are.
                        case DISCONNECTED:
                            Logger.debug(TargetConstants.TAG, "Disconnected!");
                            detachOverlay();
                            break;
                        default:
                            break;
                    }
                }
            });
            naradaClient.addOfferListener(new NaradaClientService.OfferListener() {
                @Override
                public void notifyOffer(final int sessionID, final JsonModel.JsonArray message) {
                    // The view name is read now, before syncDom posts its work, so the offers are
                    // cached under the view that was current when the message arrived.
                    syncDom(sessionID, message, getCurrentViewName());
                }

                @Override
                public void onOffersCleared() {
                    // With no current view there is nothing to describe, so no metadata is sent
                    // for the cleared offers.
                    if (TargetUtils.isNullOrEmpty(getCurrentViewName())) {
                        return;
                    }
                    sendMetadataImmediately(getCurrentViewName());
                }
            });
            naradaClient.connect(clientId);
        }

        // Dropping the reference lets startNaradaService bind again, because it binds only while
        // naradaClient is null.
        public void onServiceDisconnected(final ComponentName name) {
            naradaClient = null;
        }

        public void onBindingDied(final ComponentName name) {
            naradaClient = null;
        }
    };

    /**
     * Refresh all known views.
     */
    void refreshViews() {
        handler.post(refreshRunnable);
    }

    /**
     * Reselects every enabled view of the current activity with applyOffer true, so in authoring
     * mode each view also sends its metadata again.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            final Set<String> viewNames = TargetViews.getEnabledKeys(currentActivityName);
            for (final String viewName : viewNames) {
                selectView(viewName);
            }
        }
    };

    /* wait for 300000 ms (5 minutes) and then stop the authoring service, if it is still active */
    private CountDownTimer sessionTimer = new CountDownTimer(300000L, 300000L) {
        // Ticks are ignored; the tick interval equals the total time, so only onFinish does
        // anything.
        public void onTick(final long millisUntilFinished) {
        }

        // Runs only if neither a SELECT or SELECTED state nor stopNaradaService cancelled the
        // timer within the five minutes. It does the same fallback to delivery as a deselect, but
        // it leaves OfferCache as it is.
        public void onFinish() {
            /* the authoring session timed out */
            stopNaradaService();
            //set to delivery mode
            Mode.setCurrent(Mode.DELIVERY);
            refreshViews();
        }
    };

    /**
     * Selects the current view once its name is known, retrying every 20 ms until then.
     */
    private void selectWhenReady() {
        // Reposts itself every 20 ms on the main handler for as long as the current view name
        // stays null or empty.
        if (TargetUtils.isNullOrEmpty(getCurrentViewName())) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectWhenReady();
                }
            }, 20L);
            return;
        }
        selectViewAndDeselectOthers(getCurrentViewName());
    }

    /**
     * Reselects the other enabled views with applyOffer false, which restores or applies their
     * content without sending metadata. It then selects the requested view last, because each
     * selectView call overwrites currentViewName and the requested view has to end up as the
     * current one.
     */
    private void selectViewAndDeselectOthers(final String viewName) {
        if (viewName == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Set<String> viewNames = TargetViews.getEnabledKeys(currentActivityName);
                for (final String viewNameFromList : viewNames) {
                    // The comparison ignores case, so a view whose name differs from viewName only
                    // in letter case is skipped here.
                    if (!viewNameFromList.equalsIgnoreCase(viewName)) {
                        selectView(viewNameFromList, false);
                    }
                }
                selectView(viewName);
            }
        });
    }

    /**
     * The constructor is private, so instances come only from initInstance. The lifecycle
     * callbacks are registered at once, so activity events reach this instance from construction
     * on.
     */
    private TargetManager(final Application application) {
        this.application = application;
        prefetchManager = new PrefetchManager(this);
        lifecycleCallbacks = new TargetActivityLifecycleCallbacks(this);
        registerLifecycle();
    }

    private synchronized void setCurrentViewName(final String viewName) {
        this.currentViewName = viewName;
    }

    private synchronized String getCurrentViewName() {
        return this.currentViewName;
    }

    /**
     * Resets delivery paused status to parameter value.
     *
     * @param state <CODE>boolean</CODE> value that will be set as the paused status
     */
    synchronized void setDeliveryPaused(boolean state) {
        deliveryPaused = state;
    }

    /**
     * @return <CODE>boolean</CODE> indicating whether or not delivery is paused.
     */
    synchronized boolean isDeliveryPaused() {
        return deliveryPaused;
    }

    /**
     * @param prefetching <CODE>boolean</CODE> true while a prefetch hides the content
     */
    synchronized void setPrefetching(final boolean prefetching) {
        this.prefetching = prefetching;
    }

    synchronized boolean isPrefetching() {
        return prefetching;
    }

    /**
     * @return <CODE>boolean</CODE> indicating whether a configuration (client code) is stored.
     */
    boolean hasReceivedConfig() {
        // Depends on initAuthoringConfig having run in init, because authoringConfig is static and
        // null before that.
        return authoringConfig.hasClientCode();
    }

    /**
     * The service is started and bound only while no client is held. The session timer starts at
     * bind time, so the five minutes run from here until a SELECT or SELECTED state cancels it.
     */
    void startNaradaService() {
        if (naradaClient == null) {
            final Intent i = new Intent(application, NaradaClientService.class);
            application.startService(i);
            application.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            sessionTimer.start();
        }
    }

    /**
     * naradaClient is cleared before unbinding so that later sendMetadata runs return early.
     * Cancelling the timer keeps a pending timeout from running the delivery fallback a second
     * time.
     */
    void stopNaradaService() {
        if (naradaClient != null) {
            naradaClient = null;
            application.unbindService(serviceConnection);
            sessionTimer.cancel();
        }
    }

    void disconnectNaradaClient() {
        if (naradaClient != null) {
            naradaClient.disconnect();
        }
    }

    void startNaradaSocket() {
        if (naradaClient != null) {
            naradaClient.startSocketConnection();
        }
    }

    /**
     * Throws until init has set initialized; later calls keep the existing instance.
     */
    private static void initInstance(final Application application) {
        if (!initialized) {
            throw new SdkInitException("Please initialize the SDK, by calling AdobeTargetUIEditor.init() in your application class");
        }
        if (instance == null) {
            instance = new TargetManager(application);
        }
    }

    public static TargetManager getInstance() {
        return instance;
    }

    // create the instance when a valid configuration is available
    void initFromConfig() {
        // Calls initInstance only when a client code is stored; initInstance creates nothing if an
        // instance already exists.
        if (authoringConfig.hasClientCode()) {
            initInstance(application);
        }
    }

    // prefetch offers unless an authoring session is active
    void requestPrefetch(final boolean isSubsequentRequest) {
        // Matching the logged warning, no prefetch runs while the mode is authoring; in any other
        // mode isSubsequentRequest is passed through unchanged.
        if (Mode.getCurrent() == Mode.AUTHORING) {
            Logger.warn(TargetConstants.TAG, "Unfinished authoring session detected - delivery disabled");
            return;
        }
        prefetchManager.prefetchOffers(isSubsequentRequest);
    }

    /**
     * Starts the prefetch timer. When prefetch is disabled, only initializes from the stored config.
     */
    void startPrefetch() {
        if (!prefetchEnabled) {
            initFromConfig();
            return;
        }
        waitingForConfig = true;
        prefetchManager.startPrefetchTimer();
    }

    /**
     * @param application a {@link android.app.Application} instance.
     */
    public static void init(final Application application) {
        // The order matters. The storage and converter come first, then the authoring config that
        // later checks read, the extension registration, the launcher check, and the device and
        // app info that metadata uses; only then are initialized and the instance set. A missing
        // launcher activity throws before initialized is set.
        if (application == null) {
            throw new SdkInitException("Please pass application context for enabling the visual editor");
        }
        imageLoader = new Storage(application.getApplicationContext());
        jsonModel = new JsonConverter();
        initAuthoringConfig(application);
        registerVecExtension();
        String launcher = TargetUtils.getLaunchActivityName(application.getApplicationContext());
        if ("".equals(launcher)) {
            throw new SdkInitException("Please define a LAUNCHER activity in your app's AndroidManifest.xml");
        }
        authoringConfig.setBaseActivityName(launcher);
        AppInfoHolder.init(application.getApplicationContext());
        DeviceInfoProvider.initialize(application.getApplicationContext());
        initialized = true;
        // initInstance cannot throw here because initialized was just set. startPrefetch then
        // either starts the prefetch timer or, with prefetch disabled, only runs the config-based
        // init.
        initInstance(application);
        instance.startPrefetch();
    }

    /**
     * Returns early when no config data is stored. Because && binds tighter than ||, a reset
     * happens when it is forced, or when a stored client code or org differs, ignoring case, from
     * the new value. Example: a stored "abc" against a new "ABC" does not reset, while "abc"
     * against "xyz" does. A key that is missing from the stored data never triggers a reset by
     * itself.
     */
    private static void handleConfigChange(final Map<String, String> properties, final boolean forceReset) {
        final Map<String, String> previousProperties = authoringConfig.getConfigData();
        if (previousProperties == null) {
            return;
        }
        if (forceReset || previousProperties.containsKey("target.clientCode") && !previousProperties.get("target.clientCode")
                .equalsIgnoreCase(properties.get("target.clientCode"))
                || previousProperties.containsKey("experienceCloud.org") && !previousProperties.get("experienceCloud.org")
                .equalsIgnoreCase(properties.get("experienceCloud.org"))) {
            // The flag records whether authoring was active before the mode is forced to delivery
            // below; after that line the mode check would see delivery.
            boolean showConfigModifiedAlert = false;
            if (Mode.getCurrent() == Mode.AUTHORING) {
                showConfigModifiedAlert = true;
            }
            // The authoring ids and the selected flag are cleared even when no authoring session
            // was running, so the next session has to select again.
            authoringConfig.setNaradaClientId(null);
            authoringConfig.setNaradaWebclientId(null);
            authoringConfig.setNaradaSelected(false);
            //set to delivery
            Mode.setCurrent(Mode.DELIVERY);
            // A reset puts the tracker on session 1, while the move into authoring sets session 0.
            SessionTracker.setCurrentSession(1);
            // The service is stopped and the views refreshed only if authoring was active and the
            // singleton exists.
            if (instance != null && showConfigModifiedAlert) {
                Logger.warn(TargetConstants.TAG, "Config has changed - stopping active authoring session");
                instance.stopNaradaService();
                instance.refreshViews();
            }
        }
    }


    /**
     * Builds the payload that is published to the authoring service: base ids, element maps for
     * every descendant of the content view, a base64 screenshot, the visible size, density, view
     * name, property, orientation, and device and app info. A null viewName falls back to the
     * activity's class name. currentActivity must be set.
     */
    private JsonModel.JsonObject buildMetadata(final String viewName) {
        String curViewName = viewName;
        if (curViewName == null) {
            curViewName = currentActivity.getClass().getName();
        }
        final View rootView = ViewTreeUtils.getContentView(currentActivity);
        final List<View> descendants = ViewTreeUtils.collectDescendants(rootView);
        final List<Map<String, Object>> elementList = ViewTreeUtils.buildElementMaps(descendants, curViewName);

        final JsonModel.JsonObject params = createBaseParams();
        final List<JsonModel.JsonObject> list = new ArrayList<>();

        for (final Map<String, Object> element : elementList) {
            final JsonModel.JsonObject jsonObject = jsonModel.fromMap(element);
            list.add(jsonObject);
        }

        // The list's toString joins the JsonObjects inside brackets, and the result is parsed
        // again, so this relies on each JsonObject's toString producing JSON text.
        final JsonModel.JsonArray elements = jsonModel.parseArray(list.toString());
        params.put(OfferConstants.PropertyKey.METADATA.getKey(), elements);

        final Bitmap screenshot = ScreenshotCapture.capture(currentActivity);
        final String encodedStr = TargetUtils.bitmapToBase64(screenshot);
        params.put(OfferConstants.PropertyKey.SCREENSHOT.getKey(), encodedStr);

        // measure the visible bounds of the activity's content view
        final Rect bounds = new Rect();
        final View rootContentView = ViewTreeUtils.getContentView(currentActivity);
        // getGlobalVisibleRect fills bounds with only the on-screen part of the view, so a partly
        // hidden content view reports a smaller height and width.
        rootContentView.getGlobalVisibleRect(bounds);
        params.put(OfferConstants.PropertyKey.HEIGHT.getKey(), bounds.height());
        params.put(OfferConstants.PropertyKey.WIDTH.getKey(), bounds.width());
        params.put(OfferConstants.PropertyKey.DEVICE_DENSITY.getKey(), DeviceInfoProvider.getDensity());
        params.put(OfferConstants.PropertyKey.VIEW.getKey(), curViewName);
        params.put(OfferConstants.PropertyKey.PROPERTY.getKey(), authoringConfig.getTargetAtProperty());
        params.put(OfferConstants.PropertyKey.SCREEN_ORIENTATION.getKey(), TargetUtils.getOrientation(application));

        final DeviceInfo deviceInfo = DeviceInfoProvider.getDeviceInfo();
        final AppInfo appInfo = AppInfoHolder.getInfo();

        params.put("deviceInfo", jsonModel.parseObject(deviceInfo.toString()));
        params.put("appInfo", jsonModel.parseObject(appInfo.toString()));

        // When the last destroyed activity matches the current one, the payload asks for the
        // offers to be resent, and the marker is cleared so the flag goes out once.
        if (authoringConfig.getLastActivityDestroyed().equals(currentActivity.getLocalClassName())) {
            params.put(OfferConstants.PropertyKey.RESEND_OFFERS.getKey(), true);
            authoringConfig.setLastActivityDestroyed(null);
        }
        return params;
    }

    /**
     * Runs on the main handler. It parses each array entry into OfferData and sets the tracked
     * session to sessionID + 1. It continues only if that call returns true or the list is not
     * empty, and then caches the offers under viewName. When caching reports true, the view is
     * marked as having new offers, which makes selectView restore the original content and apply
     * the offers again. A true result from the session call reselects all views; otherwise only
     * this one is selected. A TargetException is logged together with the raw message.
     */
    private void syncDom(final int sessionID, final JsonModel.JsonArray message, final String viewName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(TargetConstants.TAG, "Start updating DOM for " + viewName);
                    final List<OfferData> offers = new ArrayList<>();

                    for (int i = 0; i < message.length(); i++) {
                        final JsonModel.JsonObject jsonObj = message.getObject(i);
                        OfferData offerData = OfferData.parse(jsonObj);
                        offers.add(offerData);
                    }


                    boolean containsNewSession = SessionTracker.setCurrentSession(sessionID + 1);
                    if (containsNewSession || !TargetUtils.isListEmpty(offers)) {
                        if (OfferCache.cacheOffers(OfferData.toOffers(offers), viewName)) {
                            TargetViews.getOrCreate(viewName).markNewOffers();
                        }

                        if (containsNewSession) {
                            selectViewAndDeselectOthers(viewName);
                        } else {
                            selectView(viewName);
                        }
                    }
                } catch (final TargetException e) {
                    Logger.error(TargetConstants.TAG, "Invalid sync message JSON: " + message);
                }
            }
        });
    }

    /**
     * This method and applyOffers differ only in which OfferApplier method runs. Both send
     * metadata 100 ms after the applier reports it has finished, and only when applyOffer is true.
     */
    private void applyOffersAfterSaving(final String viewName, final boolean applyOffer) {
        final List<Offer> offers = OfferCache.getCurrentOffers(viewName);
        OfferApplier applier = new OfferApplier(offers, currentActivity, imageLoader);
        applier.applyAfterSaving(new OfferApplier.Callback() {
            @Override
            public void onFinished(final int appliedCount) {
                if (applyOffer) {
                    sendMetadataDelayed(viewName);
                }
            }
        });
    }

    private void applyOffers(final String viewName, final boolean applyOffer) {
        final List<Offer> offers = OfferCache.getCurrentOffers(viewName);
        final OfferApplier applier = new OfferApplier(offers, currentActivity, imageLoader);
        applier.apply(new OfferApplier.Callback() {
            @Override
            public void onFinished(int appliedCount) {
                if (applyOffer) {
                    sendMetadataDelayed(viewName);
                }
            }
        });
    }

    /**
     * Delivery path for a view that needs no fresh application: it takes the mbox from
     * ViewRegistry and applies it with the plain apply method.
     */
    private void deliverView(final String viewName) {
        if (TargetUtils.isNullOrEmpty(viewName)) {
            return;
        }
        final Mbox mbox = ViewRegistry.getView(viewName);
        this.showView(viewName, mbox, false);
    }

    /**
     * One second after scheduling, this sends the prefetch manager's notifications if any action
     * callback for the mbox has raised the counter; with zero displays nothing is sent. A display
     * recorded after that second is not seen by this check.
     */
    private void scheduleDisplayCheck(final AtomicInteger displayCount) {
        if (displayCount == null) {
            return;
        }

        // registering a display check handler for all actions on all mboxes
        // to make sure we recorded at least one display event
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // notify the prefetch manager once at least one display was recorded
                if (displayCount.get() != 0) {
                    getPrefetchManager().sendNotifications();
                }
            }
        }, 1000L);
    }

    /**
     * Applies each option of type ACTIONS that has non-empty content, each through its own
     * OfferApplier, with all of them sharing one display counter; null options, other types and
     * empty content are skipped. The analytics are dispatched right after the loop, without
     * waiting for the appliers to finish.
     */
    private void processActions(final Mbox mbox, final boolean applyAfterSave) {
        if (mbox == null || TargetUtils.isListEmpty(mbox.getOptions())) {
            return;
        }
        // registering a display check handler for all actions on all mboxes
        // to make sure we recorded at least one display event
        final AtomicInteger displayCount = new AtomicInteger(0);
        scheduleDisplayCheck(displayCount);
        // iterating looking for actions
        for (final ActionResponse action : mbox.getOptions()) {
            if (action == null || action.getType() != OfferConstants.ContentType.ACTIONS || TargetUtils.isListEmpty(action.getContent())) {
                continue;
            }
            final OfferApplier applier = new OfferApplier(action.getContent(), currentActivity, imageLoader);
            if (applyAfterSave) {
                applier.applyAfterSaving(new OfferApplier.Callback() {
                    @Override
                    public void onFinished(int appliedCount) {
                        recordActionDisplay(displayCount, mbox, action);
                    }
                });
            } else {
                applier.apply(new OfferApplier.Callback() {
                    @Override
                    public void onFinished(int appliedCount) {
                        recordActionDisplay(displayCount, mbox, action);
                    }
                });
            }
        }
        // dispatch analytics payloads for this mbox, if any
        dispatchAnalytics(mbox.getAnalytics());
    }

    /**
     * The counter is raised before recordDisplay, so the one-second check counts the display even
     * when recordDisplay throws; a TargetException is only logged.
     */
    private void recordActionDisplay(final AtomicInteger displayCount, final Mbox mbox, final ActionResponse action) {
        if (mbox == null || action == null) {
            return;
        }
        displayCount.incrementAndGet();
        try {
            getPrefetchManager().recordDisplay(mbox, action.getEventToken());
        } catch (final TargetException e) {
            Logger.debug(TargetConstants.TAG, "Error while adding view display notification" + e);
        }
    }

    /**
     * Preview path: it reads the mbox from MboxCache and always applies through applyAfterSaving.
     */
    private void previewView(final String viewName) {
        if (TargetUtils.isNullOrEmpty(viewName)) {
            return;
        }
        final Mbox mbox = MboxCache.getMbox(viewName);
        showView(viewName, mbox, true);
    }

    /**
     * Only the payload entry of the analytics map is used. Each of its keys gets the && prefix
     * before dispatch, so a key a.b with the value 1 becomes &&a.b with the value 1. The method
     * returns early for an empty map, a missing payload key or an empty payload.
     */
    private void dispatchAnalytics(final Map<String, Map<String, String>> analytics) {

        if (TargetUtils.isMapEmpty(analytics) || !analytics.containsKey(EventTypes.Scheme.PAYLOAD.getKey())) {
            return;
        }

        final Map<String, String> payload = analytics.get(EventTypes.Scheme.PAYLOAD.getKey());

        if (TargetUtils.isMapEmpty(payload)) {
            return;
        }

        final Map<String, String> scData = new HashMap<>();

        for (final Map.Entry<String, String> entry : payload.entrySet()) {
            scData.put("&&" + entry.getKey(), entry.getValue());
        }

        TargetVECExtension.dispatchAnalyticsEvent(scData);
    }

    /**
     * Delivery path for a view that needs a fresh application: it uses the same ViewRegistry
     * lookup as deliverView but applies through applyAfterSaving.
     */
    private void deliverViewAfterSave(final String viewName) {
        if (TargetUtils.isNullOrEmpty(viewName)) {
            return;
        }
        final Mbox mbox = ViewRegistry.getView(viewName);
        showView(viewName, mbox, true);
    }

    /**
     * Caches the mbox's existing click listeners once per mbox name, then sets a
     * ClickTrackingListener on the view of each click metric. trackedViews is shared across the
     * loop, so two metrics on the same view leave one listener that holds both event tokens.
     */
    private void applyClickListeners(final Mbox mbox) {
        final Set<View> trackedViews = new HashSet<>();

        if (!ClickListenerCache.hasListeners(mbox.getName())) {
            ClickListenerCache.cacheClickListeners(mbox, currentActivity);
        }

        final List<EventRecord> metrics = mbox.getMetrics();

        if (metrics == null) {
            return;
        }

        for (final EventRecord metric : metrics) {

            if (metric == null || !metric.isClick()) {
                continue;
            }

            final View trackedView = ViewSelectors.findViewBySelector(metric.getSelector(), currentActivity);

            // A selector that matches no view in the current activity leaves that metric without
            // click tracking.
            if (trackedView == null) {
                continue;
            }

            trackedView.setOnClickListener(createClickListener(trackedViews, metric, mbox));
        }
    }

    /**
     * The first metric for a view creates a listener that wraps the cached original listener for
     * that selector. Later metrics for the same view reuse the listener already set on the view
     * and add their own token to it. Returns null when the selector matches no view.
     */
    private ClickTrackingListener createClickListener(final Set<View> trackedViews, final EventRecord metric, final Mbox mbox) {
        final Set<String> eventTokens = new HashSet<>();
        ClickTrackingListener listener = null;
        final View trackedView = ViewSelectors.findViewBySelector(metric.getSelector(), currentActivity);

        if (trackedView == null) {
            return null;
        }

        if (trackedViews.add(trackedView)) {
            eventTokens.add(metric.getEventToken());
            listener = new ClickTrackingListener(ClickListenerCache.getListener(mbox.getName(), metric.getSelector()),
                    getPrefetchManager(), mbox, eventTokens);
        } else {
            // The cast relies on an earlier metric in the same loop having set a
            // ClickTrackingListener on this view, which follows from trackedViews.add having
            // returned false.
            listener = (ClickTrackingListener) ViewTreeUtils.getOnClickListener(trackedView);
            listener.addEventToken(metric.getEventToken());
        }
        return listener;
    }

    /**
     * Starts from an empty JSON object and adds the device and app ids; tenantId is added only
     * when a client code is stored.
     */
    private JsonModel.JsonObject createBaseParams() {
        final JsonModel.JsonObject params = jsonModel.parseObject("{}");
        params.put("deviceId", DeviceInfoProvider.getAndroidId());
        params.put("appId", AppInfoHolder.getPackageName());
        if (authoringConfig.hasClientCode()) {
            final String clientCode = authoringConfig.getConfigData().get("target.clientCode");
            params.put("tenantId", clientCode);
        }
        return params;
    }

    /**
     * Removes previously registered activity lifecycle callbacks.
     */
    private void unregisterLifecycle() {
        try {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        } catch (Exception e) {
            Logger.error(TargetConstants.TAG, "Error removing activity callback listener: " + e.getMessage());
        }
    }

    /**
     * Registers activity lifecycle callbacks for the current application.
     */
    private void registerLifecycle() {
        // Unregistering first means the callbacks are registered only once. If the removal fails,
        // the error is logged and registration still goes ahead.
        unregisterLifecycle();
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Also updates the static activity name that refresh and deselect use to look up enabled
     * views; the activity must be non-null, because its component name is read at once.
     */
    void setCurrentActivity(final Activity currentActivity) {
        this.currentActivity = currentActivity;
        currentActivityName = currentActivity.getComponentName().flattenToShortString();
    }

    void selectView(final String viewName) {
        selectView(viewName, true);
    }

    /**
     * Records viewName as the current view, then decides whether the view needs a fresh
     * application: a changed session or mode, new offers, or a view not yet in use. A view that
     * needs one first gets its original content and click listeners restored. The mode then picks
     * the source: authoring applies OfferCache, preview applies MboxCache only for such a view,
     * and delivery applies ViewRegistry. At the end the change flags are cleared and the view is
     * marked as in use and enabled, so the next call on an unchanged view takes the other branch.
     */
    private void selectView(final String viewName, final boolean applyOffer) {
        setCurrentViewName(viewName);
        final TargetView targetView = TargetViews.getOrCreate(viewName);
        final boolean newView = targetView.hasSessionChanged() || targetView.hasModeChanged() || targetView.hasNewOffers() || !targetView.isInUse();
        // restore original content and click listeners
        if (newView) {
            restoreOriginal(viewName);
            ClickListenerCache.restoreClickListeners(viewName, currentActivity);
            ClickListenerCache.clear(viewName);
        }
        final Mode mode = Mode.getCurrent();
        switch (mode) {
            case AUTHORING:
                if (newView) {
                    applyOffersAfterSaving(viewName, applyOffer);
                } else {
                    applyOffers(viewName, applyOffer);
                }
                break;
            case PREVIEW:
                if (newView) {
                    previewView(viewName);
                }
                break;
            case DELIVERY:
                if (newView) {
                    deliverViewAfterSave(viewName);
                } else {
                    deliverView(viewName);
                }
                break;
        }
        // update our TargetView with the new DOM state
        targetView.resetSession();
        targetView.clearNewOffers();
        targetView.resetMode();
        targetView.markInUse();
        targetView.resolveName();
        targetView.setEnabled(true);
    }

    /**
     * Applies the saved original content with a normal apply and drops it once the applier
     * finishes, so a later restore has nothing to apply until new original content is saved.
     */
    private void restoreOriginal(final String viewName) {
        final List<Offer> offers = OriginalContentCache.getSavedOffers(viewName);
        final OfferApplier applier = new OfferApplier(offers, currentActivity, imageLoader);
        applier.apply(new OfferApplier.Callback() {
            @Override
            public void onFinished(final int appliedCount) {
                OriginalContentCache.clearSavedOffers(viewName);
            }
        });
    }

    private void sendMetadataImmediately(final String viewName) {
        sendMetadata(0, viewName);
    }

    private void sendMetadataDelayed(final String viewName) {
        sendMetadata(100, viewName);
    }

    /**
     * Posted with the given delay. When it runs, it returns early unless the authoring selection
     * flag is set and both an activity and a service client are present, so a client dropped
     * during the delay means nothing is sent. A TargetException from building or publishing is
     * only logged.
     */
    private void sendMetadata(final long delay, final String viewName) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!authoringConfig.getNaradaSelected() || currentActivity == null || naradaClient == null) {
                    Logger.debug(TargetConstants.TAG, "Authoring offline, not sharing the screen.");
                    return;
                }
                try {
                    JsonModel.JsonObject metadata = buildMetadata(viewName);
                    naradaClient.publishMetadata(metadata);
                } catch (final TargetException e) {
                    Logger.debug(TargetConstants.TAG, "Unable to send metadata" + e);
                }
            }
        }, delay);
    }

    /**
     * Waits 20 ms and reads currentActivity when it runs, so the overlay goes on whichever
     * activity is current at that moment.
     */
    void attachHighlighter() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HighlighterOverlay.getInstance(application).attach(currentActivity);
            }
        }, 20L);
    }

    /**
     * Unlike attachHighlighter, this reads currentActivity at call time, so the detach targets the
     * activity that was current when it was requested.
     */
    private void detachOverlay() {
        detachOverlay(currentActivity);
    }

    void detachOverlay(final Activity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                HighlighterOverlay.getInstance(application).detach(activity);
            }
        });
    }

    Handler getHandler() {
        return handler;
    }

    PrefetchManager getPrefetchManager() {
        return prefetchManager;
    }

    String getClientId() {
        return clientId;
    }

    void setClientId(final String id) {
        this.clientId = id;
    }

    /**
     * Register the {@link TargetVECExtension} with {@link MobileCore}.
     */
    private static void registerVecExtension() {
        final ExtensionErrorCallback<ExtensionError> errorCallback = new ExtensionErrorCallback<ExtensionError>() {
            @Override
            public void error(ExtensionError extensionError) {
                Logger.error(TargetConstants.TAG, String
                        .format(Locale.US, "An error occurred while registering the TargetVECExtension %d %s",
                                extensionError.getErrorCode(), extensionError.getErrorName()));
            }
        };
        // A false result is logged apart from the errors reported through the callback; init goes
        // on in both cases.
        final boolean result = MobileCore.registerExtension(TargetVECExtension.class, errorCallback);

        if (!result) {
            Logger.error(TargetConstants.TAG, "Failed to register the TargetVECExtension.");
        }
    }

    private static void initAuthoringConfig(Application application) {
        AuthoringConfig.initialize(application);
        authoringConfig = AuthoringConfig.getInstance();
    }

    /**
     * Resets the authoring state if the config changed and passes the change on to the prefetch manager.
     *
     * @param forcePrefetch When <code>true</code> the authoring state is reset even if client code and organization
     *                      are unchanged.
     */
    void onConfigModified(boolean forcePrefetch) {
        // The same flag forces the authoring reset and is passed to the prefetch manager.
        Logger.debug(TargetConstants.TAG, "Config modified");
        // check for config change
        handleConfigChange(authoringConfig.getConfigData(), forcePrefetch);
        prefetchManager.onPrefetchComplete(forcePrefetch);
    }

    /**
     * Delivers appropriate offers to view represented by given mbox
     *
     * @param viewName     Name of the view to display
     * @param mbox         Mbox containing cached offers for view
     * @param applyAfterSave <code>true</code> to apply the actions with {@link OfferApplier#applyAfterSaving},
     *                     <code>false</code> to apply them with {@link OfferApplier#apply}
     */
    private void showView(final String viewName, final Mbox mbox, final boolean applyAfterSave) {
        // A missing view name or mbox is only logged. Otherwise the actions and analytics are
        // handled first, and then click tracking is set up for the mbox's click metrics.
        if (TargetUtils.isNullOrEmpty(viewName) || mbox == null) {
            Logger.debug(TargetConstants.TAG, "No cached content for view: " + viewName);
            return;
        }
        processActions(mbox, applyAfterSave);
        // apply click tracking
        applyClickListeners(mbox);
    }
}
