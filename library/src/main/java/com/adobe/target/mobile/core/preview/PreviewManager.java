package com.adobe.target.mobile.core.preview;

import android.app.Activity;
import android.content.Intent;

import com.adobe.target.mobile.networking.TargetTypes.ParameterName;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.adobe.target.mobile.util.ConfigUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Keeps the preview opened by a preview link: its token is stored as the preview params, which
 * requests send as their qaMode, and the app is offered a restart so its offers are fetched again
 * with them.
 */
public class PreviewManager {

    private static PreviewManager instance;

    private boolean restartPending;

    public static synchronized PreviewManager getInstance() {
        if (instance == null) {
            instance = new PreviewManager();
        }
        return instance;
    }

    /**
     * The same token again changes nothing.
     */
    public synchronized void setPreviewToken(String token) {
        TargetPreferences settings = TargetPreferences.getInstance();
        JsonObject previewParams = ConfigUtil.parseJsonObject(settings.getPreviewParams());
        JsonElement storedToken = previewParams != null ? previewParams.get(ParameterName.token.name()) : null;
        if (storedToken != null && token.equals(storedToken.getAsString())) {
            return;
        }

        JsonObject qaMode = new JsonObject();
        qaMode.addProperty(ParameterName.token.name(), token);
        settings.setPreviewParams(qaMode.toString());
        restartPending = true;
    }

    /**
     * Offers the restart for a new preview on the activity the user is on.
     */
    public synchronized void setCurrentActivity(Activity activity) {
        if (!restartPending) {
            return;
        }
        restartPending = false;
        activity.startActivity(new Intent(activity, MessageFullScreenActivity.class));
    }
}
