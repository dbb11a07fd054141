package com.adobe.target.mobile.listener;

import android.util.Log;
import android.view.View;

import com.adobe.target.mobile.core.OfferManager;
import com.adobe.target.mobile.networking.model.PrefetchView;

import java.util.Set;

/**
 * the {@link View.OnClickListener} that will send click
 * notifications to Target when a view is clicked.
 */
public class PrefetchClickListener implements View.OnClickListener {

    /**
     * Click listener that reports every notification id as a click, sends the queued
     * notifications, then always runs the wrapped listener.
     */
    private static final String tag = PrefetchClickListener.class.getSimpleName();

    private final View.OnClickListener delegate;
    private OfferManager notifier;
    private PrefetchView prefetchView;
    private Set<String> eventTokens;

    public PrefetchClickListener(View.OnClickListener delegate, OfferManager mboxNotifier, PrefetchView prefetchView, Set<String> eventTokens) {
        this.delegate = delegate;
        this.notifier = mboxNotifier;
        this.prefetchView = prefetchView;
        this.eventTokens = eventTokens;
    }

    public void addEventToken(String eventToken) {
        // The set passed to the constructor is the one changed here, so the caller sees the added
        // tokens too.
        this.eventTokens.add(eventToken);
    }

    @Override
    public void onClick(View view) {
        try {
            // Reporting failures are caught and logged so the app's own click handler still runs
            // in the finally block.
            for (String eventToken : eventTokens) {
                notifier.trackClick(prefetchView,eventToken);
            }
            notifier.sendNotifications();
        } catch (Throwable e) {
            Log.e(tag, "Failed to Send clicked notification" + view);
        } finally {
            try {
                if (delegate != null) {
                    delegate.onClick(view);
                }
            } catch (IllegalStateException e) {
                Log.e(tag, "The app's click listener failed", e);
            }
        }
    }
}
