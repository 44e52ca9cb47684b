/*
 * Defines an abstract source of seconds whose default instance is built once, by ClockHolder, in
 * the static initializer. The nested SystemClock, exposed as the companion field, answers
 * getSeconds by delegating to that default clock.
 */
package time;

import platform.ClockHolder;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

public abstract class Clock {
	public static final Clock.SystemClock companion = new Clock.SystemClock(null);
	private static final Clock defaultClock;

	public static final Clock getDefault() {
		return defaultClock;
	}

	static {
		defaultClock = ClockHolder.INSTANCE.createDefaultClock();
	}

	public abstract int getSeconds();

	public static final class SystemClock extends Clock implements Serializable {
		@Override
		public int getSeconds() {
			return Clock.getDefault().getSeconds();
		}

		private SystemClock() {
		}

		public SystemClock(DefaultConstructorMarker $constructor_marker) {
			this();
		}
	}
}
