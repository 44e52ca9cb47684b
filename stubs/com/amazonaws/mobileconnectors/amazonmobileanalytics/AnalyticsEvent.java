// Stand-in for the AWS Mobile Analytics SDK's AnalyticsEvent, which no registry serves: written
// from its callers (app.phone.AnalyticsTracker). A plain in-memory event type with attributes.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final String eventType;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    /** Adds (or replaces) an attribute and returns this event. */
    public AnalyticsEvent withAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public String getEventType() {
        return eventType;
    }

    /** The attributes in the order they were added (read-only view). */
    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
