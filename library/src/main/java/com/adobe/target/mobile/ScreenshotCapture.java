/*
 * Produces one bitmap of everything an activity shows, including other windows it owns.
 * getWindowList reads the window manager's root views and layout params through reflection, shifts
 * their bounds so the smallest left and top become 0, and orders each parent window before its
 * panel. captureActivity then sizes a bitmap to cover all windows, and drawAll paints them in list
 * order on the main thread, so later windows land on top. When the last window is not a panel, a
 * plain capture of the activity's root view is used instead.
 */
package com.adobe.target.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Takes screenshots of an activity, including its other windows, by reading the window manager's roots.
 */
public final class ScreenshotCapture {

    /**
     * Captures the screenshot of a given activity object.
     *
     * @param activity Instance of the activity to be captured.
     * @return {@code Bitmap} The captured bitmap image of the given
     * activity object.
     */
    public static Bitmap capture(final Activity activity) {
        if (activity == null) {
            Logger.error(TargetConstants.TAG, "Activity object can not be null.");
            return null;
        }
        return captureActivity(activity);
    }

    /**
     * Draws the activity's visible windows into one bitmap, each at its position on screen.
     *
     * @param activity Used to capture screen contents.
     * @return {@code Bitmap} The captured image. If the screenshot can
     *                       not be generated, return null.
     */
    private static Bitmap captureActivity(final Activity activity) {
        // An empty list, whether from failed reflection or from no shown windows, ends the capture
        // with null.
        List<WindowInfo> windowInfoList = getWindowList(activity);
        if (windowInfoList.isEmpty()) {
            Logger.error(TargetConstants.TAG, "Exception in capturing view data.");
            return null;
        }
        int width = Integer.MIN_VALUE;
        int height = Integer.MIN_VALUE;

        // Only the last window after reordering is checked; if it is not a TYPE_APPLICATION panel,
        // HighlighterOverlay captures the root view instead.
        if (!windowInfoList.get(windowInfoList.size() - 1).isPanelWindow()) {
            return HighlighterOverlay.captureScreenshot(
                    ViewTreeUtils.getRootView(activity));
        }

        // After offsetToOrigin, the bitmap size is the largest right and bottom edge: windows at
        // 0,0-1080,1920 and 100,500-980,1400 give 1080 by 1920. The list is non-empty here, so the
        // Integer.MIN_VALUE starting values are always replaced.
        for (final WindowInfo windowInfo : windowInfoList) {
            if (windowInfo.bounds.right > width) {
                width = windowInfo.bounds.right;
            }
            if (windowInfo.bounds.bottom > height) {
                height = windowInfo.bounds.bottom;
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        // Views are drawn on the main thread; from any other thread the drawing is posted there
        // and this thread waits for it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            drawAll(windowInfoList, bitmap);
        } else {
            captureOnUiThread(activity, windowInfoList, bitmap);
        }
        return bitmap;
    }

    /**
     * Blocks the caller until the posted drawing ends, and the latch is counted down in finally so
     * a failure while drawing still releases the wait. Errors are logged, and the bitmap is
     * returned with whatever was drawn.
     */
    private static void captureOnUiThread(final Activity activity,
            final List<WindowInfo> windowInfoList,
            final Bitmap bitmap) {
        try {
            final CountDownLatch latch = new CountDownLatch(1);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        drawAll(windowInfoList, bitmap);
                    } catch (Exception e) {
                        Logger.error(TargetConstants.TAG,
                                "Exception in main thread while taking screenshot.");
                    } finally {
                        latch.countDown();
                    }
                }
            });

            latch.await();

        } catch (Exception e) {
            Logger.error(TargetConstants.TAG, "Exception in taking screenshot.");
        }
    }

    /**
     * Draws the captured view of an activity to the given bitmap.
     *
     * @param windowInfoList List of {@code WindowInfo} for the given activity.
     * @param bitmap Bitmap to which the current state of the
     *               given activity gets drawn.
     */
    private static void drawAll(final List<WindowInfo> windowInfoList, final Bitmap bitmap) {
        // List order is paint order, which is why reorderWindows puts a parent before its panel.
        for (final WindowInfo windowInfo : windowInfoList) {
            drawWindow(windowInfo, bitmap);
        }
    }


    /**
     * Dim is a feature that makes everything except the window dark.
     * This method takes that into consideration while capturing the current view of an activity.
     *
     * @param windowInfo {@code WindowInfo} Information about a certain window owned by the
     *                                     given activity.
     * @param bitmap {@code Bitmap} The current view of the activity gets stored in this
     *               Bitmap.
     */
    private static void drawWindow(final WindowInfo windowInfo, final Bitmap bitmap) {
        // A dim-behind window first darkens everything already painted with black at alpha
        // MAX_COLOR_VALUE times dimAmount, for example half of it at 0.5, then draws itself
        // undimmed on top.
        if ((windowInfo.params.flags & LayoutParams.FLAG_DIM_BEHIND) == LayoutParams.FLAG_DIM_BEHIND) {
            final Canvas canvasDimBehind = new Canvas(bitmap);
            canvasDimBehind.drawARGB((int)
                    (TargetConstants.Quantity.MAX_COLOR_VALUE.getValue() * windowInfo.params.dimAmount), 0, 0, 0);
        }
        final Canvas canvas = new Canvas(bitmap);
        // Translating by the shifted bounds places each window at its screen position relative to
        // the bitmap's origin.
        canvas.translate(windowInfo.bounds.left, windowInfo.bounds.top);
        windowInfo.view.draw(canvas);
    }

    private static List<WindowInfo> getWindowList(final Activity activity) {
        final Object globalWindowManager;

        // The object holding the roots is read from one private field up to JELLY_BEAN and from
        // another after that; a failed read gives null, which leads to an empty result.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            globalWindowManager = readField("mWindowManager", activity.getWindowManager());
        } else {
            globalWindowManager = readField("mGlobal", activity.getWindowManager());
        }

        final Object rootsField = readField("mRoots", globalWindowManager);
        final Object paramsField = readField("mParams", globalWindowManager);
        final Object[] roots;
        final LayoutParams[] params;
        // From KITKAT the roots and params are read as lists and turned into arrays; before that
        // they are used as arrays directly. An empty params list becomes null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (rootsField == null) {
                return new ArrayList<WindowInfo>();
            }
            roots = ((List<?>) rootsField).toArray();

            final List<LayoutParams> paramsList = (List<LayoutParams>) paramsField;
            if (paramsList != null && !TargetUtils.isListEmpty(paramsList)) {
                params = paramsList.toArray(new LayoutParams[paramsList.size()]);
            } else {
                params = null;
            }
        } else {
            roots = (Object[]) rootsField;
            params = (LayoutParams[]) paramsField;
        }

        List<WindowInfo> windowInfoList = collectWindows(roots, params);
        if (windowInfoList.isEmpty()) {
            return Collections.emptyList();
        }
        offsetToOrigin(windowInfoList);
        reorderWindows(windowInfoList);

        return windowInfoList;
    }

    /**
     * roots and params are parallel, so entry i of params belongs to root i. Roots whose view is
     * missing or not shown are skipped, and each remaining view's bounds come from its on-screen
     * location plus its size.
     */
    private static List<WindowInfo> collectWindows(final Object[] roots, final LayoutParams[] params) {
        List<WindowInfo> windowInfoList = new ArrayList<WindowInfo>();
        if (roots == null) {
            return windowInfoList;
        }

        int length = roots.length;
        for (int i = 0; i < length; ++i) {
            final View decorView = (View) readField("mView", roots[i]);
            if (decorView == null || !decorView.isShown()) {
                continue;
            }
            final int[] location = new int[2];
            decorView.getLocationOnScreen(location);
            final int x = location[0];
            final int y = location[1];
            Rect bound = new Rect(x, y,
                    x + decorView.getWidth(),
                    y + decorView.getHeight());
            windowInfoList.add(new WindowInfo(decorView, bound, params[i]));
        }
        return windowInfoList;
    }

    /**
     * Shifts all bounds by the smallest left and the smallest top, so with tops 63 and 300 and
     * lefts 0 and 40, every rect moves up by 63 and stays in place horizontally.
     */
    private static void offsetToOrigin(final List<WindowInfo> windowInfoList) {
        int topOffset = Integer.MAX_VALUE;
        int leftOffset = Integer.MAX_VALUE;

        for (final WindowInfo windowInfo : windowInfoList) {
            if (windowInfo.bounds.top < topOffset) {
                topOffset = windowInfo.bounds.top;
            }
            if (windowInfo.bounds.left < leftOffset) {
                leftOffset = windowInfo.bounds.left;
            }
        }

        for (final WindowInfo windowInfo : windowInfoList) {
            windowInfo.bounds.offset(-leftOffset, -topOffset);
        }
    }

    /**
     * For each panel before the last entry, finds a later base application window with the same
     * token and moves it to the panel's index, so [panel P, activity A] with a shared token
     * becomes [A, P]. Remove plus insert keeps the size constant, so the fixed loop bound stays
     * valid.
     */
    private static void reorderWindows(final List<WindowInfo> windowInfoList) {
        if (windowInfoList.size() <= 1) {
            return;
        }
        final int length = windowInfoList.size() - 1;
        for (int i = 0; i < length; ++i) {
            WindowInfo child = windowInfoList.get(i);
            if (!child.isPanelWindow()) {
                continue;
            }
            final IBinder panelWindowToken = child.getToken();
            if (panelWindowToken == null) {
                // A panel without a token ends the whole pass, and later windows keep their
                // current order.
                return;
            }
            for (int j = i + 1; j < windowInfoList.size(); ++j) {
                WindowInfo parent = windowInfoList.get(j);
                if (!parent.isApplicationWindow() || parent.getToken() != panelWindowToken) {
                    continue;
                }

                windowInfoList.remove(parent);
                windowInfoList.add(i, parent);
                break;
            }
        }
    }

    /**
     * Returns null when the name or source is null, when no such field exists in the class chain,
     * or when access fails; only the last case is logged.
     */
    private static Object readField(final String fieldName, final Object source) {
        try {
            final Field field = (fieldName != null && source != null) ?
                    findField(fieldName, source.getClass()) : null;
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            return field.get(source);
        } catch (Exception exc) {
            Logger.error(TargetConstants.TAG, "Exception while reading field values.");
        }
        return null;
    }

    /**
     * Walks from the given class up through its superclasses, stopping before Object, and returns
     * the first declared field with that name, so a subclass field hides a same-named field higher
     * up.
     */
    private static Field findField(final String fieldName, final Class<?> clazz) {
        for (Class<?> targetClass = clazz; targetClass != Object.class; targetClass = targetClass.getSuperclass()) {
            Field[] fields = targetClass.getDeclaredFields();
            for (Field field : fields) {
                if (fieldName.equals(field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }

    static class WindowInfo {
        final View view;
        private final Rect bounds;
        private final LayoutParams params;

        WindowInfo(final View view, final Rect bounds, final LayoutParams params) {
            this.view = view;
            this.bounds = bounds;
            this.params = params;
        }

        /**
         * A TYPE_APPLICATION window counts as a panel and a TYPE_BASE_APPLICATION window as its
         * parent; reorderWindows pairs them through getToken.
         */
        boolean isPanelWindow() {
            return params.type == LayoutParams.TYPE_APPLICATION;
        }

        boolean isApplicationWindow() {
            return params.type == LayoutParams.TYPE_BASE_APPLICATION;
        }

        IBinder getToken() {
            return params.token;
        }
    }
}
