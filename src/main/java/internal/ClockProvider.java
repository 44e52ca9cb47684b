package internal;

/**
 * Marks a constructor as internal; never instantiated.
 */
public final class ClockProvider {
    private ClockProvider() {
    }
}
