/*
 * Checks that AnalyticsTracker forwards events and session calls to the analytics manager only
 * after initialize. It also checks that MainActivity applies the stored crash-reporting consent to
 * Crashlytics. Counts are captured first and the assertions compare changes against them, not
 * absolute sizes.
 */
package app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.fendador.cablemobile.dial3.TestHost;
import com.fendador.cablemobile.dial3.activity.MainActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AnalyticsTracker and the crash-reporting consent, as their stand-ins receive them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void trackerRecordsClickEventsAndPausesAndEndsSessions() {
        TestHost.start();
        Context app = RuntimeEnvironment.getApplication();
        MobileAnalyticsManager manager = MobileAnalyticsManager.getOrCreateInstance(app, null, null);
        MobileAnalyticsManager.EventClient events = manager.getEventClient();
        MobileAnalyticsManager.SessionClient session = manager.getSessionClient();
        // These baselines are needed because getOrCreateInstance returns a shared instance that
        // earlier code may already have used.
        int recorded = events.getRecordedEvents().size();
        int pauses = session.getPauseCount();
        int stops = session.getStopCount();

        // With analytics null, record, pause and end should do nothing, leaving all three counts
        // unchanged.
        AnalyticsTracker.analytics = null;
        AnalyticsTracker.recordEvent("screen", "station", "tap");
        AnalyticsTracker.pauseSession();
        AnalyticsTracker.endSession();
        assertEquals(recorded, events.getRecordedEvents().size());
        assertEquals(pauses, session.getPauseCount());
        assertEquals(stops, session.getStopCount());

        // After initialize, one click event is recorded, with the three arguments as its Category,
        // Action and Label attributes.
        AnalyticsTracker.initialize(app);
        AnalyticsTracker.recordEvent("screen", "station", "tap");
        List<AnalyticsEvent> now = events.getRecordedEvents();
        assertEquals(recorded + 1, now.size());
        AnalyticsEvent event = now.get(recorded);
        assertEquals("click", event.getEventType());
        assertEquals("{Category=screen, Action=station, Label=tap}", event.getAttributes().toString());

        // Pausing moves the session to the paused state and raises the pause count by one.
        AnalyticsTracker.pauseSession();
        assertEquals("paused", session.getState());
        assertEquals(pauses + 1, session.getPauseCount());
        // Ending the session stops it and moves the recorded events into the submitted list.
        AnalyticsTracker.endSession();
        assertEquals("stopped", session.getState());
        assertEquals(stops + 1, session.getStopCount());
        assertTrue(events.getRecordedEvents().isEmpty());
        assertTrue(events.getSubmittedEvents().contains(event));
    }

    @Test
    public void mainScreenAppliesTheStoredCrashConsent() {
        TestHost.start();
        TestHost.grantAll();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Consent is stored before each create, and each new MainActivity should set collection to
        // match it, first true and then false.
        Preferences.putBoolean("crash_reporting_consent", true);
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(Boolean.TRUE, crashlytics.getCrashlyticsCollectionEnabled());
        Preferences.putBoolean("crash_reporting_consent", false);
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(Boolean.FALSE, crashlytics.getCrashlyticsCollectionEnabled());
        TestHost.settle();
    }
}
