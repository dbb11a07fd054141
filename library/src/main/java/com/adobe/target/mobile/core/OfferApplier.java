/*
 * Applies a list of offers to views found by selector path in an activity and reports, through a
 * callback, how many were applied once every offer has finished. Each offer is counted exactly
 * once as applied or skipped; image source offers finish later through the image loader's
 * callback, the others finish during the apply call. applyOffersWithSaving first stores each
 * view's current state in OriginalContentCache, whose bitmap and drawable offers the
 * setImageBitmap and setImageDrawable branches can apply to put that state back. The counters
 * start at zero and are never reset, so each instance serves one apply call.
 */
package com.adobe.target.mobile.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.target.mobile.core.util.TargetHelper;
import com.adobe.target.mobile.cache.OriginalContentCache;
import com.adobe.target.mobile.model.Offer;
import com.adobe.target.mobile.networking.TargetTypes;
import com.adobe.target.mobile.util.ColorFormatter;
import com.adobe.target.mobile.util.ConfigUtil;
import com.adobe.target.mobile.util.TextViewUtils;
import com.adobe.target.mobile.util.image.ImageLoaderCallback;
import com.adobe.target.mobile.util.image.Storage;

import java.util.List;
import java.util.Map;

class OfferApplier {
    private static final String TAG = OfferApplier.class.getSimpleName();

    // applier callback
    public interface Callback {
        /**
         * Receives the number of offers that were applied, not the total; skipped offers are left
         * out of this count.
         */
        void onResult(int offers);
    }

    private List<Offer> offers;
    private Activity activity;
    private Callback callback;
    private Storage imageLoader;

    /**
     * Counts applied plus skipped offers; the callback fires when this reaches the size of the
     * offer list.
     */
    private int completedCount = 0;
    private int successCount = 0;

    OfferApplier(List<Offer> offers, Activity activity, Storage imageLoader) {
        this.activity = activity;
        this.offers = offers;
        this.imageLoader = imageLoader;
    }

    private void notifyCallback(int applied) {
        if (callback != null)
            callback.onResult(applied);
    }

    /**
     * Every path through an apply method must end in exactly one call to onOfferApplied or
     * onOfferSkipped, or this count never reaches the list size and the callback is never called.
     * Example: three offers, two applied and one skipped, give onResult(2) after the third
     * completion.
     */
    private void onOfferCompleted() {
        completedCount++;

        if (completedCount == offers.size()) {
            notifyCallback(successCount);
        }
    }

    private void onOfferApplied() {
        successCount++;
        onOfferCompleted();
    }

    private void onOfferSkipped() {
        onOfferCompleted();
    }

    /**
     * The callback is stored before the loop because offers that finish synchronously complete
     * during it; a null or empty list reports zero at once.
     */
    void applyOffers(@NonNull Callback callback) {
        this.callback = callback;

        if (offers == null || offers.isEmpty()) {
            notifyCallback(0);
        } else {
            for (Offer offer : offers) {
                applyOffer(offer);
            }
        }
    }

    /**
     * Saving happens before applying for each offer, so the cache holds the view's state from
     * before that offer. A view that cannot be found only skips the saving step; applyOffer still
     * counts the offer.
     */
    void applyOffersWithSaving(@NonNull Callback callback) {
        this.callback = callback;

        if (offers == null || offers.isEmpty()) {
            notifyCallback(0);
            return;
        }

        for (Offer offer : offers) {
            saveOriginalContent(offer);
            applyOffer(offer);
        }
    }

    /**
     * Only logs when the view is missing, leaving the counting to applyOffer.
     */
    private void saveOriginalContent(Offer offer) {
        View view = ViewPathUtil.findViewByPath(offer.getSelector(), activity);
        if (view == null) {
            Log.w(TAG, "Error saving original content - view not found: " + offer.getViewName());
            return;
        }
        OriginalContentCache.cacheOriginalContent(offer, view);
    }

    private void applyOffer(@NonNull Offer offer) {
        switch (offer.getAction()) {
            case setHtml:
                applyHtml(offer);
                break;
            case setStyle:
                applyStyle(offer);
                break;
            case setImageSource:
                applyImageSource(offer);
                break;
            case setImageBitmap:
                applyImageBitmap(offer);
                break;
            case setImageDrawable:
                applyImageDrawable(offer);
                break;
            default: {
                Log.w(TAG, "Unhandled offer" + offer.toString());
                this.onOfferSkipped();
            }
        }
    }

    /**
     * Counts the offer as skipped itself when it returns null, so callers only return and must not
     * count it again.
     */
    private ImageView findImageView(String selector) {
        View view = ViewPathUtil.findViewByPath(selector, activity);

        if (!(view instanceof ImageView)) {
            Log.w(TAG, "Error applying image offer - either null or not an ImageView");
            this.onOfferSkipped();
            return null;
        }
        return (ImageView) view;
    }

