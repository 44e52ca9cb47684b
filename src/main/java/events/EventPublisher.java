package events;

import java.util.concurrent.Executor;

/**
 * Delivers events of a type to the handlers subscribed to it, on the executor given.
 */
public interface EventPublisher {
    <T> void subscribe(Class<T> type, Executor executor, Handler<? super T> handler);

    interface Handler<T> {
        void handle(T event);
    }
}
