package com.adobe.target.mobile.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.adobe.target.mobile.core.util.ViewInspector;

import java.util.Arrays;

/**
 * Utility methods to build and find views by view path
 */
public class ViewPathUtil {

    private static final String LOG_TAG = ViewPathUtil.class.getSimpleName();

    /**
     * Builds view path for the target view formatted as below:
     *
     * <pre>
     *     activity-name@content>parent-view-class-name:parent-view-index>target-view-class-name:target-view-index
     * </pre>
     *
     * Where {@code >} denotes parent-child hierarchy between the views and this pattern is repeated recursively
     * between the content view and the {@code targetView} building a complete chain.
     */
    public static String buildViewPath(View targetView, String activityName) {
        String viewPath = "";
        View currentView = targetView;
        ViewParent parent;

        // Climbs parent by parent until the android content view. Assumes the target lies under
        // it; otherwise the cast to View fails when the climb reaches a parent that is not a View.
        while (true) {
            parent = currentView.getParent();

            if (currentView.getId() == android.R.id.content) {
                return activityName + "@" + "content" + viewPath;
            }
            int index = indexOfChild((View) parent, currentView);
            // Each step is prepended, so the path reads from the content view down to the target,
            // e.g. "Main@content>LinearLayout:0>Button:2".
            viewPath = ">" + currentView.getClass().getSimpleName() + ":" + index + viewPath;
            currentView = (View) currentView.getParent();
        }
    }

    /**
     * Find a View in an Activity view hierarchy given a view path.
     * @param path should have the following format
     * {@code activityName}@{@code mountPointClassName}:{@code mountPointIndex}>{@code targetViewClassName}:{@code targetViewIndex}>{@code xxxxx}:{@code mmmm}
     * @param activity activity to search in
     * @return target view if found else null.
     */
    public static View findViewByPath(String path, Activity activity) {
        String[] parts = path.split("@"); // ActivityName | Rest of the path
        if(parts.length < 2) {
            return null;
        }
        String[] pathElements = parts[1].split(">");
        View rootView = null;

        // Only "content" roots are resolved; any other root leaves rootView null and gives null.
        if((pathElements[0]).equalsIgnoreCase("content")) {
           rootView = ViewInspector.getContentView(activity);
        }
        // A path of only "activity@content" is the content view itself.
        return pathElements.length == 1 ? rootView
                : findChildByPath(rootView, Arrays.copyOfRange(pathElements, 1, pathElements.length));
    }

    private static View findChildByPath(View parent, String[] paths) {
        if (parent == null || !(parent instanceof ViewGroup)) {
            return null;
        }

        String[] parts = paths[0].split(":"); // ClassName | Index
        // The class name is not checked; only the child index is used, and an out-of-range index
        // yields null.
        View child = ((ViewGroup) parent).getChildAt(Integer.parseInt(parts[1]));

        if (paths.length > 1) {
            return findChildByPath(child, Arrays.copyOfRange(paths, 1, paths.length));
        }
        return child;
    }

    private static int indexOfChild(View parent, View child) {
        if (parent instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) parent;
            int count = parentView.getChildCount();
            int index = -1;
            // If the child is not found, the loop ends with index = count - 1 instead of -1.
            for (int i = 0; i < count; i++) {
                View currentChild = parentView.getChildAt(i);
                index++;
                if (currentChild == child) {
                    break;
                }
            }
            return index;
        }
        return -1;
    }
}
