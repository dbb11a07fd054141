/*
 * Applies a list of offers to views in an activity and reports once, through Callback, how many
 * succeeded. apply or applyAfterSaving walks the offers, and each offer is routed by its action to
 * a handler. The handler finds the view by selector, checks the content type, changes the view and
 * records success or failure. appliedCount and processedCount are shared by all handlers, and the
 * callback fires when processedCount reaches the number of offers. For image URLs that happens
 * only when the Storage loader reports back. applyAfterSaving first stores each view's current
 * content in OriginalContentCache.
 */
package com.adobe.target.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.target.mobile.util.ColorFormatter;
import com.adobe.target.mobile.util.TextViewUtils;
import com.adobe.target.mobile.util.image.ImageLoaderCallback;
import com.adobe.target.mobile.util.image.Storage;

import java.util.List;
import java.util.Map;

/**
 * OfferApplier encapsulates the logic required to apply an offer to a view based on the offer's action.
 */
class OfferApplier {
    private Storage imageLoader;
    private Activity activity;
    private List<Offer> offers;
    private Callback callback;
    /**
     * Both counters start at zero and are never reset, so the finish check in onOfferProcessed can
     * match only during the first pass over the offers.
     */
    private int appliedCount = 0;
    private int processedCount = 0;

    OfferApplier(final List<Offer> offers,
                 final Activity activity,
                 final Storage imageLoader) {
        this.activity = activity;
        this.offers = offers;
        this.imageLoader = imageLoader;
    }

    /**
     * Implement this interface if it will be used as a callback while applying offers
     */
    interface Callback {
        /**
         * Fired when offer application is finished
         *
         * @param count Number of offers which were successfully applied
         */
        void onFinished(final int count);
    }

    private void notifyFinished(final int count) {
        if (callback != null) {
            callback.onFinished(count);
        }
    }

    private void onOfferProcessed() {
        processedCount++;
        // Every handler path must report exactly one outcome, or the count never reaches the size
        // and the callback never fires. For example, with 3 offers where 2 apply and 1 fails, it
        // fires once with 2.
        if (processedCount == offers.size()) {
            notifyFinished(appliedCount);
        }
    }

    private void onOfferApplied() {
        appliedCount++;
        onOfferProcessed();
    }

    private void onOfferFailed() {
        onOfferProcessed();
    }

    void apply(final Callback callback) {
        // Without a callback nothing is applied at all, because the loop below is never reached.
        if (callback == null) {
            return;
        }
        this.callback = callback;
        if (offers == null || offers.isEmpty()) {
            // A null or empty list reports zero right away, since no outcome would ever arrive to
            // trigger the callback.
            notifyFinished(0);
            return;
        }
        for (final Offer offer : offers) {
            applyOffer(offer);
        }
    }

    void applyAfterSaving(final Callback callback) {
        if (callback == null) {
            return;
        }
        this.callback = callback;
        if (offers == null || offers.isEmpty()) {
            notifyFinished(0);
            return;
        }

        for (final Offer offer : offers) {
            // Saving runs before applying, so the cache holds the view's content from before the
            // offer. A missing view is only logged by saveOriginalContent, and applyOffer then
            // reports the failure.
            saveOriginalContent(offer);
            applyOffer(offer);
        }
    }

    private void saveOriginalContent(final Offer offer) {
        if (offer == null) {
            return;
        }
        View view = ViewSelectors.findViewBySelector(offer.getSelector(), activity);
        if (view == null) {
            Logger.warn(TargetConstants.TAG, "Error saving original content - view not found: " + offer.getViewName());
            return;
        }

        OriginalContentCache.saveOriginal(offer, view);
    }

    private void applyOffer(final Offer offer) {
        // A missing offer still reports its outcome, so the finish callback fires.
        if (offer == null) {
            onOfferFailed();
            return;
        }
        switch (offer.getAction()) {
            case SET_HTML:
                applyHtml(offer);
                break;
            case SET_STYLE:
                applyStyle(offer);
                break;
            case SET_IMAGE_SOURCE:
                applyImageSource(offer);
                break;
            case SET_IMAGE_BITMAP:
                applyImageBitmap(offer);
                break;
            case SET_IMAGE_DRAWABLE:
                applyImageDrawable(offer);
                break;
            // Actions without a handler count as failures so the finish count still completes.
            default:
                Logger.warn(TargetConstants.TAG, "Unhandled offer" + offer.toString());
                onOfferFailed();
                break;
        }
    }

    private ImageView findImageView(final String selector) {
        View view = ViewSelectors.findViewBySelector(selector, activity);
        if (!(view instanceof ImageView)) {
            Logger.warn(TargetConstants.TAG, "Error applying image offer - either null or not an ImageView");
            // The failure is reported here, so callers only return on null and must not report it
            // again.
            onOfferFailed();
            return null;
        }
        return (ImageView) view;
    }

    private void applyImageSource(final Offer offer) {
        final ImageView view = findImageView(offer.getSelector());
        if (view == null) {
            return;
        }

        if (!(offer.getContent() instanceof String)) {
            Logger.error(TargetConstants.TAG, "Error - not a setImageSource offer: " + offer);
            onOfferFailed();
            return;
        }

        String url = (String) offer.getContent();
        // The URL must match Android's Patterns.WEB_URL; anything else fails the offer without
        // contacting the loader.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            Logger.error(TargetConstants.TAG, "Error applying setImageSource - invalid image URL: " + url);
            onOfferFailed();
            return;
        }

