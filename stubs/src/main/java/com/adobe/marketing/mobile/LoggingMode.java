/* Stand-in for the core mobile SDK (not served by any registry): its log levels. */
package com.adobe.marketing.mobile;

public enum LoggingMode {
    ERROR,
    WARNING,
    DEBUG
}
