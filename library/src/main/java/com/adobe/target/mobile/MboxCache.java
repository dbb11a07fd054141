package com.adobe.target.mobile;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds parsed mboxes by name.
 */
class MboxCache {
    /**
     * A mapping of Mbox names to their cached counterpart.
     */
    private static final ConcurrentMap<String, Mbox> mboxes =
            new ConcurrentHashMap<String, Mbox>();

    /**
     * Names are used as given here. Mbox itself lowercases its own name, so callers must pass the
     * same case they stored with.
     */
    static Mbox getMbox(String mboxName) {
        return mboxes.get(mboxName);
    }

    static void putMbox(String mboxName, Mbox mbox) {
        mboxes.put(mboxName, mbox);
    }

    static void clear() {
        mboxes.clear();
    }
}