        Uri uri = Uri.parse(url);
        int width = 0;
        int height = 0;

        // Any host whose name ends in that text matches, e.g. img.scene7.com.
        if (uri.getHost() != null && uri.getHost().endsWith("scene7.com")) {
            // Scene7 images are always loaded over https
            uri = uri.buildUpon().scheme(EventTypes.Scheme.HTTPS.getValue()).build();
        }
        try {
            // For example ?wid=300&hei=200 gives width 300 and height 200; a missing parameter
            // gives 0, and a non-number such as wid=abc fails the offer.
            height = TargetUtils.isNullOrEmpty(uri.getQueryParameter("hei")) ? 0 : Integer.parseInt(uri.getQueryParameter("hei"));
            width = TargetUtils.isNullOrEmpty(uri.getQueryParameter("wid")) ? 0 : Integer.parseInt(uri.getQueryParameter("wid"));
        } catch (NumberFormatException e) {
            Logger.error(TargetConstants.TAG, "Error while parsing offer image height and width :" + e);
            onOfferFailed();
            return;
        }

        // Without both dimensions the image is decoded for the view's own size.
        if (width == 0 || height == 0) {
            // These are 0 if the view has not been laid out yet.
            width = view.getWidth();
            height = view.getHeight();
        }

        // The loader calls these, so the outcome of this offer, and possibly the finish callback,
        // is reported only when loading ends.
        ImageLoaderCallback listener =  new ImageLoaderCallback() {
            @Override
            public void onSuccess() {
                onOfferApplied();
            }
            @Override
            public void onFailure() {
                onOfferFailed();
            }
        };

        // uri.toString() carries the https scheme set above for those hosts.
        imageLoader.loadImage(uri.toString(), view, width, height, listener);
    }

    private void applyImageBitmap(final Offer offer) {
        final ImageView view = findImageView(offer.getSelector());
        if (view == null) {
            return;
        }

        if (!(offer.getContent() instanceof Bitmap)) {
            Logger.error(TargetConstants.TAG, "Error - not a setImageBitmap offer: " + offer);
            onOfferFailed();
            return;
        }

        view.setImageBitmap((Bitmap) offer.getContent());
        onOfferApplied();
    }

    private void applyImageDrawable(final Offer offer) {
        final ImageView view = findImageView(offer.getSelector());
        if (view == null) {
            return;
        }

        if (!(offer.getContent() instanceof Drawable)) {
            Logger.error(TargetConstants.TAG, "Error - not a setImageDrawable offer: " + offer);
            onOfferFailed();
            return;
        }

        view.setImageDrawable((Drawable) offer.getContent());
        onOfferApplied();
    }

    private void applyStyle(final Offer offer) {
        if (offer == null) {
            return;
        }
        View view = ViewSelectors.findViewBySelector(offer.getSelector(), activity);
        if (view == null) {
            Logger.debug(TargetConstants.TAG, "Error applying offer - null view");
            onOfferFailed();
            return;
        }

        if (!(offer.getContent() instanceof Map)) {
            Logger.debug(TargetConstants.TAG, "Error - not a setStyle offer: " + offer);
            onOfferFailed();
            return;
        }

        // Only the "background-color" key is acted on; every other key is logged and skipped.
        Map<?, ?> styles = OfferHelper.toStyleMap(offer.getContent());
        if (styles.size() == 0) {
            Logger.debug(TargetConstants.TAG, "Error - empty setStyle offer: " + offer);
            onOfferFailed();
            return;
        }

        int count = 0;
        for (Map.Entry entry : styles.entrySet()) {
            if (!((String)entry.getKey()).equals("background-color")) {
                Logger.debug(TargetConstants.TAG, "Skipping unknown style " + entry.getKey());
                continue;
            }

            if (!ColorFormatter.isValidColor((String) entry.getValue())) {
                Logger.debug(TargetConstants.TAG, "Error applying setStyle offer - invalid bg color: " + entry.getValue());
                continue;
            }

            int color = ColorFormatter.parseColor((String) entry.getValue());
            view.setBackgroundColor(color);
            count++;
            // Stops at the first valid background color; any entries after it are not examined.
            break;
        }

        // The offer counts as applied only if a color was set; a map holding only unknown keys or
        // invalid colors fails.
        if (count == 0) {
            Logger.debug(TargetConstants.TAG, "Error applying setStyle offer - no styles applied");
            onOfferFailed();
            return;
        }

        onOfferApplied();
    }

    private void applyHtml(final Offer offer) {
        if (offer == null) {
            return;
        }
        View view = ViewSelectors.findViewBySelector(offer.getSelector(), activity);

        // instanceof is false for null, so a missing view and a view that is not a TextView are
        // handled as one case.
        if (!(view instanceof TextView)) {
            Logger.debug(TargetConstants.TAG, "Error applying setHtml offer - view null or not a TextView");
            onOfferFailed();
            return;
        }

        // Content that is not a String, or that setHtmlContent reports false for, fails the offer.
        boolean success = offer.getContent() instanceof String
                && TextViewUtils.setHtmlContent((String) offer.getContent(), (TextView) view);
        if (!success) {
            Logger.debug(TargetConstants.TAG, "Error applying setHtml offer: " + offer);
            onOfferFailed();
            return;
        }

        onOfferApplied();
    }
}
