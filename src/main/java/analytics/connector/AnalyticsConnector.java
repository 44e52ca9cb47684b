package analytics.connector;

import android.os.Bundle;

/**
 * Forwards analytics events from their origin to the measurement backend.
 */
public interface AnalyticsConnector {
    void logEvent(String origin, String name, Bundle params);

    Registration registerListener(String origin, ListenerCallback callback);

    interface Registration {
    }

    interface ListenerCallback {
    }
}
