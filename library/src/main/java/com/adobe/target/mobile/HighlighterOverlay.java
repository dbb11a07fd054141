/*
 * Keeps one overlay view, inflated once from the editor layout, and adds it to or removes it from
 * an activity's decor view. The instance is created lazily on the first getInstance call and
 * reused afterwards. captureScreenshot works on its own: it copies a view's drawing cache into a
 * bitmap while the highlighting line is hidden.
 */
package com.adobe.target.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.target.mobile.platform.R;

class HighlighterOverlay {
    private static HighlighterOverlay instance;
    private View overlayView;

    private HighlighterOverlay(Context context) {
        initView(context);
    }

    /**
     * Only the context of the first call is used to inflate the overlay; later contexts are
     * ignored.
     */
    static HighlighterOverlay getInstance(Context context) {
        if (HighlighterOverlay.instance == null) {
            HighlighterOverlay.instance = new HighlighterOverlay(context);
        }

        return HighlighterOverlay.instance;
    }

    void attach(Activity activity) {
        try {
            ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
            // Checking the index first makes repeated attach calls a no-op; if the view still
            // belongs to another window, addView throws and the failure is only logged.
            if (rootView.indexOfChild(overlayView) == -1) {
                rootView.addView(overlayView);
            }
        } catch (Exception exc) {
            Logger.warn(TargetConstants.TAG, "Unable to attach highlighter");
        }
    }

    void detach(Activity activity) {
        try {
            ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
            // Removing only when present makes detach a no-op for an activity the overlay was
            // never added to.
            if (rootView.indexOfChild(overlayView) != -1) {
                rootView.removeView(overlayView);
            }
        } catch (Exception exc) {
            Logger.warn(TargetConstants.TAG, "Unable to detach highlighter");
        }
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        overlayView =
                inflater.inflate(R.layout.adobe_target_layout_editor, null);
    }

    /**
     * Hides the highlighting line so it does not appear in the captured image, then shows it
     * again; any failure returns null.
     */
    static Bitmap captureScreenshot(View view) {
        try {
            ViewGroup root = (ViewGroup) view;

            //Hide highlighter before screenshot is captured
            if (view.findViewById(R.id._adobe_target_editor_highlighting_line) != null) {
                view.findViewById(R.id._adobe_target_editor_highlighting_line)
                        .setVisibility(View.GONE);
            }
            root.setDrawingCacheEnabled(true);
            Bitmap bp = createBitmapFromGroup(root);
            view.setDrawingCacheEnabled(false);
            //show highlighter again
            if (view.findViewById(R.id._adobe_target_editor_highlighting_line) != null) {
                view.findViewById(R.id._adobe_target_editor_highlighting_line)
                        .setVisibility(View.VISIBLE);
            }

            return bp;
        } catch (Exception e) {
            Logger.warn(TargetConstants.TAG, "Exception while converting bitmap from view : " + e);
        }

        return null;
    }

    private static Bitmap createBitmapFromGroup(ViewGroup view) {
        Bitmap bitmap = null;
        try {
            // Copying the cache keeps the bitmap valid once the drawing cache is turned off; a
            // null cache throws here and yields null.
            bitmap = Bitmap.createBitmap(view.getDrawingCache());
        } catch (Exception exception) {
            Logger.warn(TargetConstants.TAG, "Error while capturing screenshot.");
        }

        return bitmap;
    }
}
