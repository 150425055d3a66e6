package pl.evdedex.metro.signal;

/**
 * An observable event. Handlers are added and removed by their owners; the owner of the signal
 * (holding the SignalFactory.SignalImpl) dispatches to them.
 */
public interface Signal<T> {

    interface Handler<T> {
        void onDispatch(T data);
    }

    /** Adds the handler once; adding it again has no effect. */
    void add(Handler<T> handler);

    void remove(Handler<T> handler);
}
