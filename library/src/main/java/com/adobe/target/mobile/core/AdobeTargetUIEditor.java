/*
 * Coordinates two modes of showing offers in the running app's views, keeping one shared singleton
 * that init creates after storage, preferences, config and extension setup. In authoring mode it
 * binds a client service whose state callbacks switch TargetMode and the highlight overlay. Its
 * sync events cache offers per view and reapply them, and its request events publish a payload of
 * view metadata, a screenshot and device and app info. In delivery mode it applies cached
 * prefetched views, tracks their display and wraps click listeners for tracked metrics. Both modes
 * meet in activateView, which restores saved original content when the view's MboxState asks for
 * it. Most view and handler work is posted to the main looper.
 */
package com.adobe.target.mobile.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.adobe.marketing.mobile.ExtensionError;
import com.adobe.marketing.mobile.ExtensionErrorCallback;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.target.mobile.listener.TargetVECExtension;
import com.adobe.target.mobile.cache.AuthoringOfferCache;
import com.adobe.target.mobile.cache.ClickTrackCache;
import com.adobe.target.mobile.cache.OriginalContentCache;
import com.adobe.target.mobile.cache.PrefetchViewCache;
import com.adobe.target.mobile.highlight.Highlighter;
import com.adobe.target.mobile.listener.PrefetchClickListener;
import com.adobe.target.mobile.model.App;
import com.adobe.target.mobile.model.Device;
import com.adobe.target.mobile.model.LegacyOffer;
import com.adobe.target.mobile.networking.NaradaClientService;
import com.adobe.target.mobile.networking.NaradaListener;
import com.adobe.target.mobile.networking.SimulatedNaradaClient;
import com.adobe.target.mobile.networking.TargetTypes;
import com.adobe.target.mobile.networking.model.PrefetchView;
import com.adobe.target.mobile.networking.model.ViewMetric;
import com.adobe.target.mobile.networking.model.ViewOption;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.adobe.target.mobile.util.AppUtils;
import com.adobe.target.mobile.util.ConfigUtil;
import com.adobe.target.mobile.util.DeviceUtils;
import com.adobe.target.mobile.ScreenshotCapture;
import com.adobe.target.mobile.util.image.Storage;
import com.adobe.target.mobile.core.util.ViewInspector;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only ensureInstance constructs it, so at most one instance exists; it holds the current
 * activity, the bound client, the offer manager and the main-thread handler.
 */
public class AdobeTargetUIEditor {

    private final static String TAG = AdobeTargetUIEditor.class.getSimpleName();

    /**
     * Set by setActivity to the current activity's flattened short component name; refreshRunnable
     * and switchToView use it to find the views registered as visible on that screen.
     */
    public volatile static String activeComponentName;

    /**
     * Stays null until init has set initialized and run ensureInstance, so getInstance returns
     * null before init.
     */
    private static AdobeTargetUIEditor instance;
    private static boolean initialized = false;
    /**
     * Assigned in initPreferences; init must run before any method that reads it.
     */
    private static TargetPreferences settings;

    private Application application;
    /**
     * Target for applying offers, screenshots, view lookups and the overlay; replaced on each
     * setActivity call.
     */
    private Activity activity;

    /**
     * Non-null only between onServiceConnected and stopNarada or a lost connection, and
     * startNarada, stopNarada, pauseNarada, resumeNarada and shareScreen all treat null as meaning
     * no client.
     */
    private NaradaListener naradaClient;
    private OfferManager deliveryManager;

