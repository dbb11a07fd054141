/* Stand-in for the core mobile SDK (not served by any registry): the error callback of its calls. */
package com.adobe.marketing.mobile;

public interface ExtensionErrorCallback<T> {
    void error(T error);
}
