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
     * Event tokens of the click metrics reported on each click.
     */
    private Set<String> eventTokens;
    

    ClickTrackingListener(View.OnClickListener delegate, PrefetchManager notifier,
            Mbox mbox, Set<String> eventTokens) {
        this.delegate = delegate;
        this.notifier = notifier;
        this.mbox = mbox;
        this.eventTokens = eventTokens;
    }

    void addEventToken(final String eventToken) {
        eventTokens.add(eventToken);
    }

    @Override
    public void onClick(final View view) {
        try {
            // The token set is iterated on each click while addEventToken can add to it. The set's
            // type decides whether that is allowed during iteration.
            for (String eventToken : eventTokens) {
                notifier.recordClick(mbox, eventToken);
            }
            // Called after recording so the recorded clicks are picked up.
            notifier.sendNotifications();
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