    private void applyImageSource(Offer offer) {
        ImageView view = findImageView(offer.getSelector());
        if (view == null)
            return;

        if (!(offer.getContent() instanceof String)) {
            Log.e(TAG, "Error - not a setImageSource offer: " + offer);
            this.onOfferSkipped();
            return;
        }

        String imageUrl = (String) offer.getContent();
        // Content that is not a web URL is skipped before any parsing or loading.
        if (!Patterns.WEB_URL.matcher(imageUrl).matches()) {
            Log.e(TAG, "Error applying setImageSource - invalid image URL: " + imageUrl);
            this.onOfferSkipped();
            return;
        }

        Uri uri = Uri.parse(imageUrl);

        // scene7 images are loaded over https
        if (uri.getHost() != null && uri.getHost().endsWith("scene7.com")) {
            // Only the scheme changes; host, path and query stay as they are.
            uri = uri.buildUpon().scheme(TargetTypes.ParameterName.https.name()).build();
        }

        int height;
        int width;
        try {
            // The "hei" and "wid" query parameters give the requested decode size, and a missing
            // one becomes zero. Example: a URL ending in "?wid=200&hei=100" gives 200 by 100,
            // while one with only "wid=200" gives height zero so the view's size is used for both.
            // A non-numeric value skips the offer.
            height = ConfigUtil.isEmpty(uri.getQueryParameter("hei")) ? 0 : Integer.parseInt(uri.getQueryParameter("hei"));
            width = ConfigUtil.isEmpty(uri.getQueryParameter("wid")) ? 0 : Integer.parseInt(uri.getQueryParameter("wid"));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error while parsing offer image height and width", e);
            this.onOfferSkipped();
            return;
        }

        // Without both dimensions the image is decoded for the view's own size.
        if (width == 0 || height == 0) {
            width = view.getWidth();
            height = view.getHeight();
        }

        // Completion is reported from the loader's callback, so the result callback may fire after
        // applyOffers has returned.
        ImageLoaderCallback imageCallback = new ImageLoaderCallback() {
            @Override
            public void onSuccess() {
                onOfferApplied();
            }

            @Override
            public void onFailure() {
                onOfferSkipped();
            }
        };

        imageLoader.loadImage(uri.toString(), view, width, height, imageCallback);
    }

    private void applyImageBitmap(Offer offer) {
        ImageView view = findImageView(offer.getSelector());
        if (view == null)
            return;

        if (!(offer.getContent() instanceof Bitmap)) {
            Log.e(TAG, "Error - not a setImageBitmap offer: " + offer);
            this.onOfferSkipped();
            return;
        }

        // Restores an image captured by the cache when the view had no drawable.
        view.setImageBitmap((Bitmap)offer.getContent());
        this.onOfferApplied();
    }

    private void applyImageDrawable(Offer offer) {
        ImageView view = findImageView(offer.getSelector());
        if (view == null)
            return;

        if (!(offer.getContent() instanceof Drawable)) {
            Log.e(TAG, "Error - not a setImageDrawable offer: " + offer);
            this.onOfferSkipped();
            return;
        }

        // Restores the drawable the view held when its original content was cached.
        view.setImageDrawable((Drawable)offer.getContent());
        this.onOfferApplied();
    }

    private void applyStyle(@NonNull Offer offer) {
        View view = ViewPathUtil.findViewByPath(offer.getSelector(), activity);

        if (view == null) {
            Log.d(TAG, "Error applying offer - null view");
            this.onOfferSkipped();
            return;
        }

        if (!(offer.getContent() instanceof Map)) {
            Log.d(TAG, "Error - not a setStyle offer: " + offer);
            this.onOfferSkipped();
            return;
        }

        Map<String, String> map = TargetHelper.asStringMap(offer.getContent());
        if (map.size() == 0) {
            Log.d(TAG, "Error - empty setStyle offer: " + offer);
            this.onOfferSkipped();
            return;
        }

        // Only background colors that pass validation are counted; unknown keys and invalid colors
        // are skipped, and the offer counts as applied if at least one style was set. Example: a
        // map with a valid background-color and an unknown key gives a count of one.
        int styleCount = 0;

        for (Map.Entry<String, String> style : map.entrySet()) {
            switch (style.getKey()) {
                case ViewConstants.STYLE_BACKGROUND_COLOR: {
                    if (!ColorFormatter.isValidColor(style.getValue())) {
                        Log.d(TAG, "Error applying setStyle offer - invalid bg color: " + style.getValue());
                        break;
                    }
                    view.setBackgroundColor(ColorFormatter.parseColor(style.getValue()));
                    styleCount++;
                }
                break;
                default: {
                    Log.d(TAG, "Skipping unknown style " + style.getKey());
                }
            }
        }

        if (styleCount == 0) {
            Log.d(TAG, "Error applying setStyle offer - no styles applied");
            this.onOfferSkipped();
        } else {
            onOfferApplied();
        }
    }

    private void applyHtml(@NonNull Offer offer) {
        View view = ViewPathUtil.findViewByPath(offer.getSelector(), activity);
        if (!(view instanceof TextView)) {
            Log.d(TAG, "Error applying setHtml offer - view null or not a TextView");
            this.onOfferSkipped();
            return;
        }

        // The instanceof check runs first, so the cast only happens for String content; a false
        // result from setHtmlContent also counts the offer as skipped.
        if (!(offer.getContent() instanceof String)
                || !TextViewUtils.setHtmlContent((String) offer.getContent(), (TextView) view)) {
            Log.d(TAG, "Error applying setHtml offer: " + offer);
            this.onOfferSkipped();
            return;
        }

        onOfferApplied();
    }
}
