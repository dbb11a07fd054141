package com.adobe.target.mobile;

import android.view.View;

import java.util.Set;

/**
 * Reports click metrics for an mbox, then passes the click on to the wrapped listener.
 */
class ClickTrackingListener implements View.OnClickListener {

    private final View.OnClickListener delegate;
    private PrefetchManager notifier;
    private Mbox mbox;
    /**
     * Click metrics reported on each click.
     */
    private Set<String> clicks;
    

    ClickTrackingListener(View.OnClickListener delegate, PrefetchManager notifier,
            Mbox mbox, Set<String> clicks) {
        this.delegate = delegate;
        this.notifier = notifier;
        this.mbox = mbox;
        this.clicks = clicks;
    }

    void addClick(final String clickMetric) {
        clicks.add(clickMetric);
    }

    @Override
    public void onClick(final View view) {
        try {
            // The clicks set is iterated on each click while addClick can add to it. The set's
            // type decides whether that is allowed during iteration.
            for (String clickMetric : clicks) {
                notifier.recordClick(mbox, clickMetric);
            }
            // Called after recording so the recorded clicks are picked up.
            notifier.onConfigReceived();
        } catch (Exception e) {
            Logger.warning(TargetConstants.TAG, "Failed to Send clicked notification" + view);
        } finally {
            // The wrapped listener always runs, even when tracking fails, so the app's own click
            // handling is kept.
            if (delegate != null) {
                try {
                    delegate.onClick(view);
                } catch (IllegalStateException e) {
                    Logger.error(TargetConstants.TAG, "The app's click listener failed: " + e);
                }
            }
        }
    }

}
