/*
 * Connects activity and fragment transitions to the UI editor, preview and mbox state for the
 * whole app. When the base activity (matched against the stored name) is created, its launch link
 * can supply a session id, an at_nr value and a preview token, and stored settings may switch on
 * authoring mode and start Narada. Each resumed activity or fragment becomes the current view
 * under an "AUTO_" name, and each pause hides it again. A process-level observer pauses Narada
 * when the app goes to the background and resumes it on return. The preview message screen is
 * ignored by the created, resumed and paused handlers.
 */
package com.adobe.target.mobile.core;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.adobe.target.mobile.TargetVEC;
import com.adobe.target.mobile.cache.ClickTrackCache;
import com.adobe.target.mobile.core.preview.MessageFullScreenActivity;
import com.adobe.target.mobile.core.preview.PreviewManager;
import com.adobe.target.mobile.core.util.ViewInspector;
import com.adobe.target.mobile.preferences.TargetPreferences;

class TargetActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = TargetActivityLifecycleCallbacks.class.getSimpleName();
    private final AdobeTargetUIEditor editor;
    /**
     * Fetched once when the class loads and shared by the instance and the static helpers below.
     */
    private static TargetPreferences settings = TargetPreferences.getInstance();

    TargetActivityLifecycleCallbacks(AdobeTargetUIEditor editor) {
        this.editor = editor;
        // Each construction adds another process observer, so building this class twice would
        // pause and resume Narada twice per transition.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new BackgroundObserver());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The message screen must not become the editor's activity or offer a restart on itself.
        if (isFullScreenMessage(activity)) {
            return;
        }
        Log.i(TAG, "onActivityCreated() invoked of :"+ activity.getLocalClassName());
        if (activity instanceof FragmentActivity) {
            registerFragmentCallbacks((FragmentActivity) activity);
        }
        // The comparison is case-insensitive, against the package/class short form of the
        // component name.
        if (activity.getComponentName().flattenToShortString().equalsIgnoreCase(settings.getBaseActivityName())) {
            // The base activity may have been opened by a link carrying session information
            editor.setSessionId(extractAuthToken(activity.getIntent()));
            String previewDeeplink = extractPreviewToken(activity.getIntent());
            // Only a non-null token that differs from the stored one is saved, so a launch without
            // a token keeps the earlier preview.
            if ((previewDeeplink != null) && !previewDeeplink.equalsIgnoreCase(TargetPreferences.getInstance().getPreviewDeeplink()))
                TargetPreferences.getInstance().setPreviewDeeplink(previewDeeplink);

            // The id registry is reset to 0 only when authoring mode is first entered, not when it
            // is already active.
            if ((TargetMode.getMode() != TargetMode.AUTHORING) && (settings.isNaradaSelected() || (settings.getNaradaWebclientId() != null))) {
                TargetMode.setMode(TargetMode.AUTHORING);
                IdRegistry.setActiveId(0);
            }

            // setSessionId has already run, so a token from the link alone is enough to start
            // Narada, as is a stored client id.
            if (editor.getSessionId()!=null || settings.getNaradaClientId()!=null) {
                editor.startNarada();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i(TAG, "onActivityStarted() invoked of :" + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isFullScreenMessage(activity)) {
            return;
        }
        String activityName = "AUTO_" + activity.getLocalClassName();
        Log.i(TAG, "onActivityResumed() invoked of :" + activityName);
        editor.setActivity(activity);
        if (TargetMode.getMode() == TargetMode.AUTHORING) {
            editor.showOverlay();
        }
        // The token must be set before setCurrentActivity. PreviewManager ignores an unchanged
        // token, and it shows the restart message only once after a new one.
        if(TargetPreferences.getInstance().getPreviewDeeplink()!=null){
            PreviewManager.getInstance().setPreviewToken(TargetPreferences.getInstance().getPreviewDeeplink());
        }
        PreviewManager.getInstance().setCurrentActivity(activity);
        // Listeners are attached to the flattened view tree on every resume, so views added since
        // the last resume also get them.
        ViewInspector.attachScrollListeners(ViewInspector.flattenViewTree(ViewInspector.getContentView(activity)), editor);
        showView(activityName);
    }

    @Override
    public void onActivityPaused(Activity activity) {
            if (isFullScreenMessage(activity)) {
                return;
            }
        Log.i(TAG, "onActivityPaused() invoked of : " + activity.getLocalClassName());
        if (TargetMode.getMode() == TargetMode.AUTHORING) {
            editor.removeOverlay(activity);
        }
        // Click listeners are cleared only when the activity is finishing or being recreated. An
        // ordinary pause keeps them for the next resume.
        if (activity.isFinishing() || activity.isChangingConfigurations()) {
            // The activity's next instance brings its own click listeners to cache
            for (String name : MboxRegistry.findVisibleMboxes(activity.getComponentName().flattenToShortString())) {
                ClickTrackCache.clearClickListeners(name);
            }
        }
        MboxRegistry.hideMboxes(activity.getComponentName().flattenToShortString());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i(TAG, "onActivityStopped() invoked of : " + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.i(TAG, "onActivitySaveInstanceState() invoked of :" + activity.getLocalClassName());
    }

    // Restarts the app from its launch activity and ends the current process
    private void relaunchApp(final Activity activity){
        Intent i = activity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
        activity.finishAffinity();
        System.exit(0);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i(TAG, "onActivityDestroyed() invoked of :" + activity.getLocalClassName());
        // Narada is stopped only when a client id is stored and the destroyed activity is the base
        // activity.
        if (settings.getNaradaClientId() != null) {
            if ((activity.getComponentName().flattenToShortString().equalsIgnoreCase(settings.getBaseActivityName()))) {
                editor.stopNarada();
                if (settings.getNaradaWebclientId()!=null) {
                    settings.setLastActivityDestroyed(activity.getLocalClassName());
                }
            }
        }
        // The flag is cleared before relaunching, so the new process does not restart again. The
        // destruction of any activity consumes the flag.
        if(settings.isRestartForPreview()){
            settings.setRestartForPreview(false);
            relaunchApp(activity);
        }
    }

    private static String extractAuthToken(Intent intent) {
        if (intent != null && intent.getData() != null) {
            Uri intentUri = intent.getData();
            // at_nr is saved as a side effect even when the link has no auth token.
            saveAtNumber(intentUri.getQueryParameter("at_nr"));
            return intentUri.getQueryParameter("at_auth_token");
        } else {
            return null;
        }
    }

    private static void saveAtNumber(String at_nr) {
        // Only letters, digits and hyphens pass: "ab-12" is stored, while "a/b" or an empty string
        // is ignored.
        if (at_nr != null && at_nr.matches("^[a-zA-Z0-9-]+$")) {
            settings.setNaradaUrl(at_nr);
        }
    }

    private static String extractPreviewToken(Intent intent) {
        if(intent!=null && intent.getData() != null) {
            if(intent.getData().getQueryParameterNames().contains("at_preview_visual_token")) {
                return intent.getData().getQueryParameter("at_preview_visual_token");
            }
        }
        return null;
    }

    private void registerFragmentCallbacks(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // Passing true also reports child fragments nested inside other fragments.
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                String fragmentName = "AUTO_" + f.getClass().getSimpleName();
                showView(fragmentName);
            }

            @Override
            public void onFragmentPaused(FragmentManager fm, Fragment f) {
                // getOrCreate makes a state if none exists, so pausing a fragment that was never
                // shown still records it as hidden.
                MboxState state = MboxRegistry.getOrCreate("AUTO_" + f.getClass().getSimpleName());
                state.setVisible(false);
                // Closing a dialog fragment reveals the screen beneath it, so the editor is
                // refreshed.
                if (f instanceof DialogFragment) {
                    editor.refresh();
                }
            }
        }, true);
    }

    private void showView(String name) {
        // When delivery mode has an active session, the view is only marked visible locally. In
        // every other case it is reported through TargetVEC.targetView.
        if (TargetMode.getMode() == TargetMode.DELIVERY && editor.isSessionActive()) {
            MboxState state = MboxRegistry.getOrCreate(name);
            state.ensureComponentName();
            state.setVisible(true);
        } else {
            TargetVEC.targetView(name);
        }
    }

    private boolean isFullScreenMessage(Activity activity) {
        return activity instanceof MessageFullScreenActivity;
    }

    class BackgroundObserver implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        void onCreate() {
            Log.d(TAG, "BackgroundObserver > onCreate");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onBackground() {
            Log.d(TAG, "BackgroundObserver > onBackground");
            editor.pauseNarada();                
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onForeground() {
            Log.d(TAG, "BackgroundObserver > onForeground");
            editor.resumeNarada();                
        }
    }
}
