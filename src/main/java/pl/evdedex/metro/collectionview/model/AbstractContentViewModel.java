package pl.evdedex.metro.collectionview.model;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.SignalFactory;

/**
 * Abstract base class for a model object that is a presentation layer owned
 * and managed wrapper around a used model piece.
 *
 *
 */
public abstract class AbstractContentViewModel<T> {

    /**
     * Tells a setter whether to fire its change signal. NO updates the value without notifying
     * listeners.
     */
    public static enum DispatchChange {
        YES,
        NO
    }

    /**
     * Subclasses guard their mutable state with these. Reads share the read lock and writes are
     * exclusive.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    @Inject SignalFactory _signalFactory;

    /**
     * The model part used for this wrapper.
     */
    public final T model;
    public final Article article;

    /**
     * Constructs an AbstractContentViewModel with the given overlay.
     *
     * @param overlay The thing we are building a view model from.
     * @throws IllegalArgumentException If the argument overlay is null.
     */
    public AbstractContentViewModel(T overlay, Article article) {
        // Only the overlay is checked, so article may be null.
        if (overlay == null) { throw new IllegalArgumentException("Overlay must not be null"); }
        model = overlay;
        this.article = article;

        // Injection runs here in the base constructor, so _signalFactory is set before any
        // subclass field initializer uses it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

}
