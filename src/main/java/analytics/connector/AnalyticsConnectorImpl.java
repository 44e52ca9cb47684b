/*
 * Gives the process one shared connector that screens analytics events and listener registrations
 * by origin before handing them to a measurement backend. getInstance builds the connector lazily
 * under a class lock. It gets the backend from MeasurementClient, passing a one-entry Bundle that
 * carries the data-collection default when the settings are default. logEvent runs three
 * EventChecks gates in order, stamps the origin into the parameters and forwards them to the
 * backend. registerListener keeps at most one listener per origin in a concurrent map.
 */
package analytics.connector;

import backend.AnalyticsBackend;
import core.AnalyticsComponent;
import core.CollectionSettings;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;
import com.google.firebase.analytics.connector.internal.CrashlyticsListener;
import com.google.firebase.analytics.connector.internal.EventChecks;
import com.google.firebase.analytics.connector.internal.InAppMessagingListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import util.Preconditions;

import events.EventPublisher;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * connector.
     */
    private static volatile AnalyticsConnector instance;

    private final AnalyticsBackend delegate;

    /**
     * Maps each origin string to the listener object created for it; it is a ConcurrentHashMap, so
     * registrations from several threads can share it.
     */
    final Map listeners;

    public static AnalyticsConnector getInstance(CollectionSettings channelSettings, Context context, EventPublisher publisher) {
        Preconditions.checkNotNull(channelSettings);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(publisher);
        Preconditions.checkNotNull(context.getApplicationContext());

        // The outer check skips the lock once the connector exists; the inner check stops two
        // racing callers from both building one.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle params = new Bundle(1);
                    if (channelSettings.isDefault()) {
                        publisher.subscribe(AnalyticsComponent.class, Runnable::run, event -> {
                            throw null;
                        });

                        params.putBoolean("dataCollectionDefaultEnabled", channelSettings.isDataCollectionDefaultEnabled());
                    }

                    // Later calls return this same instance whatever settings, context or
                    // publisher they pass, because construction only runs while instance is null.
                    instance = new AnalyticsConnectorImpl(MeasurementClient.getInstance(context, null, null, null, params).getBackend());
                }
            }
        }

        return instance;
    }

    private AnalyticsConnectorImpl(AnalyticsBackend delegate) {
        Preconditions.checkNotNull(delegate);
        this.delegate = delegate;
        listeners = new ConcurrentHashMap();
    }

    /**
     * True only for a non-empty name that maps to a non-null listener; registerListener uses it to
     * refuse a second listener for an origin.
     */
    private final boolean hasListener(String name) {
        return !name.isEmpty() && listeners.containsKey(name) && listeners.get(name) != null;
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // A null bundle is replaced with an empty one, so the checks and the origin stamp below
        // always have a bundle to read and write.
        if (params == null) {
            params = new Bundle();
        }

        // Each gate returns silently, so a rejected event is dropped and the caller gets no error.
        if(!EventChecks.isOriginAllowed(origin)) return;

        if(!EventChecks.isEventNameAllowed(name, params)) return;

        if(!EventChecks.isAllowedForOrigin(origin, name, params)) return;

        EventChecks.stampOrigin(origin, name, params);

        delegate.logEvent(origin, name, params);
    }

    @Override
    public AnalyticsConnector.Registration registerListener(String origin, AnalyticsConnector.ListenerCallback callback) {
        Preconditions.checkNotNull(callback);

        // Null is returned both for a disallowed origin and for a repeated origin, so the result
        // alone does not tell the caller which case occurred.
        if(!EventChecks.isOriginAllowed(origin)) return null;

        // Check if already exists
        if(hasListener(origin)) return null;

        Object listener = null;

        // Only "fiam" and "clx" create a listener; any other allowed origin reaches the final null
        // return without touching the map.
        if ("fiam".equals(origin)) {
            listener = new InAppMessagingListener(delegate, callback);
        } else if("clx".equals(origin)) {
            listener = new CrashlyticsListener(delegate, callback);
        }

        if (listener != null) {
            listeners.put(origin, listener);

            return new AnalyticsConnector.Registration() {

            };
        }

        return null;
    }
}
