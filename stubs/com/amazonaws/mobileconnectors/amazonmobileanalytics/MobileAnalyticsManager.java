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
    public static synchronized MobileAnalyticsManager c(Context context, String appId, String identityPoolId) {
        if (instance == null) {
            instance = new MobileAnalyticsManager(appId, identityPoolId);
        }
        return instance;
    }

    /** The session client. */
    public SessionClient d() {
        return sessionClient;
    }

    /** The event client. */
    public EventClient a() {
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

        /** Resumes the session. */
        public synchronized void a() {
            state = "started";
        }

        /** Pauses the session. */
        public synchronized void b() {
            state = "paused";
            pauseCount++;
        }

        /** Stops the session. */
        public synchronized void c() {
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

        /** Creates an event of the given type; it is not recorded until f is called. */
        public AnalyticsEvent d(String eventType) {
            return new AnalyticsEvent(eventType);
        }

        /** Records the event. */
        public synchronized void f(AnalyticsEvent event) {
            recorded.add(event);
        }

        /** Submits: moves every recorded event to the submitted list. */
        public synchronized void a() {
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
