/* Stand-in for the core mobile SDK (not served by any registry): a listener that an extension
 * registers for one event type and source; the core builds it through this constructor. */
package com.adobe.marketing.mobile;

public abstract class ExtensionListener {
    protected ExtensionListener(final ExtensionApi extensionApi, final String type, final String source) {
    }

    public abstract void hear(Event event);
}
