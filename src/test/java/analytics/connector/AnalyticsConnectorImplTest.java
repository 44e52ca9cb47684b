package analytics.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import com.fendador.cablemobile.dial3.TestHost;
import com.google.android.gms.internal.measurement.MeasurementClient;
import com.google.firebase.analytics.connector.internal.CrashlyticsListener;
import com.google.firebase.analytics.connector.internal.InAppMessagingListener;

import core.AnalyticsComponent;
import core.CollectionSettings;
import events.EventPublisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorImplTest {
    private final List<Class<?>> subscribed = new ArrayList<>();
    private AnalyticsConnector connector;

    @Before
    public void setUp() {
        TestHost.setStatic(AnalyticsConnectorImpl.class, "instance", null);
        connector = AnalyticsConnectorImpl.getInstance(new CollectionSettings(true, true),
                RuntimeEnvironment.getApplication(), new EventPublisher() {
                    @Override
                    public <T> void subscribe(Class<T> type, Executor executor, Handler<? super T> handler) {
                        subscribed.add(type);
                    }
                });
    }

    @Test
    public void forwardsAcceptedEventsAndDropsRejectedOnes() {
        assertEquals(Collections.singletonList(AnalyticsComponent.class), subscribed);
        MeasurementClient measurement = MeasurementClient.getInstance(RuntimeEnvironment.getApplication(), null, null, null, null);
        int before = measurement.getLoggedEvents().size();
        Bundle params = new Bundle();

        connector.logEvent("fiam", "open", params);
        connector.logEvent("app", "open", null);
        connector.logEvent("fiam", "firebase_open", null);
        connector.logEvent("fcm", "open", null);
        connector.logEvent("fcm", "_cmp_open", null);

        List<MeasurementClient.LoggedEvent> logged = measurement.getLoggedEvents();
        assertEquals(before + 2, logged.size());
        MeasurementClient.LoggedEvent first = logged.get(before);
        assertEquals("fiam/open", first.origin + "/" + first.name);
        assertSame(params, first.params);
        assertEquals("fiam", params.getString("_o"));
        assertEquals("fcm", logged.get(before + 1).params.getString("_o"));
    }

    @Test
    public void keepsOneListenerPerKnownOrigin() {
        AnalyticsConnector.ListenerCallback callback = new AnalyticsConnector.ListenerCallback() {
        };
        assertNotNull(connector.registerListener("fiam", callback));
        assertNull(connector.registerListener("fiam", callback));
        assertNotNull(connector.registerListener("clx", callback));
        assertNull(connector.registerListener("other", callback));
        assertNull(connector.registerListener("app", callback));
        AnalyticsConnectorImpl impl = (AnalyticsConnectorImpl) connector;
        assertEquals(2, impl.listeners.size());
        assertSame(callback, ((InAppMessagingListener) impl.listeners.get("fiam")).getCallback());
        assertSame(callback, ((CrashlyticsListener) impl.listeners.get("clx")).getCallback());
    }
}
