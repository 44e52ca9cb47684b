/*
 * Wraps one static MobileAnalyticsManager for session tracking and click events. initialize must
 * run first: until it sets the manager, every other method does nothing. recordEvent also needs
 * the stored context to read the event type string.
 */
package app.phone;

import android.content.Context;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.fendador.cablemobile.dial3.R;

public abstract class AnalyticsTracker {

    private static Context appContext;
    public static MobileAnalyticsManager analytics;

    public static void initialize(Context context) {
        appContext = context;
        analytics = MobileAnalyticsManager.getOrCreateInstance(context.getApplicationContext(), "YOUR_MOBILE_ANALYTICS_APP_ID", "YOUR_COGNITO_IDENTITY_POOL_ID");
    }

    public static void resumeSession() {
        if (analytics != null) {

            analytics.getSessionClient().resumeSession();
        }
    }

    public static void pauseSession() {
        if (analytics != null) {

            analytics.getSessionClient().pauseSession();
        }
    }

    public static void endSession() {
        if (analytics != null) {

            analytics.getSessionClient().stopSession();
            // Queued events are submitted right after the session stops, so events recorded during
            // the session go out when it ends.
            analytics.getEventClient().submitEvents();
        }
    }

    public static void recordEvent(String name, String action, String label) {
        if (analytics == null) return;

        // Every event gets the click event type from resources, and the three arguments become its
        // Category, Action and Label attributes.
        AnalyticsEvent event = analytics.getEventClient().createEvent(appContext.getString(R.string.event_type_click))
                .withAttribute("Category", name)
                .withAttribute("Action", action)
                .withAttribute("Label", label);

        analytics.getEventClient().recordEvent(event);
    }
}
