package com.adobe.target.mobile;

import android.app.Application;
import android.content.res.AssetManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.adobe.target.mobile.preferences.TargetPreferences;
import com.adobe.target.mobile.util.ConfigUtil;
import com.adobe.target.mobile.core.AdobeTargetUIEditor;
import com.adobe.target.mobile.model.ADBMobileConfig;

import java.util.Map;

/**
 * Class to signify support for Target Visual Editor Composer
 */
@Keep
public class TargetVEC {
	private static final String TAG = TargetVEC.class.getName();

	/**
	 * Kept here so values set before initialization can be pushed to TargetPreferences by
	 * setParameters once registration runs.
	 */
	private static TargetParameters globalRequestParameters;
	private static TargetParameters requestParameters;

	/**
	 * registerExtension: Initializes the TargetVEC library.
	 *
	 * @param application the Application instance
	 */
	public static void registerExtension(final Application application) {
		setStrictMode();

		// Must precede setParameters and getInstance, which assume the editor and preferences
		// exist; getInstance is null before init.
		AdobeTargetUIEditor.init(application);

		setParameters();

		AdobeTargetUIEditor.getInstance().onExtensionRegistered();
	}

	/**
	 * Register the {@link TargetVEC} Visual Editor Core with the Application Context using {@link Application} object.
	 *
	 * Unless the developer explicitly forces loading the configuration from the local ADBMobileConfig.json file,
	 * the extension is registered without a local configuration.
	 *
	 * @param application Instance of {@link Application} for registering SDK.
	 * @param forceLocalConfig if true loads config from ADBMobileConfig.json.
	 */
	public static void registerExtension(final Application application, final boolean forceLocalConfig) {
		// Without a forced local config, registration proceeds with no configuration map.
		if (!forceLocalConfig) {
			registerExtension(application);
		} else {
			// Load data from local package configuration
			AssetManager assetManager = application.getAssets();
			if (!ConfigUtil.configFileExists(assetManager)) {
				Log.e(TAG, "ADBMobileConfig.json SDK config file doesn't exist in app assets.");
				return;
			}

			String configJson = ConfigUtil.loadConfigFile(assetManager);
			if (configJson == null) {
				Log.e(TAG, "No data loaded from ADBMobileConfig.json SDK config file.");
				return;
			}

			ADBMobileConfig config = ConfigUtil.parseConfig(configJson);

			// Each failure path returns before init, leaving the library uninitialized, so later
			// calls log "not initialized" or do nothing.
			if (!config.isValidConfig()) {
				Log.e(TAG, "ADBMobileConfig.json bundle file is corrupted or has missing attributes.");
				return;
			}

			registerExtension(application, ConfigUtil.toConfigMap(config));
		}

	}

	/**
	 * prefetchOffers: Method for prefetching offers.
	 */
	public static void prefetchOffers() {
		AdobeTargetUIEditor editor = AdobeTargetUIEditor.getInstance();
		if (editor == null) {
			Log.w(TAG, "Target offer prefetch failed - Target Mobile library not initialized");
			return;
		}

		editor.prefetchOffers(false);
	}

	/**
	 * Triggers pre-fetch of target offers on a background thread
	 */
	public static void prefetchOffersBackground() {
		AdobeTargetUIEditor editor = AdobeTargetUIEditor.getInstance();
		if (editor == null) {
			Log.w(TAG, "Target offer prefetch failed - Target Mobile library not initialized");
			return;
		}

		editor.prefetchOffers(true);
	}

	/**
	 * targetView: Method for targeting a mbox view.  Won't update the requestParameters object.
	 *
	 * @param viewName The name of the mbox to target
	 */
	public static void targetView(@NonNull final String viewName) {
		targetView(viewName, null);
	}

	/**
	 * targetView: Method for targeting a mbox view.  Non-null parameters replace the current request parameters.
	 *
	 * @param viewName The name of the mbox to target
	 * @param parameters The request parameters
	 */
	public static void targetView(@NonNull final String viewName, TargetParameters parameters) {
		// Checks for null despite @NonNull since callers may still pass null.
		if (ConfigUtil.isNullOrEmpty(viewName)) {
			Log.e(TAG, "Target view name must not be null or empty");
			return;
		}

		if (parameters != null) {
			setRequestParameters(parameters);
		}

		AdobeTargetUIEditor editor = AdobeTargetUIEditor.getInstance();
		if (editor != null) {
			// The view name is lowercased, so "Home" and "home" target the same view.
			editor.targetView(viewName.toLowerCase());
		} else {
			Log.w(TAG, "Target view failed - Target Mobile library not initialized");
		}
	}

