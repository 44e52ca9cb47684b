/*
 * Sweeps codes -1 through 12 and requires each check to accept only its own codes (two each, or 4
 * alone for voicemail) and reject every other code, including out-of-range ones.
 */
package app.phone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CallTypeCheckerTest {
    @Test
    public void eachCheckAcceptsOnlyItsCodes() {
        for (int code = -1; code <= 12; code++) {
            assertEquals(code == 1 || code == 8, CallTypeChecker.isOutgoing(code));
            assertEquals(code == 3 || code == 10, CallTypeChecker.isIncoming(code));
            assertEquals(code == 2 || code == 9, CallTypeChecker.isMissed(code));
            assertEquals(code == 4, CallTypeChecker.isVoicemail(code));
        }
    }
}
