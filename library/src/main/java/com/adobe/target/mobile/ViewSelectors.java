/*
 * Turns a view's place in the activity tree into a text selector and resolves such a selector back
 * to a view. buildSelector walks from a view up to the content view, recording each level's class
 * name and child index, and findViewBySelector splits the text and descends from the content view
 * by those indexes. Only the indexes steer the lookup; the class names and the name before "@" are
 * not checked.
 */
package com.adobe.target.mobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Arrays;

class ViewSelectors {

    /**
     * The result has the form name@content>Class:index...; a TextView at index 2 of a LinearLayout
     * at index 0 of the content view gives "Main@content>LinearLayout:0>TextView:2".
     */
    static String buildSelector(View child, String viewName) {
        StringBuilder selectorBuilder = new StringBuilder();

        View currentView = child;

        while (true) {
            ViewParent parent = currentView.getParent();

            // The content view ends the walk and is not written as a part, so passing the content
            // view itself gives only "name@content".
            if (currentView.getId() == android.R.id.content) {
                break;
            }

            int childIndex = indexOfChildView((View) parent, currentView);

            String selectorPart = ">" + currentView.getClass().getSimpleName() + ":" + childIndex;

            selectorBuilder.insert(0, selectorPart);

            currentView = (View) currentView.getParent();
        }

        selectorBuilder.insert(0, viewName + "@" + "content");

        return selectorBuilder.toString();
    }

    static View findViewBySelector(String selector, Activity activity) {
        String[] selectorParts = selector.split("@");

        if (selectorParts.length < 2) {
            return null;
        }

        String[] hierarchyInfo = selectorParts[1].split(">");
        //we are skiping the activity for now.
        View rootView = null;
        // A root part other than "content" leaves rootView null, which makes findChildView return
        // null.
        if (hierarchyInfo[0].equalsIgnoreCase("content")) {
            rootView = ViewTreeUtils.getContentView(activity);
        }

        String[] childHierarchyInfo = Arrays.copyOfRange(hierarchyInfo, 1, hierarchyInfo.length);

        // A selector of only "activity@content" is the content view itself.
        return childHierarchyInfo.length == 0 ? rootView : findChildView(rootView, childHierarchyInfo);
    }

    private static View findChildView(View parent, String[] hierarchyInfo) {
        if (!(parent instanceof ViewGroup)) {
            return null;
        }

        String[] childInfo = hierarchyInfo[0].split(":");

        // A part such as "TextView:2" picks child 2; an out-of-range index gives null, which ends
        // the descent with null at the next level.
        View child = ((ViewGroup) parent).getChildAt(Integer.parseInt(childInfo[1]));

        if (hierarchyInfo.length > 1) {
            return findChildView(child,
                    Arrays.copyOfRange(hierarchyInfo, 1, hierarchyInfo.length));
        }

        return child;
    }

    /**
     * Returns the position of child among parent's children, or -1 when parent is not a ViewGroup.
     */
    private static int indexOfChildView(View parent, View child) {
        if (!(parent instanceof ViewGroup)) {
            return -1;
        }

        int index = -1;

        ViewGroup parentView = ((ViewGroup) parent);

        for (int i = 0; i < parentView.getChildCount(); i++) {
            View childView = parentView.getChildAt(i);
            index++;
            if (childView == child) {
                break;
            }
        }

        return index;

    }
}
