/*
 * Lifecycle delegate for an overlay view that can start the overlay automatically once it is in
 * view, focused and unblocked. Lifecycle callbacks register the view with an optional binding
 * service and either schedule or cancel a DelayedStarter, which waits out the delay and then calls
 * onAutoStart. A starter that has already fired stays in _starter and blocks further auto-starts
 * until onUnfocus clears it. When a context is given, pausing its fragment also cancels a pending
 * start.
 */
package pl.evdedex.metro.content.overlays;

import java.util.concurrent.Executor;

import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.collectionview.CollectionContext;
import pl.evdedex.metro.collectionview.controller.WindowLocation;
import pl.evdedex.metro.content.LoadPriority;
import pl.evdedex.metro.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.metro.content.delegates.IContentLifecycle;
import pl.evdedex.metro.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;

/** An implementation of IContentLifecycle which optionally auto-plays a piece of content when it comes into focus. */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {
	private boolean _autoStart;
	/**
	 * The delay is in milliseconds, because it is passed to Object.wait.
	 */
	private int _autoStartDelay;
	private Executor _executor;
	/**
	 * A non-null starter is either pending or has already fired, and in both cases autoStart will
	 * not schedule another.
	 */
	private DelayedStarter _starter;
	private OverlayBindingActionService _bindingService;
	private final CollectionContext _context;
	private final Signal.Handler<Void> _fragmentPausedHandler;
	
	public OverlayLifecycleDelegate(IOverlayView content,
			OverlayBindingActionService bindingService,
			boolean shouldAutoStart,
			int autoStartDelay,
			CollectionContext context,
			Executor executor,
			SignalFactory signalFactory)
	{
		super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
		_bindingService = bindingService;
		_autoStart = shouldAutoStart;
		_autoStartDelay = autoStartDelay;
		_executor = executor;
		_context = context;
		
		if (_context != null)
		{
			// The handler skips pauses caused by a configuration change, so rotating the device
			// does not cancel a pending start.
			_fragmentPausedHandler = new Signal.Handler<Void>() {
				@Override
				public void onDispatch(Void data)
				{
					if (!_context.getActivity().isChangingConfigurations())
					{
						cancelAutoStart();
					}
				}
			};
			// The handler stays registered until onExitFar removes it.
			_context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
		}
		else
		{
			_fragmentPausedHandler = null;
		}
	}
	
	public OverlayLifecycleDelegate(IOverlayView content,
			boolean shouldAutoStart,
			int autoStartDelay,
			CollectionContext context,
			Executor executor,
			SignalFactory signalFactory)
	{
		this(content, null, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
	}
	
	public OverlayLifecycleDelegate(IOverlayView content,
			OverlayBindingActionService bindingService,
			SignalFactory signalFactory)
	{
		this(content, bindingService, false, 0, null, null, signalFactory);
	}
	
	@Override
	public void onInView()
	{
		// Registration happens before the base class handles the transition, and autoStart runs
		// after it, so canAutoStart reads the updated state.
		registerWithBindingService();
		super.onInView();
		autoStart();
	}
	
	/** Called when the overlay auto-starts. */
	public void onAutoStart() { };
	
	/** Call when auto-play is advanced manually. */
	public void manuallyStart()
	{
		// Outside IN_VIEW the call is only logged. In view, it stops a pending auto-start.
		if (_state != IContentLifecycle.LifecycleState.IN_VIEW)
		{
			DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",
					_content.getClass().getSimpleName(), _state);
		}
		else
		{
			cancelAutoStart();
		}
	}
	
	@Override
	public void onNear(int subPriority, WindowLocation location)
	{
		registerWithBindingService();
		super.onNear(subPriority, location);
		// Moving out of view cancels a start that has not fired yet.
		cancelAutoStart();
	}
	
	@Override
	public void onFar(int subPriority, WindowLocation location)
	{
		registerWithBindingService();
		super.onFar(subPriority, location);
		cancelAutoStart();
	}
	
	@Override
	public void onExitFar()
	{
		super.onExitFar();
		cancelAutoStart();
		unregisterWithBindingService();
		
		if (_context != null)
		{
			_context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
		}
	}
	
	@Override
	public void onFocus()
	{
		super.onFocus();
		autoStart();
	}
	
	@Override
	public void onUnfocus()
	{
		super.onUnfocus();
		// Unlike cancelAutoStart, this clears even a starter that has already fired, so the next
		// focus can auto-start again.
		resetAutoStart();
	}
	
	@Override
	public boolean removeVisibilityBlocker(Object blocker)
	{
		boolean setVisible = super.removeVisibilityBlocker(blocker);
		// Removing the last blocker may be what now allows an auto-start.
		autoStart();
		return setVisible;
	}
	
	/** Returns true if (1) the overlay is in view and focused
	  * and (2) no visibility blockers exist. */
	protected boolean canAutoStart()
	{
		return (_state == IContentLifecycle.LifecycleState.IN_VIEW) && _isFocused
				&& _visibilityBlockers.isEmpty();
	}
	
	private void autoStart()
	{
		if (_autoStart && (_starter == null) && canAutoStart())
		{
			// With no delay, the start runs on the executor when there is one, and otherwise
			// synchronously on the calling thread.
			if (_autoStartDelay <= 0)
			{
				_starter = new DelayedStarter(0);
				
				if (_executor != null)
				{
					_executor.execute(_starter);
				}
				else
				{
					_starter.run();
				}
			}
			else
			{
				_starter = new DelayedStarter(_autoStartDelay);
				// A delayed start is always handed to the executor, because run blocks its thread
				// for the whole delay.
				_executor.execute(_starter);
			}
		}
	}
	
	protected void resetAutoStart()
	{
		if (_starter != null)
		{
			_starter.cancel();
			_starter = null;
		}
	}
	
	private void cancelAutoStart()
	{
		// A starter that has already fired is kept, which stops a second auto-start until
		// resetAutoStart runs.
		if ((_starter != null) && _starter.cancel())
		{
			_starter = null;
		}
	}
	
	private void registerWithBindingService()
	{
		/* Register overlay view with the binding service. */
		if (_bindingService != null)
		{
			// The constructors accept only an IOverlayView as content, which is what these casts
			// rely on.
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.registerOverlay(article, overlay, _content.getView());
		}
	}
	
	private void unregisterWithBindingService()
	{
		if (_bindingService != null)
		{
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.unregisterOverlay(article, overlay);
		}
	}
	
	private class DelayedStarter implements Runnable {
		private int _delay;
		private boolean _canceled = false;
		private boolean _hasStarted = false;
		
		public DelayedStarter(int delay)
		{
			_delay = delay;
		}
		
		@Override
		public synchronized void run()
		{
			if (_delay > 0)
			{
				try
				{
					// wait releases the monitor, so cancel can enter, and its notifyAll ends the
					// wait early. An interrupt also falls through to the checks below.
					wait(_delay);
				}
				catch (InterruptedException iex) { /* Do nothing */ }
			}
			
			// State and focus are checked again because either may have changed during the wait.
			// Visibility blockers are not checked again.
			if (!_canceled && (_state == IContentLifecycle.LifecycleState.IN_VIEW) && _isFocused)
			{
				_hasStarted = true;
				onAutoStart();
			}
		}
		
		/** Returns true if the playback has not yet started. */
		public synchronized boolean cancel()
		{
			// The flag is set even when the start has already fired. The return value tells the
			// caller whether anything was actually stopped.
			_canceled = true;
			notifyAll();
			return !_hasStarted;
		}
	}
}
