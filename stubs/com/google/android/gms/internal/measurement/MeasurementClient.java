// Stand-in for an internal measurement class of Google Play services / Firebase Analytics, whose
// name is obfuscated there and which no registry serves: written from its caller
// (analytics.connector.AnalyticsConnectorImpl). It keeps the events logged to its backend in
// memory and sends nothing anywhere.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import backend.AnalyticsBackend;

import java.util.ArrayList;
import java.util.List;

public class MeasurementClient {
    private static MeasurementClient instance;

    private final Bundle creationParams;
    private final List<LoggedEvent> loggedEvents = new ArrayList<>();
    private final AnalyticsBackend backend = new AnalyticsBackend() {
        @Override
        public void logEvent(String origin, String name, Bundle params) {
            synchronized (loggedEvents) {
                loggedEvents.add(new LoggedEvent(origin, name, params));
            }
        }
    };

    private MeasurementClient(Bundle creationParams) {
        this.creationParams = creationParams;
    }

    /**
     * Returns the one instance of the process, made by the first call with that call's bundle;
     * later arguments are ignored.
     */
    public static synchronized MeasurementClient getInstance(Context context, String a, String b, String c, Bundle params) {
        if (instance == null) {
            instance = new MeasurementClient(params);
        }
        return instance;
    }

    /** The backend; events logged to it are kept in order. */
    public AnalyticsBackend getBackend() {
        return backend;
    }

    /** The bundle the instance was made with (the same object). */
    public Bundle getCreationParams() {
        return creationParams;
    }

    /** Events logged to the backend so far, oldest first (a copy of the list). */
    public List<LoggedEvent> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }

    /** One logEvent call: its arguments as handed in (params is the same Bundle object). */
    public static final class LoggedEvent {
        public final String origin;
        public final String name;
        public final Bundle params;

        LoggedEvent(String origin, String name, Bundle params) {
            this.origin = origin;
            this.name = name;
            this.params = params;
        }
    }
}
