/*
 * Reads an activity's view tree and turns each view into a map of properties. collectDescendants
 * gathers views breadth-first, and buildElementMaps drops excluded views and stores, for each
 * remaining view, a property map from buildProperties, its id, a selector from ViewSelectors and
 * its class name. getContentView prefers the content view of a showing dialog fragment's window
 * over the activity's own. React Native views get extra handling only when the React classes load,
 * and ScrollViews can be hooked to refresh views through the TargetManager once a touch ends.
 */
package com.adobe.target.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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

import com.facebook.react.views.text.ReactTextView;
import com.facebook.react.views.view.ReactViewBackgroundDrawable;
import com.facebook.react.views.view.ReactViewGroup;
import com.adobe.target.mobile.util.ColorFormatter;
import com.adobe.target.mobile.util.TextViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewTreeUtils {

    /**
     * All three classes must load for isReactNativeAvailable to return true.
     */
    private static final String[] reactClassNames = new String[]{
            "com.facebook.react.views.text.ReactTextView",
            "com.facebook.react.views.view.ReactViewBackgroundDrawable",
            "com.facebook.react.views.view.ReactViewGroup"
    };

    /**
     * Returns null for a null activity, otherwise the root of the decor view hierarchy.
     */
    static View getRootView(Activity activity) {
        if (activity == null) {
            return null;
        }
        return activity.getWindow().getDecorView().getRootView();
    }

    /**
     * For a FragmentActivity whose first dialog fragment has a dialog with a window, that window's
     * content view is returned instead of the activity's, so an open dialog is what gets read.
     */
    static View getContentView(Activity activity) {
        if (activity == null) {
            return null;
        }

        Window activityWindow = activity.getWindow();

        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;

            DialogFragment dialogFragment = ViewTreeUtils.findDialogFragment(fragmentActivity);

            if (dialogFragment != null && dialogFragment.getDialog() != null
                    && dialogFragment.getDialog().getWindow() != null) {
                activityWindow = dialogFragment.getDialog().getWindow();
            }
        }


        return activityWindow.getDecorView().findViewById(android.R.id.content);

    }

    /**
     * Breadth-first: for a root with children A and B, where A has child C, the list is root, A,
     * B, C, and the starting view is always first.
     */
    static List<View> collectDescendants(View view) {
        List<View> descendants = new ArrayList<>();

        List<View> targetViews = new ArrayList<>();
        targetViews.add(view);

        while (!targetViews.isEmpty()) {
            View target = targetViews.remove(0);

            descendants.add(target);

            if (!(target instanceof ViewGroup)) {
                continue;
            }

            ViewGroup viewGroup = (ViewGroup) target;
            int childCount = viewGroup.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);

                targetViews.add(child);
            }
        }

        return descendants;
    }

    /**
     * Returns a colour as a decimal int string, a bitmap background as Base64 text, and null for
     * no background or any other drawable type.
     */
    static String getBackgroundColorString(View view) {
        if (view == null) {
            return null;
        }

        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable == null) {
            return null;
        }

        if (backgroundDrawable instanceof ColorDrawable) {
            // Opaque red gives "-65536", since colour ints with full alpha are negative.
            return ((ColorDrawable) backgroundDrawable).getColor() + "";
        } else if (isReactNativeAvailable() && backgroundDrawable instanceof ReactViewBackgroundDrawable) {
            return ((ReactViewBackgroundDrawable) backgroundDrawable).getColor() + "";
        } else if (backgroundDrawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) backgroundDrawable;
            return TargetUtils.bitmapToBase64(bitmapDrawable.getBitmap());
        } else {
            return null;
        }
    }

    /**
     * Before KitKat there is no isAttachedToWindow, so a non-null window token stands for being
     * attached.
     */
    private static boolean isAttached(View view) {
        if (view == null) {
            return false;
        }

        boolean attached;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            attached = view.isAttachedToWindow();
        } else {
            attached = view.getWindowToken() != null;
        }

        return attached;
    }

    /**
     * Properties go from general ones to type-specific ones, and later puts overwrite earlier
     * values under the same key, such as the background colour of React views.
     */
    private static Map<String, Object> buildProperties(View view) {
        Map<String, Object> properties = new HashMap<>();

        properties.put(OfferConstants.PropertyKey.IS_CLICKABLE.getValue(), view.hasOnClickListeners());

        // Bounds are recorded only for views attached to a window.
        if (isAttached(view)) {
            properties.put(OfferConstants.PropertyKey.FRAME.getValue(), TargetUtils.getViewBounds(view));
        }

        properties.put(OfferConstants.PropertyKey.VISIBILITY.getValue(), view.getVisibility());
        properties.put(OfferConstants.PropertyKey.ALPHA.getValue(), view.getAlpha());

        properties.put(OfferConstants.PaddingKey.PADDING_BOTTOM.getValue(),
                (float) view.getPaddingBottom());
        properties.put(OfferConstants.PaddingKey.PADDING_LEFT.getValue(),
                (float) view.getPaddingLeft());
        properties.put(OfferConstants.PaddingKey.PADDING_RIGHT.getValue(),
                (float) view.getPaddingRight());
        properties.put(OfferConstants.PaddingKey.PADDING_TOP.getValue(), (float) view.getPaddingTop());

        // Keys guarded by SDK checks are absent from the map on older devices rather than set to a
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            properties.put(OfferConstants.PropertyKey.Z_INDEX.getValue(), view.getZ());
        }

        String backgroundColorStr = ViewTreeUtils.getBackgroundColorString(view);
        if (backgroundColorStr != null) {
            // Colour strings parse as ints and are stored formatted under BACKGROUND_COLOR; Base64
            // bitmap text fails to parse and is stored under BACKGROUND_RES instead.
            try {
                properties.put(OfferConstants.PropertyKey.BACKGROUND_COLOR.getValue(), ColorFormatter.formatColor(Integer.parseInt(backgroundColorStr)));
            } catch (NumberFormatException numberFormatException) {
                properties.put(OfferConstants.PropertyKey.BACKGROUND_RES.getValue(), backgroundColorStr);
            }
        }


        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            // All-caps text views display their text in upper case, so the same case is recorded;
            // a null text is recorded as an empty string.
            if (TextViewUtils.isAllCaps(textView)) {
                properties.put(OfferConstants.PropertyKey.TEXT.getValue(),
                        textView.getText() != null ?
                                textView.getText().toString().toUpperCase() : "");
            } else {
                properties.put(OfferConstants.PropertyKey.TEXT.getValue(),
                        textView.getText() != null ?
                                textView.getText().toString() : "");
            }


            properties.put(OfferConstants.PropertyKey.TEXT_COLOR.getValue(),
                    ColorFormatter.formatColor(textView.getCurrentTextColor()));
            properties.put(OfferConstants.PropertyKey.TEXT_SIZE.getValue(), textView.getTextSize());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                properties.put(OfferConstants.PropertyKey.MAX_LINES.getValue(), textView.getMaxLines());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                properties.put(OfferConstants.PropertyKey.TEXT_ALIGNMENT.getValue(),
                        textView.getTextAlignment());
            }

            properties.put(OfferConstants.PropertyKey.HTML_CONTENT.getValue(),
                    getTextHtml(textView));

            if (isReactNativeAvailable() && view instanceof ReactTextView
                    && view.getBackground() instanceof ReactViewBackgroundDrawable) {
                // A React text view's background colour is the one its background drawable holds.
                properties.put(OfferConstants.PropertyKey.BACKGROUND_COLOR.getValue(), ColorFormatter.formatColor(
                        ((ReactViewBackgroundDrawable) view.getBackground()).getColor()));
            }
        }

        // Marked as an image only when an ImageView has a drawable set; otherwise IS_IMAGE is
        // absent.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            properties.put(OfferConstants.PropertyKey.IS_IMAGE.getValue(), true);
        }

        if (view instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                properties.put(OfferConstants.PropertyKey.GRAVITY.getValue(), linearLayout.getGravity());
            }
            properties.put(OfferConstants.PropertyKey.ORIENTATION.getValue(),
                    linearLayout.getOrientation());
            properties.put(OfferConstants.PropertyKey.WEIGHT_SUM.getValue(), linearLayout.getWeightSum());
        }

        if (view instanceof RelativeLayout) {
            RelativeLayout relativeLayout = (RelativeLayout) view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                properties.put(OfferConstants.PropertyKey.GRAVITY.getValue(), relativeLayout.getGravity());
            }
        }

        // CheckBox and RadioButton are also TextViews, so they carry the text properties as well
        // as IS_CHECKED.
        if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            properties.put(OfferConstants.PropertyKey.IS_CHECKED.getValue(), checkBox.isChecked());
        }

        if (view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) view;
            properties.put(OfferConstants.PropertyKey.IS_CHECKED.getValue(), radioButton.isChecked());
        }

        if (isReactNativeAvailable() && view instanceof ReactViewGroup) {
            ReactViewGroup reactViewGroup = (ReactViewGroup) view;

            Drawable drawable = reactViewGroup.getBackground();
            // For a React view group without a layered background, the colour is stored as
            // getBackgroundColor returns it, replacing any value set above.
            if (!(drawable instanceof LayerDrawable)) {
                properties.put(OfferConstants.PropertyKey.BACKGROUND_COLOR.getValue(), reactViewGroup.getBackgroundColor());
            }
        }

        return properties;
    }

    /**
     * Views keep their given order; excluded ones are skipped, so the output can be shorter than
     * the input.
     */
    static List<Map<String, Object>> buildElementMaps(List<View> views, String viewName) {
        List<Map<String, Object>> elementMaps = new ArrayList<>();
        for (View view : views) {
            if (isExcluded(view)) {
                continue;
            }

            Map<String, Object> elementMap = new HashMap<>();

            Map<String, Object> properties = ViewTreeUtils.buildProperties(view);

            elementMap.put(OfferConstants.PropertyKey.PROPERTIES.getValue(), properties);

            elementMap.put(OfferConstants.PropertyKey.ID.getValue(), view.getId());

            // The selector lets findViewBySelector lead back from this entry to the view.
            elementMap.put(OfferConstants.PropertyKey.SELECTOR.getValue(),
                    ViewSelectors.buildSelector(view, viewName));

            elementMap.put(OfferConstants.PropertyKey.CSS_SELECTOR.getValue(),
                    view.getClass().getSimpleName());

            elementMaps.add(elementMap);
        }

        return elementMaps;
    }

    /**
     * Reads the private mListenerInfo field of View and then its mOnClickListener by reflection;
     * if either step fails, the error is logged and null is returned. The cast to T is unchecked,
     * so a wrong T fails at the caller.
     */
    static <T extends View.OnClickListener> T getOnClickListener(View view) {
        View.OnClickListener listener = null;

        try {
            Class<?> viewClass = Class.forName("android.view.View");
            Field field = viewClass.getDeclaredField("mListenerInfo");
            Object listenerInfo = null;

            if (field != null) {
                field.setAccessible(true);
                listenerInfo = field.get(view);
            }

            Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
            Field listenerField = listenerInfoClass.getDeclaredField("mOnClickListener");
            if (listenerField != null && listenerInfo != null) {
                listener = (View.OnClickListener) listenerField.get(listenerInfo);
            }
        } catch (Exception e) {
            Logger.error(TargetConstants.TAG, "Click listener error : " + e);
        }

        return (T) listener;
    }

    private static String getTextHtml(TextView textView) {
        return TextViewUtils.getHtml(textView);
    }

    /**
     * Any background that is not a plain colour reports the hex of transparent.
     */
    static String getBackgroundHex(View view) {
        Drawable drawable = view.getBackground();

        if (drawable instanceof ColorDrawable) {
            return ColorFormatter.toHex((((ColorDrawable) drawable).getColor()));
        } else {
            return ColorFormatter.toHex((Color.TRANSPARENT));
        }
    }

    /**
     * Returns the first DialogFragment in the support fragment manager's list, or null if there is
     * none.
     */
    private static DialogFragment findDialogFragment(FragmentActivity activity) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        List<Fragment> fragments = supportFragmentManager.getFragments();

        DialogFragment dialogFragment = null;
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment) {
                dialogFragment = (DialogFragment) fragment;
                break;
            }
        }
        return dialogFragment;
    }

    /**
     * setOnTouchListener replaces any touch listener the ScrollView already had.
     */
    static void attachScrollListeners(List<View> views, final TargetManager manager) {
        for (View view : views) {
            if (view instanceof ScrollView) {
                ((ScrollView) view).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A refresh follows only when the gesture ends, by lifting or cancelling,
                        // not on each move.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                manager.refreshViews();
                                break;
                        }

                        // Returning false leaves the event unconsumed, so the ScrollView still
                        // scrolls.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Skips text inputs, toggle buttons, direct children of a Spinner and anything inside a
     * DatePicker or TimePicker.
     */
    private static boolean isExcluded(View view) {
        return
                view instanceof EditText ||
                        view instanceof ToggleButton ||
                        view.getParent() instanceof Spinner ||
                        hasExcludedAncestor(view);
    }

    /**
     * Climbs parent by parent, checking each parent for a date or time picker, and stops without a
     * match once it reaches the content view.
     */
    private static boolean hasExcludedAncestor(View view) {
        ViewParent viewParent = view.getParent();

        if (!(viewParent instanceof ViewGroup)) {
            return false;
        }

        ViewGroup viewParentGroup = (ViewGroup) viewParent;

        if (viewParentGroup instanceof DatePicker ||
                viewParentGroup instanceof TimePicker) {
            return true;
        }

        if (view.getId() == android.R.id.content) {
            return false;
        } else {
            return hasExcludedAncestor(viewParentGroup);
        }
    }

    /**
     * Only ClassNotFoundException is caught, and the lookup runs again on every call with nothing
     * cached.
     */
    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Called before each React instanceof check so that the React types are resolved only when
     * they can be loaded.
     */
    public static boolean isReactNativeAvailable() {
        for (String className : ViewTreeUtils.reactClassNames) {
            if (!isClassAvailable(className)) {
                return false;
            }
        }
        return true;
    }

}
