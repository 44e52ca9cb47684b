// Stand-in for Firebase Crashlytics' FirebaseCrashlytics, which no registry serves: written from
// its caller (BasePermissionActivity.reportCrashlyticsConsent). It only keeps the flag the app
// sets; nothing is collected or sent.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private Boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        // Held in memory only; Crashlytics' own setter persists the choice across app launches.
        collectionEnabled = enabled;
    }

    /** The last value the app set, or null if it never set one. */
    public synchronized Boolean getCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
