// Stand-in for an internal Firebase Analytics connector helper, whose name is obfuscated there and
// which no registry serves: written from its caller (analytics.connector.AnalyticsConnectorImpl).
// Plain checks on the arguments only; the rules are this stand-in's own.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class EventChecks {
    /** Origins reserved for the measurement library itself; other code may not use them. */
    private static final Set<String> RESERVED_ORIGINS = new HashSet<>(Arrays.asList("app", "auto", "am"));

    /** Event-name prefixes reserved for the libraries themselves. */
    private static final String[] RESERVED_NAME_PREFIXES = {"firebase_", "google_", "ga_"};

    /** Key under which stampOrigin stamps the origin into the params. */
    public static final String ORIGIN_PARAM = "_o";

    private EventChecks() {
    }

    /** Origin allowed: non-null, non-empty and not a reserved origin. */
    public static boolean isOriginAllowed(String origin) {
        return origin != null && !origin.isEmpty() && !RESERVED_ORIGINS.contains(origin);
    }

    /** Event name allowed: non-null, non-empty and not starting with a reserved prefix. */
    public static boolean isEventNameAllowed(String name, Bundle params) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (String prefix : RESERVED_NAME_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Combination allowed. Rule: the origin "fcm" (messaging) may only log campaign events, whose
     * names start with "_cmp"; every other origin may log any name that isEventNameAllowed allows.
     */
    public static boolean isAllowedForOrigin(String origin, String name, Bundle params) {
        if ("fcm".equals(origin)) {
            return name != null && name.startsWith("_cmp");
        }
        return true;
    }

    /** Prepares params before logging: stamps the origin into them under ORIGIN_PARAM. */
    public static void stampOrigin(String origin, String name, Bundle params) {
        if (params != null) {
            params.putString(ORIGIN_PARAM, origin);
        }
    }
}
