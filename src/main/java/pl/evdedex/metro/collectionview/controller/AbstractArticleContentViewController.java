/*
 * Base for controllers of article content views. It keeps a ready-to-display flag and notifies
 * registered handlers through a signal when that flag changes. Subclasses implement the sizing,
 * visibility, lifecycle, memory-estimate and unload hooks declared abstract here. Handlers are
 * held in a set as well as in the signal, so adding the same handler twice registers it once, and
 * a removal reaches the signal only for a handler that was added.
 */
package pl.evdedex.metro.collectionview.controller;

import android.view.View;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.content.delegates.IContentLifecycle;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;

public abstract class AbstractArticleContentViewController {

  /**
   * Mirror of the handlers given to the signal, used only to filter out duplicate adds and unknown
   * removes.
   */
  private final Set<Signal.Handler<Boolean>> _readyToDisplayHandlers = new HashSet<Signal.Handler<Boolean>>();
  private final AtomicBoolean _isReadyToDisplay = new AtomicBoolean(false);

  protected final CollectionContext _context;
  private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;

  public AbstractArticleContentViewController(final CollectionContext context,
                                              final SignalFactory signalFactory) {
    _context = context;
    _readyToDisplaySignal = signalFactory.createSignal();
  }

  public void addReadyToDisplayHandler(final Signal.Handler<Boolean> handler) {
    // Set.add returns false for a handler already present, so the signal never receives the same
    // handler twice.
    if (_readyToDisplayHandlers.add(handler)) {
      _readyToDisplaySignal.add(handler);
    }
  }

  public void removeReadyToDisplayHandler(final Signal.Handler<Boolean> handler) {
    if (_readyToDisplayHandlers.remove(handler)) {
      _readyToDisplaySignal.remove(handler);
    }
  }

  public boolean isReadyToDisplay() {
    return _isReadyToDisplay.get();
  }

  /**
   * Sets whether there is sufficient data in the view controller to display the view for user
   * presentation. Will trigger a {@link #_readyToDisplaySignal} event as a side-effect when set to
   * a new value.
   *
   * @param isReady whether this object is sufficiently complete to display to the user
   */
  protected void setReadyToDisplay(final boolean isReady) {
    // compareAndSet(!isReady, isReady) succeeds only when the flag actually flips. For example,
    // the first setReadyToDisplay(true) changes false to true and dispatches true. A second
    // setReadyToDisplay(true) finds true where false was expected and dispatches nothing. Among
    // concurrent callers with the same value, only one dispatches.
    if (_isReadyToDisplay.compareAndSet(!isReady, isReady)) {
      _readyToDisplaySignal.dispatch(isReady);
    }
  }

  abstract void setMaxDimensions(Dimension maxDimensions);

  abstract void setDistanceFromFocusArticle(int distanceFromCurrentPanel, boolean isVisible);

  abstract void setImmediateVisibility(boolean isVisible);

  abstract void onLifecycleUpdateStarting();

  abstract void setContentLifecycle(final WindowLocation location,
                                    IContentLifecycle.LifecycleState state);

  abstract void updateWindowSize(final WindowSize size);

  abstract boolean addMemoryEstimate(final WindowLocation location);

  public abstract void setContentScaleToDefault();

  abstract View getView();

  abstract void unloadController();
}