    /**
     * The binder cast must match the service class startNarada bound; both sides read
     * useSimulatedClient, so they agree only while that flag is unchanged between binding and
     * connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (useSimulatedClient) {
                naradaClient = ((SimulatedNaradaClient.LocalBinder) binder).getService();
            } else {
                naradaClient = ((NaradaClientService.LocalBinder) binder).getService();
            }

            // The SELECT and SELECTED states enter authoring, reset the active id to 0 only on
            // first entry, and wait for a view via retryUpdate. DESELECTED tears the session down
            // and returns to delivery. DISCONNECTED only hides the overlay and leaves the mode and
            // client in place.
            naradaClient.addStateListener(new NaradaClientService.StateListener() {
                @Override
                public void onState(NaradaClientService.State state) {
                    switch (state) {
                        case SELECT:
                        case SELECTED:
                            // Selection arrived, so the five-minute timeout started in startNarada
                            // must not end the session.
                            authoringTimeout.cancel();
                            showOverlay();
                            if (TargetMode.getMode() != TargetMode.AUTHORING) {
                                TargetMode.setMode(TargetMode.AUTHORING);
                                IdRegistry.setActiveId(0);
                            }
                            retryUpdate();
                            break;
                        case DESELECTED:
                            detachOverlay();
                            stopNarada();
                            TargetMode.setMode(TargetMode.DELIVERY);
                            // refresh only posts its work to the main handler, so it returns at
                            // once and the cache clear below does not wait for the views to be
                            // reselected.
                            refresh();

                            AuthoringOfferCache.clearOffers();
                            break;
                        case DISCONNECTED:
                            Log.e(TAG, "Disconnected!");
                            detachOverlay();
                            break;
                    }
                }
            });

            // Each event reads the view name when it arrives, so synced offers are filed under
            // whichever view was selected at that moment.
            naradaClient.addEventListener(new NaradaClientService.EventListener() {
                @Override
                public void onSync(int id, JsonArray offers) {
                    String viewName = getCurrentViewName();
                    updateDom(id, offers, viewName);
                }

                @Override
                public void onRequest() {
                    String viewName = getCurrentViewName();
                    // Requests that arrive before any view has been selected are dropped rather
                    // than answered with an empty payload.
                    if (ConfigUtil.isEmpty(viewName)) {
                        return;
                    }
                    shareScreenNow(viewName);
                }

            });

            // Uses the id stored by setSessionId, so the session id should be set before
            // startNarada binds.
            naradaClient.connect(sessionId);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field lets a later startNarada bind and start the service again.
            naradaClient = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            naradaClient = null;
        }
    };

    private final Gson gson = new Gson();
    /**
     * Every view change, overlay change, payload build and retry is posted here, so callers on
     * other threads never touch views directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Chooses between the simulated and the real client service class, both in startNarada and in
     * onServiceConnected.
     */
    private boolean useSimulatedClient = false;
    private String sessionId;
    private TargetActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Volatile and also read and written only through synchronized accessors; retryUpdate polls it
     * until a view has been selected.
     */
    private volatile String currentViewName;
    private volatile boolean sessionActive;
    /**
     * Shared by every OfferApplier created here; init creates it before any instance exists.
     */
    private static Storage storage;

    /**
     * Safe to call from any thread because it only posts; the runnable reselects, and shares
     * again, every view visible on the active component.
     */
    public void refresh() {
        mainHandler.post(refreshRunnable);
    }

