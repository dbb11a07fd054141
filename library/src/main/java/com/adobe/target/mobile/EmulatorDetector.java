package com.adobe.target.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EmulatorDetector does the emulator heuristics by assigning the score which denotes the possibility of the device being an emulator.
 */
class EmulatorDetector {

    private Context context;
    /**
     * Counts one point per matching build property and one for AC charging, giving a score from 0
     * to 8.
     */
    private int emulatorScore = 0;

    // HashMap of all known values, keyed by the list so that equal build values each count
    private Map<List<String>, String> knownValues = new HashMap<>();

    // Predefined values for the different tests
    private List<String> productValues = Arrays.asList("sdk_google", "Droid4X", "sdk_x86", "sdk", "Andy", "vbox86p", "ttVM_Hdragon", "google_sdk", "nox");
    private List<String> manufacturerValues = Arrays.asList("nox", "unknown", "Genymotion", "TiantianVM", "Andy", "MIT");
    private List<String> brandValues = Arrays.asList("Andy", "generic", "TTVM", "generic_x86");
    private List<String> deviceValues = Arrays.asList("vbox86p", "ttVM_Hdragon", "generic", "generic_x86", "Andy", "nox", "generic_x86_64", "Droid4X");
    private List<String> modelValues = Arrays.asList("TiantianVM", "Droid4X", "Android SDK built for x86", "Andy", "google_sdk", "Android SDK built for x86_64", "sdk");
    private List<String> hardwareValues = Arrays.asList("ranchu", "ttVM_x86", "nox", "vbox86", "goldfish");
    private List<String> fingerprintValues = Arrays.asList("vbox86p", "generic/vbox86p/vbox86p", "generic_x86_64", "generic/google_sdk/generic", "generic/sdk/generic", "ttVM_Hdragon", "generic_x86/sdk_x86/generic_x86", "Andy");

    /**
     * The constructor computes the score immediately, so it has to run with a usable context.
     */
    EmulatorDetector(final Context context) {
        // set the context
        this.context = context;

        // map the values
        knownValues.put(productValues, Build.PRODUCT);
        knownValues.put(manufacturerValues, Build.MANUFACTURER);
        knownValues.put(brandValues, Build.BRAND);
        knownValues.put(deviceValues, Build.DEVICE);
        knownValues.put(modelValues, Build.MODEL);
        knownValues.put(hardwareValues, Build.HARDWARE);
        knownValues.put(fingerprintValues, Build.FINGERPRINT);

        // Calculate the score
        calculateScore();
    }


    /**
     * Returns the emulator score
     *
     * @return int result
     */
    int getEmulatorScore() {
        return emulatorScore;
    }


    /**
     * Calculates the emulator score
     */
    private void calculateScore() {
        try {
            for (Map.Entry<List<String>, String> entry : knownValues.entrySet()) {
                if (TargetUtils.containsIgnoreCase(entry.getValue(), entry.getKey())) {
                    emulatorScore++;
                }
            }

            // Battery status and charging score
            final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver lets the sticky battery broadcast be read once without registering
            // for updates.
            final Intent batteryStatus = context.registerReceiver(null, intentFilter);

            if (batteryStatus == null) {
                return;
            }

            final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            // Plugged into AC power?
            final int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            final boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

            // Only charging or full on AC power adds a point; USB or wireless power does not.
            if (isCharging && acCharge) {
                emulatorScore++;
            }
        } catch (Exception ex) {
            Logger.warning(TargetConstants.TAG, "Failure while calculating the device strength" + ex);
        }
    }
}
