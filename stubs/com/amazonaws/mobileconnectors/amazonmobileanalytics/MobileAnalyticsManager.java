// Stand-in for the AWS Mobile Analytics SDK's MobileAnalyticsManager, which no registry serves:
// written from its callers (app.phone.AnalyticsTracker). It keeps everything in memory and sends
// nothing anywhere.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobileAnalyticsManager {
    private static MobileAnalyticsManager instance;

    private final String appId;
    private final String identityPoolId;
    private final SessionClient sessionClient = new SessionClient();
    private final EventClient eventClient = new EventClient();

    private MobileAnalyticsManager(String appId, String identityPoolId) {
        this.appId = appId;
        this.identityPoolId = identityPoolId;
    }

    /** Returns the one manager of the process, made by the first call; later ids are ignored. */
    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId, String identityPoolId) {
        // The context is ignored here; the SDK uses it, with the identity pool id, to set up local
        // storage and credentials.
        if (instance == null) {
            instance = new MobileAnalyticsManager(appId, identityPoolId);
        }
        return instance;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }

    public EventClient getEventClient() {
        return eventClient;
    }

    public String getAppId() {
        return appId;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    /**
     * Session state: "started" until paused or stopped, and again once resumed; counts how often
     * it was paused and stopped.
     */
    public static class SessionClient {
        private String state = "started";
        private int pauseCount;
        private int stopCount;

        public synchronized void resumeSession() {
            state = "started";
        }

        public synchronized void pauseSession() {
            state = "paused";
            pauseCount++;
        }

        public synchronized void stopSession() {
            state = "stopped";
            stopCount++;
        }

        public synchronized String getState() {
            return state;
        }

        public synchronized int getPauseCount() {
            return pauseCount;
        }

        public synchronized int getStopCount() {
            return stopCount;
        }
    }

    /** Records events in memory; submitting moves them from the recorded to the submitted list. */
    public static class EventClient {
        private final List<AnalyticsEvent> recorded = new ArrayList<>();
        private final List<AnalyticsEvent> submitted = new ArrayList<>();

        /** Creates an event of the given type; it is not recorded until recordEvent is called. */
        public AnalyticsEvent createEvent(String eventType) {
            return new AnalyticsEvent(eventType);
        }

        public synchronized void recordEvent(AnalyticsEvent event) {
            recorded.add(event);
        }

        /** Moves every recorded event to the submitted list. */
        public synchronized void submitEvents() {
            // The SDK sends these events to the Amazon Mobile Analytics service, while here they
            // only change lists and the submitted list is never emptied.
            submitted.addAll(recorded);
            recorded.clear();
        }

        /** Events recorded and not yet submitted, oldest first (a copy). */
        public synchronized List<AnalyticsEvent> getRecordedEvents() {
            return new ArrayList<>(recorded);
        }

        /** Events submitted so far, oldest first (a copy). */
        public synchronized List<AnalyticsEvent> getSubmittedEvents() {
            return new ArrayList<>(submitted);
        }
    }
}
