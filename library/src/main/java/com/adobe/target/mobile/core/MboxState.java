package com.adobe.target.mobile.core;

/**
 * Defines a set of properties associated with an mbox during the current Target session.
 */
class MboxState {

    /* Mbox Identifier */
    private volatile String name;

    /* Active component name, set by ensureComponentName() */
    private volatile String componentName;

    private volatile boolean visible;

    private volatile boolean loading;

    /* Mode this mbox was loaded during */
    private volatile TargetMode mode;

    /* Active id from IdRegistry this mbox was loaded during */
    private volatile int version;

    public MboxState(String name) {
        this.name = name;
        this.visible = true;
        this.loading = false;
        // The mode and active id are captured when the mbox is created, so later changes make it
        // stale or mode-changed.
        this.mode = TargetMode.getMode();
        this.version = IdRegistry.getActiveId();
    }

    public String getComponentName() {
        return componentName;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isLoading() {
        return loading;
    }

    public void startLoading() {
        this.loading = true;
    }

    public void stopLoading() {
        this.loading = false;
    }

    /**
     * Stale means loaded under a different nonzero active id; an mbox created while the id was 0
     * is never stale.
     */
    public boolean isStale() {
        return version != IdRegistry.getActiveId() && version != 0;
    }

    public void refreshVersion() {
        version = IdRegistry.getActiveId();
    }

    public boolean hasModeChanged() {
        return mode != TargetMode.getMode();
    }

    public void updateMode() {
        mode = TargetMode.getMode();
    }

    /**
     * Set once from the editor's active component name; later calls never overwrite it.
     */
    public void ensureComponentName() {
        if (componentName == null) {
            componentName = AdobeTargetUIEditor.activeComponentName;
        }
    }
}
