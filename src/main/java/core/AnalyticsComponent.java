package core;

/**
 * The event type that announces a change of the analytics component's data collection.
 */
public final class AnalyticsComponent {
}