	/**
	 * Update the globally available request parameters.
	 *
	 * If the Mobile SDK has not been initialized, the global parameters will be stored and used later when the SDK is initialized with {@link TargetVEC#registerExtension(Application)}.
	 *
	 * @param parameters The global parameters to be applied to all Target requests
	 */
	public static void setGlobalRequestParameters(TargetParameters parameters) {
		// Always cached; written to preferences only when the editor exists, otherwise applied
		// later by setParameters during registration.
		TargetVEC.globalRequestParameters = parameters;

		if (AdobeTargetUIEditor.getInstance() != null) {
			TargetPreferences globalPreferences = TargetPreferences.getInstance();
			globalPreferences.setGlobalRequestParams(parameters);
		}

	}

	/**
	 * Clear the globally available request parameters
	 */
	public static void resetGlobalRequestParameters() {
		// Null is cached, but setParameters skips null, so a reset before registration leaves
		// preferences untouched at registration.
		setGlobalRequestParameters(null);
	}

	/**
	 * Update the current request parameters
	 */
	public static void setRequestParameters(TargetParameters parameters) {
		// Same deferral as the global parameters: stored now, written to preferences only once the
		// editor exists.
		TargetVEC.requestParameters = parameters;

		if (AdobeTargetUIEditor.getInstance() != null) {
			TargetPreferences globalPreferences = TargetPreferences.getInstance();
			globalPreferences.setRequestParams(parameters);
		}
	}

	/**
	 * Method to overwrite the Adobe Target third party ID.
	 *
	 * @param thirdPartyId New third party ID to set
	 */
	public static void setThirdPartyId(String thirdPartyId) {

		if (ConfigUtil.isNullOrEmpty(thirdPartyId)) {
			Log.w(TAG, "Target set third partyId failed - null or empty values are not allowed for thirdPartyId");
			return;
		}

		// Unlike the parameter setters, the id is not cached, so a value set before initialization
		// is dropped.
		if (AdobeTargetUIEditor.getInstance() == null) {
			Log.w(TAG, "Target set third partyId failed - Target Mobile library not initialized.");
			return;
		}

		TargetPreferences targetPreferences = TargetPreferences.getInstance();
		targetPreferences.setTarget3rdPartyId(thirdPartyId);
	}

	/**
	 * Method to retrieve the currently set TargetVEC third party ID
	 */
	public static String getThirdPartyId() {
		if (AdobeTargetUIEditor.getInstance() == null) {
			Log.w(TAG, "Target get third partyId failed - Target Mobile library not initialized.");
			return null;
		}

		TargetPreferences targetPreferences = TargetPreferences.getInstance();
		return targetPreferences.getTarget3rdPartyId();
	}

	/**
	 * registerExtension: Internal method to initialize the TargetVEC library.
	 *
	 * @param application the Application instance
	 * @param configurationData the Application's configuration data
	 *
	 */
	private static void registerExtension(final Application application,
										  final Map<String, String> configurationData) {
		setStrictMode();

		// Validation runs before init, so invalid data leaves the editor uninitialized.
		if (!validateConfigData(configurationData)) {
			return;
		}

		AdobeTargetUIEditor.init(application, configurationData);

		setParameters();

		AdobeTargetUIEditor.getInstance().onExtensionRegisteredWithConfig();
	}

	/**
	 * setParameters: Internal method to apply stored request parameters to the preferences.
	 */
	private static void setParameters() {

		// Null values are skipped, so this never clears values already in preferences.
		if (globalRequestParameters != null) {
			TargetPreferences.getInstance().setGlobalRequestParams(globalRequestParameters);
		}

		if (requestParameters != null) {
			TargetPreferences.getInstance().setRequestParams(requestParameters);
		}

	}

	/**
	 * setStrictMode: Intentionally does nothing.
	 */
	private static void setStrictMode() {
	}

	/**
	 * Method that checks the configuration data passed by the app's registration call.
	 * This data need to meet the following conditions:
	 *
	 * 1. The data cannot be null or empty.
	 * 2. The 'experienceCloud.org' key needs to be present.
	 * 3. The 'target.clientCode' key needs to be present.
	 *
	 * @return boolean indicating whether the data passes verification or not.
	 */
	private static boolean validateConfigData(final Map<String, String> configurationData) {
		if (ConfigUtil.isNullOrEmpty(configurationData)) {
			Log.e(TAG, "Please pass valid configuration data map for enabling the visual editor");
			return false;
		}

		// Only presence of the key is checked; a null or empty value passes.
		if (!configurationData.containsKey("experienceCloud.org")) {
			Log.e(TAG, "Please pass valid 'experienceCloud.org' for enabling the visual editor");
			return false;
		}

		if (!configurationData.containsKey("target.clientCode")) {
			Log.e(TAG, "Please pass valid 'target.clientCode' for enabling the visual editor");
			return false;
		}

		return true;
	}
}
