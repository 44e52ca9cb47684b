/*
 * Checks that PrefsStore hands out one shared object whether it is asked with the application or
 * with its device-protected storage context. A fresh store reads a count of -2 and an empty
 * status. A count of 0 and the status "RINGING", once written, are read back by a second store
 * built after the static instance is cleared, the way a new process would see them.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.fendador.cablemobile.dial3.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
    @Test
    public void keepsCountAndStatusAcrossInstances() {
        TestHost.start();
        Context app = RuntimeEnvironment.getApplication();
        PrefsStore store = PrefsStore.getInstance(app);
        assertSame(store, PrefsStore.getInstance(app.createDeviceProtectedStorageContext()));
        assertEquals(-2, store.getCountBeforeReboot());
        assertEquals("", store.getUpdateStatus());

        store.setCountBeforeReboot(0);
        store.setUpdateStatus("RINGING");
        // Clearing the field makes the next getInstance build a new object, so the asserts below
        // pass only if the values outlived the old one.
        TestHost.setStatic(PrefsStore.class, "instance", null);
        PrefsStore next = PrefsStore.getInstance(app);
        assertEquals(0, next.getCountBeforeReboot());
        assertEquals("RINGING", next.getUpdateStatus());
    }
}
