/*
 * A shared singleton that collects one event through chained setters and writes it with send. The
 * fields are shared by every caller, so set calls made from different places in between sends go
 * into the same event.
 */
package com.skplanet.fido.uaf.tidclient.util;

/** Collects one FIDO event (name, facet, description) and writes it to the log. */
public final class EventLogger {
    private static final String TAG = "EventLogger";
    private static EventLogger instance;

    private String event;
    private String facetId;
    private String description;

    private EventLogger() {
    }

    public static synchronized EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public EventLogger setEvent(String event) {
        this.event = event;
        return this;
    }

    public EventLogger setFacetId(String facetId) {
        this.facetId = facetId;
        return this;
    }

    public EventLogger setDescription(String description) {
        this.description = description;
        return this;
    }

    /** Writes the event; with clear, it is forgotten afterwards. */
    public void send(boolean clear) {
        // Nothing is written without an event name, and a missing facet or description shows as
        // null in the line.
        if (event != null) {
            AppLogger.info(TAG, event + " facet=" + facetId + " " + description);
        }
        if (clear) {
            event = null;
            facetId = null;
            description = null;
        }
    }

    /** Writes and forgets the pending event. */
    public static void send() {
        // Shorthand for send(true) on the shared instance: it writes the pending event, then
        // clears it.
        getInstance().send(true);
    }
}