    private final Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            Set<String> visibleViews = MboxRegistry.findVisibleMboxes(activeComponentName);
            for (String viewName : visibleViews) {
                selectView(viewName);
            }
        }
    };

    /**
     * Set by resumeDelivery when delivery has to wait because no client code is stored yet.
     */
    boolean deliveryPending = false;

    /**
     * Polls every 20 ms on the main looper until a view name exists, then switches to it; for
     * example, if the first view is selected 70 ms after authoring starts, three retries run
     * before the switch.
     */
    private void retryUpdate() {
        String viewName = getCurrentViewName();
        if (ConfigUtil.isEmpty(viewName)) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryUpdate();
                }
            }, 20L);
        } else {
            switchToView(viewName);
        }
    }

    /**
     * Other visible views are reactivated with sendShare false, so only the chosen view triggers a
     * screen share; names are compared ignoring case, so "Home" and "home" count as the same view.
     */
    private void switchToView(@NonNull final String viewName) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                Set<String> visibleViews = MboxRegistry.findVisibleMboxes(activeComponentName);
                for (String otherViewName : visibleViews) {
                    if (!otherViewName.equalsIgnoreCase(viewName)) {
                        activateView(otherViewName, false);
                    }
                }

                selectView(viewName);
            }
        });
    }

    /**
     * <p>
     * Marks the app for a preview restart and finishes the current activity
     * </p>
     */
    public void restartForPreview() {
        Log.d(TAG, "Restarting app for preview");
        // The flag is written before finish so it is already stored when the activity goes away.
        settings.setRestartForPreview(true);
        activity.finish();
    }

    /**
     * Building the OfferManager and lifecycle callbacks before registerLifecycle means the
     * callbacks hold a complete editor when they are registered.
     */
    private AdobeTargetUIEditor(Application application) {
        this.application = application;

        deliveryManager = new OfferManager(this);
        lifecycleCallbacks = new TargetActivityLifecycleCallbacks(this);

        registerLifecycle();
    }

    private synchronized void setCurrentViewName(String currentViewName) {
        this.currentViewName = currentViewName;
    }

    private synchronized String getCurrentViewName() {
        return currentViewName;
    }

    /**
     * @param sessionActive true if authoring session was started, false otherwise.
     */
    synchronized void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    /**
     * @return true if authoring session was started, false otherwise.
     */
    public synchronized boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Starting the service as well as binding it lets it run apart from this binding. The
     * authoring timeout starts here and is cancelled only by a SELECT or SELECTED state or by
     * stopNarada.
     */
    void startNarada() {
        if (naradaClient == null) {
            Log.d(TAG, "Starting Narada");

            Intent intent = null;
            if (useSimulatedClient) {
                intent = new Intent(application, SimulatedNaradaClient.class);
            } else {
                intent = new Intent(application, NaradaClientService.class);
            }
            application.startService(intent);
            application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            authoringTimeout.start();
        }
    }

    /**
     * The field is nulled before unbinding because Android does not call onServiceDisconnected for
     * an explicit unbind.
     */
    void stopNarada() {
        if (naradaClient != null) {
            Log.d(TAG, "Stopping Narada");
            naradaClient = null;
            application.unbindService(serviceConnection);
            authoringTimeout.cancel();
        }
    }

    /**
     * Pausing and resuming keep the service bound and only close or reopen the client's socket.
     */
    void pauseNarada() {
        if (naradaClient != null) {
            naradaClient.disconnect();
        }
    }

    void resumeNarada() {
        if (naradaClient != null) {
            naradaClient.startSocketConnection();
        }
    }

    /**
     * Throws unless init has finished its setup; later calls reuse the existing instance.
     */
    private static void ensureInstance(Application application) {
        if (!initialized) {
            throw new RuntimeException("Please initialize the SDK, by calling AdobeTargetUIEditor" +
                    ".init() in your application class");
        }

        if (instance == null) {
            instance = new AdobeTargetUIEditor(application);
        }
    }

    public static AdobeTargetUIEditor getInstance() {
        return instance;
    }

    /**
     * Does nothing unless auto-fetch is enabled; the background preference picks prefetch-only.
     */
    public void restoreDelivery() {
        if (settings.isTargetAutoFetch()) {
            startDelivery(settings.isTargetFetchBackground());
        }
    }

    /**
     * Refused while the mode is AUTHORING, so delivered offers never overwrite content being
     * edited.
     */
    public void startDelivery(boolean prefetchOnly) {
        if (TargetMode.getMode() == TargetMode.AUTHORING) {
            Log.w(TAG, "Unfinished authoring session detected - delivery disabled");
            return;
        }

        deliveryManager.requestOffers(prefetchOnly);
    }

    /**
     * Without a stored client code no offers can be requested, so only the manager is started and
     * the pending flag records the deferred delivery.
     */
    public void resumeDelivery() {
        if (settings.hasClientCode()) {
            restoreDelivery();
        } else {
            // Remember that a delivery is still pending
            deliveryPending = true;
            deliveryManager.start();
        }
    }

    /**
     * Registered without a config: delivery starts now if a config is stored, or waits for one.
     */
    public void onExtensionRegistered() {
        resumeDelivery();
    }

    /**
     * Registered with a local config, so the client code is known.
     */
    public void onExtensionRegisteredWithConfig() {
        restoreDelivery();
    }

    /**
     * @param background true to prefetch only, leaving the content shown while the request runs
     */
    public void prefetchOffers(boolean background) {
        startDelivery(background);
    }

    /**
     * Marks the view visible on the current component, so refreshes select it again, and selects
     * it on the main thread.
     */
    public void targetView(final String viewName) {
        MboxState mbox = MboxRegistry.getOrCreate(viewName);
        mbox.ensureComponentName();
        mbox.setVisible(true);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                selectView(viewName);
            }
        });
    }

    /**
     * Order matters: storage and preferences must exist before applyConfig reads settings.
     * initialized must be true before ensureInstance, which throws otherwise.
     */
    @Keep
    public static void init(Application application, Map<String, String> localConfig) {
        if (application == null) {
            throw new RuntimeException("Please pass application context for enabling the visual " +
                    "editor");
        }

        storage = new Storage(application.getApplicationContext());
        initPreferences(application);

        if (!ConfigUtil.isEmpty(localConfig)) {
            // applyConfig compares against the saved config before the new one replaces it, so a
            // changed org or client code resets the authoring session.
            applyConfig(localConfig);
            settings.setConfigData(localConfig);

            // Lock the client code to the local config
            settings.setForceLocalConfig(true);

        } else {
            // Do not lock the client code
            settings.setForceLocalConfig(false);

        }

        registerVecExtension();

        // A manifest with no launcher activity makes init throw here, after config and extension
        // registration have already run.
        String mainActivityName = ConfigUtil.getLauncherActivity(application.getApplicationContext());
        if (mainActivityName.equals("")) {
            throw new RuntimeException("Please define a LAUNCHER activity in your app's " +
                    "AndroidManifest.xml");
        }
        settings.setBaseActivityName(mainActivityName);

        AppUtils.init(application.getApplicationContext());
        DeviceUtils.init(application.getApplicationContext());

        initialized = true;

        ensureInstance(application);
    }

    @Keep
    public static void init(Application application) {
        init(application, null);
    }

    /**
     * Applies a new config for the SDK
     *
     * @param localConfig a map of values
     */
    public static void applyConfig(Map<String, String> localConfig) {
        // Does not reset unless the client code or org differs from the saved config.
        applyConfigIfChanged(localConfig, false);
    }

    /**
     * Reapplies saved config for the SDK, forcing a reset.
     */
    public static void reapplyConfig() {
        // Runs with the saved config itself, so only forceReset can trigger the reset.
        applyConfigIfChanged(settings.getConfigData(), true);
    }

    /**
     * Resets the authoring session if the clientCode or Org has changed
     *
     * @param localConfig a map of values
     * @param forceReset  if true, forces a reset
     */
    private static void applyConfigIfChanged(Map<String, String> localConfig, boolean forceReset) {
        // With no saved config nothing happens, even when forceReset is true.
        Map<String, String> oldConfig = settings.getConfigData();

        if (oldConfig == null) {
            return;
        }

        // && binds tighter than ||, so each key is compared only when the saved config has it.
        // "abc" against "ABC" does not reset, "abc" against "xyz" does, and a missing new value
        // compares false and resets.
        if (forceReset
                || oldConfig.containsKey("target.clientCode")
                && !oldConfig.get("target.clientCode")
                .equalsIgnoreCase(localConfig.get("target.clientCode"))
                || oldConfig.containsKey("experienceCloud.org")
                && !oldConfig.get("experienceCloud.org")
                .equalsIgnoreCase(localConfig.get("experienceCloud.org"))) {
            // Read before the mode is forced to DELIVERY, so only a session that was live in
            // authoring stops the client and refreshes.
            boolean wasInAuthoringMode = TargetMode.getMode() == TargetMode.AUTHORING;

            // The session is no longer valid
            settings.setNaradaClientId(null);
            settings.setNaradaWebclientId(null);
            settings.setNaradaSelected(false);

            TargetMode.setMode(TargetMode.DELIVERY);
            IdRegistry.setActiveId(1);

            if (instance != null && wasInAuthoringMode) {
                Log.w(TAG, "Config has changed - stopping active authoring session");
                instance.stopNarada();
                instance.refresh();
            }
        }
    }

    /**
     * A null view name falls back to the activity's class name. The payload combines a flattened
     * view tree description, a screenshot, the window's visible size, density, orientation,
     * property and device and app info.
     */
    private JsonObject buildViewPayload(String viewName) {

        if (viewName == null) {
            viewName = activity.getClass().getName();
        }

        View rootView = ViewInspector.getContentView(activity);
        List<View> views = ViewInspector.flattenViewTree(rootView);
        List<?> resultJson = ViewInspector.collectViewInfo(views, viewName);

        JsonObject jsonObject = buildBaseJson();

        jsonObject.add(ViewConstants.Metadata.metadata.name(), gson.toJsonTree(resultJson));
        String screenshot = ConfigUtil.encodeToString(ScreenshotCapture.capture(activity));
        jsonObject.addProperty(ViewConstants.Metadata.screenShot.name(), screenshot);

        Rect rootWindowSize = new Rect();
        View windowRootView = ViewInspector.getRootView(activity);
        // The window root's global visible rect gives the height and width reported for the
        // screen.
        windowRootView.getGlobalVisibleRect(rootWindowSize);

        jsonObject.addProperty(ViewConstants.Metadata.height.name(), rootWindowSize.height());
        jsonObject.addProperty(ViewConstants.Metadata.width.name(), rootWindowSize.width());
        jsonObject.addProperty(ViewConstants.Metadata.deviceDensity.name(), DeviceUtils.density);
        jsonObject.addProperty(ViewConstants.Metadata.view.name(), viewName);
        jsonObject.addProperty(ViewConstants.Metadata.property.name(),
                settings.getTargetAtProperty());
        jsonObject.addProperty(ViewConstants.Metadata.screenOrientation.name(),
                ConfigUtil.getScreenOrientation(application));

        Device device = DeviceUtils.getDevice();
        App app = AppUtils.getApp();

        jsonObject.add("deviceInfo", gson.toJsonTree(device));
        jsonObject.add("appInfo", gson.toJsonTree(app));

        // resendOffers goes out once when the last destroyed activity is the current one; clearing
        // the stored name keeps later payloads from repeating it.
        if (settings.getLastActivityDestroyed().equals(activity.getLocalClassName())) {
            jsonObject.addProperty(ViewConstants.Metadata.resendOffers.name(), true);
            settings.setLastActivityDestroyed(null);
        }

        return jsonObject;
    }

    /**
     * Sync events are posted to the main handler, since applying offers touches views.
     */
    private void updateDom(int id, JsonArray offers, String viewName) {
        mainHandler.post(new UpdateDom(id, offers, viewName));
    }

    /**
     * Holds one sync message's id, raw offers and the view name captured when it arrived, and
     * applies it on the main thread.
     */
    class UpdateDom implements Runnable {
        private int id;
        private JsonArray offers;
        private String viewName;

        public UpdateDom(int syncId, JsonArray offerJson, String detectedViewName) {
            id = syncId;
            offers = offerJson;
            viewName = detectedViewName;
        }

        public void run() {
            try {
                Log.d(TAG, "Start updating DOM for " + viewName);

                List<LegacyOffer> legacyOffers = gson.fromJson(offers, new TypeToken<List<LegacyOffer>>() {
                }.getType());

                // A new session is processed even when it has no offers
                boolean newSession = IdRegistry.setActiveId(id + 1);

                // An unchanged session with no offers leaves the current content as it is.
                if (!newSession && ConfigUtil.isEmpty(legacyOffers)) {
                    return;
                }

                List converted = LegacyOffer.convert(legacyOffers);
                // When caching reports true the mbox stops loading, which makes activateView's
                // applyOffers check true, so the view's original content is restored and saved
                // again.
                if (AuthoringOfferCache.cacheOffers(converted, viewName)) {
                    MboxState mbox = MboxRegistry.getOrCreate(viewName);
                    mbox.stopLoading();
                }

                // A new session uses switchToView so other visible views are also reactivated
                // without sharing; otherwise only this view is reselected.
                if (newSession) {
                    switchToView(viewName);
                } else {
                    selectView(viewName);
                }
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "Invalid sync message JSON: " + offers);
            }
        }


    }

    /**
     * Used when activateView has just restored the original content. It applies the cached
     * authoring offers with applyOffersWithSaving, then shares the screen 100 ms after the applier
     * reports back.
     */
    private void applyAuthoringOffersCachingOriginal(final String viewName, final boolean sendShare) {
        final List offers = AuthoringOfferCache.getOffers(viewName);

        new OfferApplier(offers, activity, storage).applyOffersWithSaving(new OfferApplier.Callback() {
            @Override
            public void onResult(int offerCount) {
                Log.e(TAG, "applyAuthoringOffersCachingOriginal: " + offerCount);
                if (sendShare) {
                    shareScreenDelayed(viewName);
                }
            }
        });
    }


    /**
     * Same as the saving variant but calls applyOffers; used when the mbox state did not require a
     * reset.
     */
    private void applyAuthoringOffers(final String viewName, final boolean sendShare) {
        final List offers = AuthoringOfferCache.getOffers(viewName);

        new OfferApplier(offers, activity, storage).applyOffers(new OfferApplier.Callback() {
            @Override
            public void onResult(int offerCount) {
                Log.e(TAG, "applyAuthoringOffers: " + offerCount);
                if (sendShare) {
                    shareScreenDelayed(viewName);
                }
            }
        });
    }

    /**
     * A view with no prefetched content is still reported as displayed, through a stub view with
     * no event token.
     */
    private void loadDeliveryView(@NonNull String viewName) {
        PrefetchView view = PrefetchViewCache.getPrefetchView(viewName);
        if (view == null) {
            Log.d(TAG, "No cached content for view: " + viewName);

            notifyViewDisplayed(viewName, null);
        } else {
            deliverViewOffers(view);

            attachClickTracking(view);
        }
    }

    /**
     * Runs 1000 ms after delivery starts. If no applier callback has fired, the counter is 0 and
     * display is reported with a stub token; otherwise the callbacks have already queued
     * trackDisplay calls and only sendNotifications is needed.
     */
    private void finishViewAfterDelay(@NonNull final AtomicInteger counter,
                                      @NonNull final PrefetchView view) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (counter.get() == 0) {
                    notifyViewDisplayed(view.getName(), view);
                } else {
                    getDeliveryManager().sendNotifications();
                }
            }
        }, 1_000L);
    }

    /**
     * Options that are null, not of type actions, or have no offers are skipped. Each applied
     * option increments the counter and tracks display with its own event token.
     */
    private void deliverViewOffers(@NonNull final PrefetchView view) {

        if (ConfigUtil.isEmpty(view.getOptions())) {
            notifyViewDisplayed(view.getName(), view);
            return;
        }

        final AtomicInteger counter = new AtomicInteger(0);
        // The timer is scheduled before the loop, so it still fires when every option is skipped
        // and the view is then reported with no token.
        finishViewAfterDelay(counter, view);

        for (final ViewOption option : view.getOptions()) {
            if (option == null || option.getType() != ViewConstants.OptionType.actions
                    || ConfigUtil.isEmpty(option.getOffers())) {
                continue;
            }

            OfferApplier applier = new OfferApplier(option.getOffers(), activity, storage);
            applier.applyOffers(new OfferApplier.Callback() {
                @Override
                public void onResult(int offerCount) {
                    Log.e(TAG, "applyDeliveryOffersCachingOriginal: " + offerCount);
                    counter.incrementAndGet();

                    getDeliveryManager().trackDisplay(view, option.getEventToken());
                }
            });
        }
        // Runs straight after the appliers are started and does not wait for their callbacks.
        dispatchAnalytics(view.getAnalytics());
    }

    /**
     * Only the payload entry is forwarded; for example, payload {a=1} is dispatched as {&&a=1}. A
     * missing or empty payload dispatches nothing.
     */
    private void dispatchAnalytics(Map<String, Map<String, String>> analytics) {

        if (!ConfigUtil.isEmpty(analytics) &&
                analytics.containsKey(TargetTypes.ParameterName.payload.name())) {

            Map<String, String> analyticsData = analytics.get(TargetTypes.ParameterName.payload.name());
            if(ConfigUtil.isEmpty(analyticsData)) return;

            //Analytics events need the extra prefix characters (&&) before the key.
            Map<String,String> analyticsChangesRequiredForTarget = new HashMap<>();
            for (String key : analyticsData.keySet()) {
                analyticsChangesRequiredForTarget.put("&&" + key, analyticsData.get(key));
            }

            TargetVECExtension.dispatchAnalyticsEvent(analyticsChangesRequiredForTarget);
        }
    }

    /**
     * A missing view is replaced by one whose name and key are both the view name; the
     * notification is sent right after tracking.
     */
    private void notifyViewDisplayed(@NonNull String viewName, PrefetchView view) {
        if (view == null) {
            view = new PrefetchView();
            view.setName(viewName);
            view.setKey(viewName);
        }
        getDeliveryManager().trackDisplay(view, null);
        getDeliveryManager().sendNotifications();
    }

    /**
     * Same flow as loadDeliveryView, but offers go through applyOffersWithSaving; activateView
     * picks it when the mbox state required a reset.
     */
    private void loadDeliveryViewCachingOriginal(@NonNull String viewName) {
        PrefetchView view;
        if ((view = PrefetchViewCache.getPrefetchView(viewName)) == null) {
            Log.d(TAG, "No cached content for view: " + viewName);

            notifyViewDisplayed(viewName, null);
        } else {
            deliverViewOffersCachingOriginal(view);

            attachClickTracking(view);
        }
    }

    /**
     * Identical to deliverViewOffers except each option is applied with applyOffersWithSaving.
     */
    private void deliverViewOffersCachingOriginal(@NonNull final PrefetchView view) {

        if (ConfigUtil.isEmpty(view.getOptions())) {
            notifyViewDisplayed(view.getName(), view);
            return;
        }

        final AtomicInteger counter = new AtomicInteger(0);
        finishViewAfterDelay(counter, view);

        for (final ViewOption option : view.getOptions()) {
            if (option == null || option.getType() != ViewConstants.OptionType.actions
                    || ConfigUtil.isEmpty(option.getOffers())) {
                continue;
            }

            OfferApplier applier = new OfferApplier(option.getOffers(), activity, storage);
            applier.applyOffersWithSaving(new OfferApplier.Callback() {
                @Override
                public void onResult(int offerCount) {
                    Log.e(TAG, "applyDeliveryOffersCachingOriginal: " + offerCount);
                    counter.incrementAndGet();

                    getDeliveryManager().trackDisplay(view, option.getEventToken());
                }
            });
        }
        dispatchAnalytics(view.getAnalytics());
    }

    /**
     * Existing listeners are cached once per view name before any are replaced. overrideRegistry
     * lives only for this call, so several click metrics that resolve to the same View end up
     * sharing one listener.
     */
    private void attachClickTracking(PrefetchView view) {
        Set<View> overrideRegistry = new HashSet<>();

        if (!ClickTrackCache.hasClickListeners(view.getName())) {
            ClickTrackCache.cacheClickTrackListeners(view, activity);
        }

        if (view.getMetrics() != null) {
            for (ViewMetric metric : view.getMetrics()) {
                if (metric != null && metric.isClickTrack()) {
                    View mappedView = ViewPathUtil.findViewByPath(metric.getSelector(), activity);

                    if (mappedView != null) {
                        PrefetchClickListener clickListener = createClickListener(overrideRegistry, metric, view);
                        mappedView.setOnClickListener(clickListener);
                    }
                }
            }
        }
    }

    /**
     * The first metric for a View builds a listener wrapping the cached original listener. A later
     * metric for the same View reads back the listener set earlier in this call and adds its event
     * token. The method returns null when the selector matches no View.
     */
    private PrefetchClickListener createClickListener(Set<View> overrideRegistry,
                                                      ViewMetric metric, PrefetchView view) {
        Set<String> eventTokens = new HashSet<>();
        PrefetchClickListener clickListener = null;

        View mappedView = ViewPathUtil.findViewByPath(metric.getSelector(), activity);
        if (mappedView != null) {
            if (overrideRegistry.add(mappedView)) {
                eventTokens.add(metric.getEventToken());

                clickListener = new PrefetchClickListener(
                        ClickTrackCache.getClickListener(view.getName(), metric.getSelector()),
                        getDeliveryManager(),
                        view,
                        eventTokens);
            } else {
                // The cast holds because a View reaches this branch only after this call has
                // already set a PrefetchClickListener on it.
                clickListener = (PrefetchClickListener) ViewInspector.getClickListener(mappedView);
                clickListener.addEventToken(metric.getEventToken());
            }
        }

        return clickListener;
    }

    /**
     * tenantId is added only when a client code is stored, so payloads built earlier carry only
     * device and app ids.
     */
    private JsonObject buildBaseJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("deviceId", DeviceUtils.deviceId);
        jsonObject.addProperty("appId", AppUtils.appId);

        if (settings.hasClientCode()) {
            jsonObject.addProperty("tenantId",
                    settings.getConfigData().get("target.clientCode"));
        }

        return jsonObject;
    }

    /**
     * Failures are logged and not rethrown, so registration still goes ahead.
     */
    private void unregisterLifecycle() {
        try {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        } catch (Exception e) {
            Log.e(TAG, "Error removing activity callback listener: " + e.getMessage());
        }
    }

    public Application getApplication() {
        return application;
    }

    private void registerLifecycle() {
        // Unregistering first keeps the same callbacks object from being registered twice.
        unregisterLifecycle();

        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public Activity getActivity() {
        return activity;
    }

    void setActivity(Activity activity) {
        this.activity = activity;
        // Also updates the static component name, so later visible-view lookups follow the new
        // screen.
        this.activeComponentName = activity.getComponentName().flattenToShortString();
    }

    /**
     * Selecting always shares the screen when authoring is online; activateView with false is used
     * for views reactivated in the background.
     */
    public void selectView(String viewName) {
        activateView(viewName, true);
    }

    /**
     * With loading true, mode unchanged and not stale, applyOffers is false and offers are applied
     * without restoring the originals. Otherwise originals and click listeners are restored first.
     * The mbox is then marked loading, visible and current, so an immediate repeat select skips
     * the reset.
     */
    private void activateView(final String viewName, boolean sendShare) {
        setCurrentViewName(viewName);
        MboxState mbox = MboxRegistry.getOrCreate(viewName);

        // Reapply offers only when the mbox state requires it
        boolean applyOffers = mbox.hasModeChanged() || mbox.isStale() || !mbox.isLoading();

        if (applyOffers) {
            // Restoring content and listeners before new offers go on keeps overrides from
            // stacking on already changed views.
            resetPreviousOffers(viewName);
            ClickTrackCache.restoreClickListeners(viewName, activity);
            ClickTrackCache.clearClickListeners(viewName);
        }

        switch (TargetMode.getMode()) {
            case AUTHORING:
                if (applyOffers) {
                    applyAuthoringOffersCachingOriginal(viewName, sendShare);
                } else {
                    applyAuthoringOffers(viewName, sendShare);
                }
                break;
            case DELIVERY:
                if (applyOffers) {
                    loadDeliveryViewCachingOriginal(viewName);
                } else {
                    loadDeliveryView(viewName);
                }
                break;
            default:
                break;
        }

        mbox.updateMode();
        mbox.refreshVersion();
        mbox.ensureComponentName();
        mbox.setVisible(true);
        mbox.startLoading();
    }

    /**
     * Reapplies the content saved for this view and clears that saved list once the applier
     * reports back, so the same originals are not restored twice.
     */
    private void resetPreviousOffers(final String viewName) {
        final List offers = OriginalContentCache.getOffers(viewName);

        new OfferApplier(offers, activity, storage).applyOffers(new OfferApplier.Callback() {
            @Override
            public void onResult(int offerCount) {
                Log.d(TAG, "resetPreviousOffers: " + offerCount);

                OriginalContentCache.clearOffers(viewName);
            }
        });
    }

    private void shareScreenNow(String viewName) {
        shareScreen(0, viewName);
    }

    private void shareScreenDelayed(String viewName) {
        shareScreen(100, viewName);
    }

    /**
     * The checks run when the post fires, not when it is scheduled, so a client stopped or
     * deselected during the delay suppresses the publish; even a 0 ms share is posted.
     */
    private void shareScreen(long shareDelay, final String viewName) {
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!settings.isNaradaSelected() || activity == null || naradaClient == null) {
                    Log.d(TAG, "Authoring offline, not sharing the screen.");
                } else {
                    naradaClient.publishMetadata(buildViewPayload(viewName));
                }
            }

        }, shareDelay);
    }

    /**
     * Attaches to whichever activity is current after the 20 ms delay, not at the call.
     */
    void showOverlay() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Highlighter.getInstance(application).attach(activity);
            }
        }, 20);

    }

    /**
     * Captures the activity now, so the detach hits this activity even if another becomes current
     * first.
     */
    void detachOverlay() {
        removeOverlay(activity);
    }

    void removeOverlay(final Activity activity) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                Highlighter.getInstance(application).detach(activity);
            }
        });

    }

    public Handler getHandler() {
        return mainHandler;
    }

    private OfferManager getDeliveryManager() {
        return deliveryManager;
    }

    String getSessionId() {
        return sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * A one-shot five-minute limit for a bound client to reach selection; on expiry it stops the
     * client, returns to delivery and reselects the visible views.
     */
    private CountDownTimer authoringTimeout = new CountDownTimer(TimeUnit.MINUTES.toMillis(5), TimeUnit.MINUTES.toMillis(5)) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            stopNarada();
            TargetMode.setMode(TargetMode.DELIVERY);
            refresh();
        }
    };

    /**
     * Forces the saved config to be reapplied, which resets any authoring session, and then
     * resumes the offer manager.
     */
    public void onConfigModified() {
        Log.d(TAG, "TargetVec config modified");
        AdobeTargetUIEditor.reapplyConfig();
        deliveryManager.onResume();
    }

    /**
     * Both an error callback and a false return are only logged, so init carries on whether or not
     * registration succeeded.
     */
    private static void registerVecExtension() {
        // register extension
        ExtensionErrorCallback<ExtensionError> errorCallback = new ExtensionErrorCallback<ExtensionError>() {
            @Override
            public void error(final ExtensionError extensionError) {
                Log.e(TAG, String.format("An error occurred while registering the " +
                                "TargetVECExtension %d %s", extensionError.getErrorCode(),
                        extensionError.getErrorName()));
            }
        };

        if (!MobileCore.registerExtension(TargetVECExtension.class, errorCallback)) {
            Log.e(TAG, "Failed to register the TargetVECExtension extension.");
        }
    }

    /**
     * Must run before any code that reads settings, including applyConfig in init.
     */
    private static void initPreferences(Application application) {
        TargetPreferences.init(application);
        settings = TargetPreferences.getInstance();
    }

}
