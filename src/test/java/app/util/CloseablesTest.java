/*
 * Tests Closeables.closeAndSuppress. With no pending error, a failing close throws its own
 * IOException unchanged. With a pending error, the close failure is attached to that error as
 * suppressed and nothing is thrown. A null closeable with no pending error returns quietly.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.IOException;

import org.junit.Test;

public class CloseablesTest {
    private final IOException closeFailure = new IOException("close");
    /**
     * Every close throws this one IOException object, so assertSame can show that the exception
     * came through as it was, not wrapped.
     */
    private final Closeable failing = () -> {
        throw closeFailure;
    };

    @Test
    public void closeFailureWithoutPendingErrorPropagates() {
        try {
            Closeables.closeAndSuppress(failing, null);
            fail();
        } catch (Exception thrown) {
            assertSame(closeFailure, thrown);
        }
    }

    @Test
    public void closeFailureIsSuppressedIntoThePendingError() {
        Throwable pending = new IllegalStateException("pending");
        Closeables.closeAndSuppress(failing, pending);
        assertArrayEquals(new Throwable[] {closeFailure}, pending.getSuppressed());
        // The test fails if this null closeable with no pending error throws.
        Closeables.closeAndSuppress(null, null);
    }
}
