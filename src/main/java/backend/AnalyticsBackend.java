package backend;

import android.os.Bundle;

/**
 * The measurement backend that takes the connector's events.
 */
public interface AnalyticsBackend {
    void logEvent(String origin, String name, Bundle params);
}
