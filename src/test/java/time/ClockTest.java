/*
 * Checks that Clock.companion and Clock.getDefault() both report the current time in whole seconds
 * since the epoch, falling between readings taken just before and after.
 */
package time;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClockTest {
    @Test
    public void companionAndDefaultReportTheCurrentSeconds() {
        long before = System.currentTimeMillis() / 1000;
        int companion = Clock.companion.getSeconds();
        int byDefault = Clock.getDefault().getSeconds();
        long after = System.currentTimeMillis() / 1000;
        assertTrue(before <= companion && companion <= after);
        assertTrue(before <= byDefault && byDefault <= after);
    }
}
