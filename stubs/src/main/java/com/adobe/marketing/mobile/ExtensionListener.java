/* Stand-in for the core mobile SDK (not served by any registry): a listener that an extension
 * registers for one event type and source; the core builds it through this constructor. */
package com.adobe.marketing.mobile;

public abstract class ExtensionListener {
    private final ExtensionApi extensionApi;
    private final String type;
    private final String source;

    protected ExtensionListener(final ExtensionApi extensionApi, final String type, final String source) {
        this.extensionApi = extensionApi;
        this.type = type;
        this.source = source;
    }

    public abstract void hear(Event event);

    protected ExtensionApi getApi() {
        return extensionApi;
    }
}
