/*
 * Shows a short toast with the message on the activity, doing nothing when the activity is null or
 * the message is empty.
 */
package com.adobe.target.mobile;

import android.app.Activity;
import android.widget.Toast;

class TargetToastUtils {

    static void showToast(final Activity activity, final String message) {
        if (activity == null || TargetUtils.isNullOrEmpty(message)) {
            return;
        }

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
