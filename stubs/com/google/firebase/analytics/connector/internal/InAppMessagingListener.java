// Stand-in for an internal Firebase Analytics connector listener, whose name is obfuscated there
// and which no registry serves: written from its caller
// (analytics.connector.AnalyticsConnectorImpl), which makes one for the in-app messaging ("fiam")
// origin. It only holds what it was made with.
package com.google.firebase.analytics.connector.internal;

import analytics.connector.AnalyticsConnector;
import backend.AnalyticsBackend;

public class InAppMessagingListener {
    private final AnalyticsBackend backend;
    private final AnalyticsConnector.ListenerCallback callback;

    public InAppMessagingListener(AnalyticsBackend backend, AnalyticsConnector.ListenerCallback callback) {
        this.backend = backend;
        this.callback = callback;
    }

    public AnalyticsBackend getBackend() {
        return backend;
    }

    public AnalyticsConnector.ListenerCallback getCallback() {
        return callback;
    }
}
