package app.phone;

/**
 * Called before each API 26 notification is built. The channel it needs is already made by
 * MissedCallNotifier's constructor, and nothing else is known to need preparing, so it does nothing.
 */
public abstract class NotificationSetup {
    public static void prepare() {
    }
}
