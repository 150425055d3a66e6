package pl.evdedex.metro.signal;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates signals.
 */
@Singleton
public class SignalFactory {

    @Inject
    public SignalFactory() { }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    /**
     * Dispatches on the calling thread, in the order the handlers were added. A handler may add or
     * remove handlers (itself included) while a dispatch runs: that dispatch still reaches the
     * handlers that were registered when it started.
     */
    public static class SignalImpl<T> implements Signal<T> {
        private final CopyOnWriteArrayList<Handler<T>> _handlers = new CopyOnWriteArrayList<Handler<T>>();

        SignalImpl() { }

        @Override
        public void add(Handler<T> handler) {
            if (handler != null) {
                _handlers.addIfAbsent(handler);
            }
        }

        @Override
        public void remove(Handler<T> handler) {
            _handlers.remove(handler);
        }

        public void dispatch(T data) {
            for (Handler<T> handler : _handlers) {
                handler.onDispatch(data);
            }
        }
    }
}
