/*
 * Shows a collection's pin (download) state as an icon, a progress wheel and spoken accessibility
 * text, and starts pinning or opens a dialog when the button is tapped. postConstruct must run
 * after the children are inflated and before setCollection, because both the child lookups and
 * every later call use the PinManager it stores. After that, three handlers keep the display
 * current: one for operations the manager adds, one for a pin operation's state changes, and one
 * for the collection's "pinState" property. Each handler posts its UI work through ThreadUtils,
 * and the view synchronizes on itself so the shown collection is read consistently across threads.
 */
package pl.evdedex.metro.collectionview.pinning;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.collectionview.view.OperationProgressWheel;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.operation.pinning.PinCollectionOperationList;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

public class PinView extends FrameLayout {
	
	/**
	 * Kept only to open the pin dialog, where it is cast to Activity, so the view must be inflated
	 * with an Activity context.
	 */
	private Context _context = null;
	private PinManager _pinManager = null;
	private ThreadUtils _threadUtils = null;
	private CollectionEvents _collectionEvents;

	private CollectionElement _collectionElement = null;
	private Collection _collection = null;
	private CircleButton _circleButton = null;
	private OperationProgressWheel _progressWheel = null;
	private ImageView _imageView = null;
	
	public PinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}
	
	/**
	 * Call once per view, after inflation. It subscribes to the manager's operation-added signal,
	 * resolves the button, wheel and label children, and starts the wheel at zero before any
	 * collection is set.
	 */
	public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, CollectionEvents collectionEvents) {
		_pinManager = pinManager;
		_threadUtils = threadUtils;
		_collectionEvents = collectionEvents;
		
		_pinManager.getOperationAddedSignal().add(_collectionAddedHandler);		
		_circleButton = (CircleButton) findViewByIdNonFinal(R.id.button);
        _circleButton.setOnClickListener(_pinButtonClickListener);
		_progressWheel = (OperationProgressWheel) findViewByIdNonFinal(R.id.progress);
		_progressWheel.setImmediateProgress(0.f);
		_imageView = (ImageView) findViewByIdNonFinal(R.id.pinLabel);

		// The spoken text is built each time the node info is created, so it reflects the live
		// operation or stored pin state rather than the last drawn icon. _collection is copied
		// under the view lock so a concurrent setCollection cannot swap it mid-read.
		ViewCompat.setAccessibilityDelegate(_circleButton, new AccessibilityDelegateCompat() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				final Collection collection;
				synchronized (PinView.this) {
					collection = _collection;
				}
				if (getVisibility() == VISIBLE && collection != null) {
					final PinCollectionOperationList op = _pinManager.getPinOperation(collection);
					final CharSequence message;
					final Context context = MainApplication.getAppContext();
					// With no live operation, the stored flags are tested in the order PINNED,
					// PIN_IN_PROGRESS, NONE. An in-progress collection with no operation reports 0
					// percent.
					if (op == null) {
						if (collection.isPinStateSet(Collection.PinState.PINNED)) {
							message = context.getString(R.string.talkback_pinned);
						} else if (collection.isPinStateSet(Collection.PinState.PIN_IN_PROGRESS)) {
							message = context.getString(R.string.talkback_pin_in_progress, 0);
						} else if (collection.isPinStateSet(Collection.PinState.NONE)) {
							message = context.getString(R.string.talkback_pin_available);
						} else {
							DpsLog.e(DpsLogCategory.PINNING, "Unable to determine pin state of collection for accessibility");
							message = null;
						}
					} else {
						switch (op.getState()) {
							case FAILED:
								message = context.getString(R.string.talkback_pin_failed);
								break;
							case COMPLETED:
								message = context.getString(R.string.talkback_pinned);
								break;
							default:
								// The value is multiplied by 100 and truncated, e.g. 0.427 gives
								// 42. A missing progress object reads as 0.
								final OperationProgress progress = op.getProgress();
								message = context.getString(R.string.talkback_pin_in_progress,
										(progress == null) ? 0 : (int)(progress.getProgressPercent()*100.0));
								break;
						}
					}
					// An unresolved state leaves message null, and the node then keeps its default
					// text.
					if (!TextUtils.isEmpty(message)) {
						info.setText(message);
					}
				}
			}
		});
	}

	/**
	 * View.findViewById is final, so this package-private wrapper is the overridable point that
	 * postConstruct uses for every child lookup.
	 */
	View findViewByIdNonFinal(int id) {
		return findViewById(id);
	}	
	
	/**
	 * Moves the change listener from the old collection to the new one, so a recycled view never
	 * reacts to the previous item. A collection whose stored state says pinning is in progress is
	 * handed back to the manager to continue, and updateOperation then draws the current state.
	 */
	public synchronized void setCollection(CollectionElement collectionElement, Collection collection) {
		_collectionElement = collectionElement;
		if (_collection != null)
			_collection.getChangedSignal().remove(_collectionChangedHandler);
		_collection = collection;
		if (_collection != null) {
	    	_collection.getChangedSignal().add(_collectionChangedHandler);
	    	if (_collection.isPinStateSet(Collection.PinState.PIN_IN_PROGRESS)) {
				_pinManager.pinCollection(collectionElement, collection);
			}
    	}
		updateOperation();
	}
	
	/**
	 * A live pin operation takes precedence over the stored flags. The view subscribes to it and
	 * dispatches once at once so the current state is drawn without waiting for the next change. A
	 * null collection shows the unpinned look.
	 */
	private synchronized void updateOperation() {
		if (_collection == null) {
			setUnpinned();
		} else {
			PinCollectionOperationList operation = _pinManager.getPinOperation(_collection);
			if (operation != null) {
				operation.getStateChangeSignal().add(_operationStateChangeHandler);
				_operationStateChangeHandler.onDispatch(operation);
			} else if (_collection.isPinStateSet(Collection.PinState.PINNED)) {
				setPinned();
			} else if (_collection.isPinStateSet(Collection.PinState.PINNED_WITH_ERROR)) {
				setFailed();
			} else {
				setUnpinned();
			}
		}
	}
    
	/**
	 * Each state setter swaps the label icon and detaches the wheel from any operation before
	 * fixing its progress. Only setPinInProgress binds an operation so the wheel follows it. These
	 * touch views, so they are called on the UI thread or from setCollection.
	 */
	private void setUnpinned() {
		_imageView.setImageResource(R.drawable.vector_toc);
		_progressWheel.setOperation(null);
		_progressWheel.setImmediateProgress(0.f);
	}

	private void setPinInProgress(Operation operation) 	{
		_imageView.setImageResource(R.drawable.vector_toc_progress);
		_progressWheel.setOperation(operation);
	}
	
	private void setPinned() {
		_imageView.setImageResource(R.drawable.vector_toc_done);
		_progressWheel.setOperation(null);
		_progressWheel.setImmediateProgress(1.f);
	}
	
	private void setFailed() {
		_imageView.setImageResource(R.drawable.vector_toc_error);
		_progressWheel.setOperation(null);
		_progressWheel.setImmediateProgress(0.f);
	}
	
	/**
	 * Called when the manager adds an operation, possibly off the UI thread. Only an identical
	 * collection object triggers a refresh, which runs updateOperation on the UI thread to
	 * subscribe to the new operation.
	 */
	private final Signal.Handler<Collection> _collectionAddedHandler = new Signal.Handler<Collection>() {
		@Override
		public void onDispatch(Collection collection) {
			synchronized (PinView.this) {
				if (collection == _collection)
					_threadUtils.runOnUiThread(new Runnable(){
						public void run() {
							updateOperation();
						}	
					});
			}
		}
	};
	
	/**
	 * Unsubscribes once the operation is done, so no later dispatch arrives from a finished
	 * operation. The state is re-read inside the posted runnable, and the identity check drops
	 * updates for an operation whose collection is no longer shown.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _operationStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> operation) {
			if (operation.isDone()) {
				operation.getStateChangeSignal().remove(this);				
			}
			
			// Only PinCollectionOperationList instances are subscribed, in updateOperation, so
			// this cast holds.
			final PinCollectionOperationList pinOperation = (PinCollectionOperationList) operation;
			_threadUtils.runOnUiThread(new Runnable(){
				public void run() {
					synchronized (PinView.this) {
						if (pinOperation.getCollection() == _collection)
							switch (pinOperation.getState()) {
							case FAILED:
								setFailed();
								_circleButton.announceForAccessibility(MainApplication.getAppContext()
										.getString(R.string.talkback_pin_error));
								break;
							case COMPLETED:
								setPinned();
								_circleButton.announceForAccessibility(MainApplication.getAppContext()
										.getString(R.string.talkback_pinned));
								break;
							case CANCELLED:
								setUnpinned();
								break;
							default:
								setPinInProgress(pinOperation);
							}
					}
				}	
			});
		}
	};
	
	/**
	 * Reacts only to "pinState" changes and posts one refresh for each matching change. When
	 * pinning is still in progress nothing is redrawn, which leaves the wheel bound to the live
	 * operation.
	 */
	private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Collection>> changes) {
			for (PropertyChange<Collection> change : changes) {
				if ("pinState".equals(change.getPropertyName())) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (PinView.this) {
								if (_collection != null) {
									if (_collection.isPinStateSet(Collection.PinState.PINNED)) {
										setPinned();
									} else if (_collection.isPinStateSet(Collection.PinState.PINNED_WITH_ERROR)) {
										setFailed();
									} else if (!_collection.isPinStateSet(Collection.PinState.PIN_IN_PROGRESS)) {
										setUnpinned();
									}
								}
							}
						}
					});
				}
			}
		}
	};


	private final View.OnClickListener _pinButtonClickListener = new View.OnClickListener() {
			@Override			
	    	public void onClick(View v) {
    			// A collection in state NONE starts pinning and logs a download-start event. Any
    			// other state opens the dialog instead, so a second tap never starts a duplicate
    			// pin.
    			if (_collection == null) {
    				
                    DpsLog.e(DpsLogCategory.PINNING, "Collection was null when pin icon was clicked.");
                    
    			} else if (!_collection.isPinStateSet(Collection.PinState.NONE)) {
    				
    				PinCollectionDialogFragment.showDialog((Activity) _context, _collectionElement, _collection);

    			} else {
    				
    				_pinManager.pinCollection(_collectionElement, _collection);
    				_collectionEvents.trackDownloadStart(_collection);
    			}
			}
	    };
}
