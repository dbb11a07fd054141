/* Stand-in for the core mobile SDK (not served by any registry): the base of an extension, which
 * the core builds through its (ExtensionApi) constructor. */
package com.adobe.marketing.mobile;

public abstract class Extension {
    private final ExtensionApi extensionApi;

    protected Extension(final ExtensionApi extensionApi) {
        this.extensionApi = extensionApi;
    }

    protected abstract String getName();

    protected String getVersion() {
        return null;
    }

    protected void onUnregistered() {
    }

    public final ExtensionApi getApi() {
        return extensionApi;
    }
}
