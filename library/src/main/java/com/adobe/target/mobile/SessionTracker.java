package com.adobe.target.mobile;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the active session id and the ids seen so far.
 */
class SessionTracker {
    /**
     * The non-zero session ids that were set.
     */
    private static Set<Integer> sessionIds = new HashSet<Integer>();
    /**
     * Holds the value of the default or active session id.
     */
    private static int currentSession = 0;

    /**
     * Sets the active session id to be used when getting offers.
     *
     * @param newSessionId id for currently active session.
     * @return true when the session changed, false for a negative or unchanged id.
     */
    static synchronized boolean setCurrentSession(final int newSessionId) {
        // Negative ids are rejected. Zero is accepted and means no session.
        if (newSessionId < 0) {
            return false;
        }

        if (newSessionId == currentSession) {
            return false;
        }

        currentSession = newSessionId;
        // Zero is never added to the set of seen ids.
        if (currentSession != 0) {
            sessionIds.add(currentSession);
        }

        return true;
    }

    /**
     * Get the id used for the currently active session.
     *
     * @return integer representing the currently active sessionId.
     */
    static synchronized int getCurrentSession() {
        return currentSession;
    }

    /**
     * Resets all known state for tracking sessions.
     */
    static synchronized void reset() {
        currentSession = 0;
        sessionIds.clear();
    }
}
