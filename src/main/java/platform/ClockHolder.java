package platform;

import time.Clock;

/**
 * Makes the platform's default clock.
 */
public final class ClockHolder {
    public static final ClockHolder INSTANCE = new ClockHolder();

    private ClockHolder() {
    }

    public Clock createDefaultClock() {
        return new Clock() {
            @Override
            public int getSeconds() {
                return (int) (System.currentTimeMillis() / 1000);
            }
        };
    }
}
