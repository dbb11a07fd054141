package com.adobe.target.mobile;

/**
 * Per-name view state. The mode and session are recorded at creation so that later changes can be
 * detected.
 */
class TargetView {

    // name the view was registered with
    private volatile String name;

    // name of the Activity that was current when the view was resolved
    private volatile String resolvedName;

    // whether the view is enabled
    private volatile boolean enabled;

    // whether the view is in use
    private volatile boolean inUse;

    // the mode when the view was created or last reset
    private volatile Mode mode;

    // the session when the view was created or last reset
    private volatile int session;

    // whether offers arrived for the view since it was last applied
    private volatile boolean newOffers;

    /**
     * The name arrives already lower-cased from TargetViews.getOrCreate.
     */
    TargetView(final String name) {
        this.name = name;

        // view is enabled by default
        this.enabled = true;

        // view is not in use by default
        this.inUse = false;

        // currently stored state
        this.mode = Mode.getCurrent();

        // currently stored session
        this.session = SessionTracker.getCurrentSession();
    }

    String getResolvedName() {
        return resolvedName;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    boolean isInUse() {
        return inUse;
    }

    void markInUse() {
        this.inUse = true;
    }

    void clearInUse() {
        this.inUse = false;
    }

    boolean hasSessionChanged() {
        // true when the stored session differs from the current one;
        // session zero is the default session and never counts
        return this.session != SessionTracker.getCurrentSession() &&
            this.session != 0;
    }

    /**
     * After this, hasSessionChanged is false until the session changes.
     */
    void resetSession() {
        // update the stored session to the current one
        this.session = SessionTracker.getCurrentSession();
    }

    boolean hasModeChanged() {
        // true when the mode has changed since the state was stored
        return this.mode != Mode.getCurrent();
    }

    void resetMode() {
        // update the stored mode to the current one
        this.mode = Mode.getCurrent();
    }

    boolean hasNewOffers() {
        return newOffers;
    }

    void markNewOffers() {
        this.newOffers = true;
    }

    void clearNewOffers() {
        this.newOffers = false;
    }

    /**
     * The first resolution wins. Later activity changes never overwrite a resolved name.
     */
    void resolveName() {
        if (this.resolvedName == null) {
            this.resolvedName = TargetManager.currentActivityName;
        }
    }

    // this class "should" always
    // contain a name value.
    private TargetView() {
    }
}
