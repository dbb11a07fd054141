/*
 * Keeps one highlight overlay view, inflated once from a layout, and adds it to or removes it from
 * an activity's decor view. Attach and detach check for the view among the decor's children first,
 * so repeated calls do nothing, and failures are logged rather than thrown.
 */
package com.adobe.target.mobile.highlight;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.target.mobile.platform.R;

public class Highlighter {

    private static Highlighter instance;
    private static String tag = Highlighter.class.getSimpleName();

    private View highlightView;

    private Highlighter(Context context) {
        highlightView = createView(context);
    }

    /**
     * Only the context from the first call is used to inflate the view; later contexts are
     * ignored.
     */
    public static Highlighter getInstance(Context context) {
        if (instance == null) {
            instance = new Highlighter(context);
        }
        return instance;
    }

    public void attach(Activity activity) {
        try {
            ViewGroup activityRootView = (ViewGroup)activity.getWindow().getDecorView();
            int idx = activityRootView.indexOfChild(highlightView);
            // addView throws if the view still has another activity as parent, so detach from the
            // previous activity first; the catch only logs that case.
            if (idx == -1) {
                activityRootView.addView(highlightView);
            }
        } catch (Exception e) {
            Log.e(tag, "Unable to attach highlighter");
        }
    }

    public void detach(Activity activity) {
        try {
            ViewGroup activityRootView = (ViewGroup)activity.getWindow().getDecorView();
            int idx = activityRootView.indexOfChild(highlightView);
            if (idx != -1) {
                activityRootView.removeView(highlightView);
            }
        } catch (Exception e) {
            Log.e(tag, "Unable to detach highlighter");
        }

    }

    private View createView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.layout_editor_highlighting, null);
    }
}
