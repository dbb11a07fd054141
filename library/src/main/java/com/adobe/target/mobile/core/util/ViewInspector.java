/*
 * Walks an activity's view hierarchy and turns it into a list of property maps. getContentView
 * picks the window to read (a shown dialog fragment's, else the activity's), and flattenViewTree
 * lists that tree breadth-first. collectViewInfo then skips input fields, spinner items and views
 * inside pickers or navigation views, and builds a map of id, path selector, class name and
 * properties for each remaining view. Separately, attachScrollListeners makes every scroll view in
 * a flattened list refresh the editor when a touch ends, and getClickListener reads a view's click
 * listener through reflection.
 */
package com.adobe.target.mobile.core.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.adobe.target.mobile.core.AdobeTargetUIEditor;
import com.adobe.target.mobile.core.ViewConstants.Metadata;
import com.adobe.target.mobile.core.ViewConstants.Padding;
import com.adobe.target.mobile.core.ViewPathUtil;
import com.adobe.target.mobile.util.ColorFormatter;
import com.adobe.target.mobile.util.ConfigUtil;
import com.adobe.target.mobile.ViewTreeUtils;
import com.adobe.target.mobile.util.TextViewUtils;
import com.facebook.react.views.text.ReactTextView;
import com.facebook.react.views.view.ReactViewBackgroundDrawable;
import com.facebook.react.views.view.ReactViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewInspector {
    private static final String TAG = ViewInspector.class.getSimpleName();

    public static View getRootView(Activity activity) {
        if (activity == null) {
            return null;
        }
        // Returns the root of the activity window's decor view; a null activity gives null.
        return activity.getWindow().getDecorView().getRootView();
    }

    /**
     * Returns the content view of the activity, or of its first dialog fragment if one is shown.
     */
    public static View getContentView(Activity activity) {
        if (activity == null) {
            return null;
        }

        Window window = activity.getWindow();
        if (activity instanceof FragmentActivity) {
            // Only the first DialogFragment found is used, even if several are attached.
            DialogFragment dialogFragment = findDialogFragment((FragmentActivity) activity);
            // A fragment that shows no dialog (not created, dismissed or embedded) has none.
            if (dialogFragment != null && dialogFragment.getDialog() != null
                    && dialogFragment.getDialog().getWindow() != null) {
                window = dialogFragment.getDialog().getWindow();
            }
        }
        // Looks up the standard content frame under the chosen window's decor view, so for a shown
        // dialog it is the dialog's content, not the activity's.
        return window.getDecorView().findViewById(android.R.id.content);
    }

    /**
     * Breadth-first order: the root comes first, then its children in index order, then
     * grandchildren. Example: root A with children B and C, where B holds D, gives [A, B, C, D].
     * The root is added without a null check.
     */
    public static List<View> flattenViewTree(View rootView) {
        List<View> flatViewList = new ArrayList<>();
        List<View> queueList = new ArrayList<>();
        queueList.add(rootView);
        while (!queueList.isEmpty()) {
            View currentView = queueList.remove(0);
            flatViewList.add(currentView);

            // Add child views to queue, if any
            if (currentView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) currentView;
                for (int i = 0, j = viewGroup.getChildCount(); i < j; i++) {
                    View childView = viewGroup.getChildAt(i);
                    queueList.add(childView);
                }
            }
        }
        return flatViewList;
    }

    /**
     * Returns a string in one of two forms: the decimal color int for color drawables (opaque red
     * 0xFFFF0000 gives "-65536"), or the bitmap encoded by ConfigUtil for bitmap drawables. Any
     * other drawable, or no background, gives null.
     */
    public static String getBackgroundColor(final View view, Bitmap.CompressFormat compressFormat) {
        Drawable drawable = view.getBackground();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor() + "";
        } else if (ViewTreeUtils.isReactNativeAvailable() && drawable instanceof ReactViewBackgroundDrawable) {
            return ((ReactViewBackgroundDrawable) drawable).getColor() + "";
        } else if (drawable instanceof BitmapDrawable) {
            return ConfigUtil.encodeBitmap(((BitmapDrawable) drawable).getBitmap());
        } else {
            return null;
        }
    }

    /**
     * Builds a map keyed by the enum constant names in Metadata and Padding. Later puts for the
     * same key replace earlier ones, so type-specific background colors below override the generic
     * one.
     */
    private static Map<String, Object> getViewProperties(View view) {

        Map<String, Object> viewProperties = new HashMap<>();
        // This records whether any click listener is attached, not the view's clickable flag.
        viewProperties.put(Metadata.isClickable.name(), view.hasOnClickListeners());

        // The frame is only added for views attached to a window, so the key is absent for
        // detached views.
        if (ViewCompat.isAttachedToWindow(view)) {
            viewProperties.put(Metadata.frame.name(), ConfigUtil.getFrame(view));
        }

        viewProperties.put(Metadata.visibility.name(), view.getVisibility());
        viewProperties.put(Metadata.alpha.name(), view.getAlpha());
        viewProperties.put(Padding.paddingBottom.name(), (float) view.getPaddingBottom());
        viewProperties.put(Padding.paddingLeft.name(), (float) view.getPaddingLeft());
        viewProperties.put(Padding.paddingRight.name(), (float) view.getPaddingRight());
        viewProperties.put(Padding.paddingTop.name(), (float) view.getPaddingTop());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewProperties.put(Metadata.zIndex.name(), view.getZ());
        }

        // The string from getBackgroundColor is told apart by parsing. "-65536" parses and is
        // stored as a formatted color under backgroundColor. An encoded bitmap fails to parse and
        // is stored as is under backgroundRes.
        String bgColor = ViewInspector.getBackgroundColor(view, Bitmap.CompressFormat.JPEG);

        if (bgColor != null) {
            try {
                viewProperties.put(Metadata.backgroundColor.name(), ColorFormatter.formatColor(Integer.parseInt(bgColor)));
            } catch (NumberFormatException e) {
                viewProperties.put(Metadata.backgroundRes.name(), bgColor);
            }
        }

        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // uppercase text
            if (TextViewUtils.isAllCaps(tv)) {
                viewProperties.put(Metadata.text.name(), tv.getText() != null ? tv.getText().toString().toUpperCase() : "");
            } else {
                viewProperties.put(Metadata.text.name(), tv.getText() != null ? tv.getText().toString() : "");
            }

            viewProperties.put(Metadata.textColor.name(), ColorFormatter.formatColor(tv.getCurrentTextColor()));
            viewProperties.put(Metadata.textSize.name(), tv.getTextSize());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewProperties.put(Metadata.maxLines.name(), tv.getMaxLines());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                viewProperties.put(Metadata.textAlignment.name(), tv.getTextAlignment());
            }
            // To check html content
            viewProperties.put(Metadata.htmlContent.name(), getHtmlContent(tv));

            // A React text view's background colour is the one its background drawable holds.
            if (ViewTreeUtils.isReactNativeAvailable() && view instanceof ReactTextView
                    && view.getBackground() instanceof ReactViewBackgroundDrawable) {
                viewProperties.put(Metadata.backgroundColor.name(), ColorFormatter.formatColor(
                        ((ReactViewBackgroundDrawable) view.getBackground()).getColor()));
            }


        }


        // The isImage key is only added when an image is set; it is never stored as false.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            viewProperties.put(Metadata.isImage.name(), true);
        }

        if (view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) view;
            // Gravity is read only on API 24 and above, so the key is missing on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                viewProperties.put(Metadata.gravity.name(), layout.getGravity());
            }
            viewProperties.put(Metadata.orientation.name(), layout.getOrientation());
            viewProperties.put(Metadata.weightSum.name(), layout.getWeightSum());
        }
        if (view instanceof RelativeLayout) {
            RelativeLayout layout = (RelativeLayout) view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                viewProperties.put(Metadata.gravity.name(), layout.getGravity());
            }
        }
        // CheckBox and RadioButton are tested separately, and both store their checked state under
        // the same isChecked key.
        if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            viewProperties.put(Metadata.isChecked.name(), checkBox.isChecked());
        }
        if (view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) view;
            viewProperties.put(Metadata.isChecked.name(), radioButton.isChecked());
        }

        // React view groups report their color unformatted here, overriding any formatted
        // backgroundColor, unless the background is a layer drawable.
        if (ViewTreeUtils.isReactNativeAvailable() && view instanceof ReactViewGroup) {
            ReactViewGroup reactViewGroup = (ReactViewGroup) view;
            if (!(reactViewGroup.getBackground() instanceof LayerDrawable)) {
               viewProperties.put(Metadata.backgroundColor.name(), (reactViewGroup.getBackgroundColor()));
            }
        }
        return viewProperties;
    }

    /**
     * Keeps the input order and skips ignored views. Each entry holds the property map, the view
     * id (View.NO_ID, -1, when none is set), a path selector built from viewName, and the view's
     * simple class name.
     */
    public static List<Map<String, Object>> collectViewInfo(List<View> flatViews, String viewName) {
        List<Map<String, Object>> viewListModel = new ArrayList<>();

        for (View view : flatViews) {
            if (isIgnoredView(view)) {
                continue;
            }

            Map<String, Object> viewModel = new HashMap<>();
            Map<String, Object> propertyMap = getViewProperties(view);
            viewModel.put(Metadata.properties.name(), propertyMap);

            viewModel.put(Metadata.id.name(), view.getId());
            viewModel.put(Metadata.selector.name(), ViewPathUtil.buildViewPath(view, viewName));
            viewModel.put(Metadata.cssSelector.name(), view.getClass().getSimpleName());

            viewListModel.add(viewModel);
        }
        return viewListModel;
    }

    /**
     * Reads the private View.mListenerInfo field, then its mOnClickListener field, through
     * reflection. It returns null when the view has no listener info or no click listener, and
     * when any reflective step throws, which is logged as a warning. The cast to T is unchecked,
     * so a wrong T fails only where the caller uses the result.
     */
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static <T extends View.OnClickListener> T getClickListener(View v) {
        try {
            View.OnClickListener retrievedListener = null;
            String viewStr = "android.view.View";
            Field field = Class.forName(viewStr).getDeclaredField("mListenerInfo");

            Object listenerInfo = null;
            if (field != null) {
                field.setAccessible(true);
                listenerInfo = field.get(v);
            }

            final String clazzName = "android.view.View$ListenerInfo";
            field = Class.forName(clazzName).getDeclaredField("mOnClickListener");

            if (field != null && listenerInfo != null) {
                retrievedListener = (View.OnClickListener) field.get(listenerInfo);
            }
            return (T) retrievedListener;
        } catch (Exception ex) {
            Log.w(TAG, "Click listener error", ex);
        }

        return null;
    }


    private static String getHtmlContent(TextView view) {
        return TextViewUtils.getHtmlContent(view);
    }

    /**
     * A color drawable gives the hex of its color; any other or missing background gives the hex
     * of 0.
     */
    public static String getBackgroundHex(View view) {
        Drawable drawable = view.getBackground();
        if (drawable != null && drawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) drawable).getColor();
            return ColorFormatter.toHex(color);
        }
        return ColorFormatter.toHex(0);
    }


    private static DialogFragment findDialogFragment(FragmentActivity fragmentActivity) {
        // Returns the first DialogFragment in the support fragment manager's list order, whether
        // or not it currently shows a dialog, or null if none exists.
        for (Fragment fragment : fragmentActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }


    /**
     * attach touch listener
     *
     * @param flatViews views to scan for scroll views
     * @param editor editor refreshed when a touch on a scroll view ends
     */
    public static void attachScrollListeners(List<View> flatViews, AdobeTargetUIEditor editor) {
        // Each scroll view gets a new touch listener that replaces any touch listener it already
        // had.
        for (View v : flatViews) {
            if (v instanceof ScrollView) {
                v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only a full release or a cancel triggers a refresh; a second finger
                        // lifting arrives as ACTION_POINTER_UP and does not match.
                        int action = motionEvent.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                editor.refresh();
                                break;
                        }
                        // Returning false leaves the event unconsumed, so the scroll view still
                        // handles the touch and scrolls normally.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Skips text inputs, toggle buttons, views whose direct parent is a Spinner, and anything
     * nested in a date picker, time picker or navigation view.
     */
    private static boolean isIgnoredView(View view) {
        return view instanceof EditText || view instanceof ToggleButton
                || view.getParent() instanceof Spinner || isInsidePicker(view);
    }

    private static boolean isInsidePicker(View view) {
        // Walks up one parent per call. The walk stops with false when the parent is missing or is
        // not a ViewGroup, such as the window's root holder. It stops with true at a DatePicker,
        // TimePicker or NavigationView parent, and with false once it reaches the content frame,
        // so ancestors above the content frame are not examined.
        ViewParent parent = view.getParent();
        if (parent == null || !(parent instanceof ViewGroup)) {
            return false;
        } else if (parent instanceof DatePicker || parent instanceof TimePicker) {
            return true;
        } else if (parent instanceof NavigationView) {
            return true;
        } else if (view.getId() == android.R.id.content) {
            return false;
        } else {
            return isInsidePicker((View) parent);
        }
    }

}
