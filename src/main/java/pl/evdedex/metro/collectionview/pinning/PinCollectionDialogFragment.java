/*
 * Asks the user what to do with a collection's offline pin and carries out the choice. showDialog
 * puts the collection element and collection IDs into the arguments, onAttach injects the pin
 * manager, executor and analytics from the application graph, and onCreateDialog reloads both
 * records from the database and picks the message and buttons from the pin state or the last pin
 * operation. The click listeners then either start pinning again or unpin on the background
 * executor.
 */
package pl.evdedex.metro.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import java.sql.SQLException;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.analytics.CollectionEvents;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.OperationState;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.operation.pinning.PinCollectionOperationList;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

public class PinCollectionDialogFragment extends DialogFragment {

	/**
	 * Does nothing for a null activity or when a dialog with this tag is already showing;
	 * executePendingTransactions adds the fragment at once, so a quick second call finds it by
	 * tag.
	 */
	public static void showDialog(Activity activity, CollectionElement collectionElement, Collection collection) {
		FragmentManager fm = activity == null? null : activity.getFragmentManager();
		if(fm != null && fm.findFragmentByTag(TAG) == null) {
			PinCollectionDialogFragment dialog = new PinCollectionDialogFragment();
			Bundle args = new Bundle();
			args.putInt(BUNDLE_COLLECTIONELEMENT, collectionElement.getId());
			args.putString(BUNDLE_COLLECTION, collection.getId());
			dialog.setArguments(args);
			dialog.show(fm, TAG);
			fm.executePendingTransactions();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		MainApplication application = (MainApplication) activity.getApplicationContext();

		// Must happen here, since onCreateDialog runs after onAttach and reads _pinManager.
		application.getApplicationGraph().inject(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if(args == null) {
			throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
		}
		// getInt can't return null, so -1 marks a missing ID.
		Integer collectionElementId = args.getInt(BUNDLE_COLLECTIONELEMENT, -1);
		if(collectionElementId == -1) {
			throw new IllegalStateException("Bundle should contain a CollectionElement Id");
		}
		synchronized(CollectionElement.DATABASE_LOCK) {
			try {
				// On SQLException the field keeps its null value.
				_collectionElement = (CollectionElement) CollectionElement.getDao().queryForId(collectionElementId);
			} catch (SQLException e) {
			}
		}
		String collectionId = args.getString(BUNDLE_COLLECTION);
		if(collectionId == null) {
			throw new IllegalStateException("Bundle should contain a Collection Id");
		}
		synchronized(Collection.DATABASE_LOCK) {
			try {
				_collection = (Collection) Collection.getDao().queryForId(collectionId);
			} catch (SQLException e) {
			}
		}
		// Without its collection there is no pin state to show, so the dialog closes at once.
		if(_collection == null) {
			dismissAllowingStateLoss();
			return new AlertDialog.Builder(getActivity()).create();
		}

		AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
		String message = null;
		// When true, the positive button re-pins and the negative button unpins; when false, the
		// positive button unpins and the negative one only closes the dialog.
		Boolean resumeDownload = false;
		int positiveBtnCaptionResourceId = 2131230846;
		int negativeBtnCaptionResourceId = 2131230761;
		// PINNED is tested before PINNED_WITH_ERROR, so it wins if both flags are set.
		if(_collection.isPinStateSet(Collection.PinState.PINNED)) {
			message = getResources().getString(2131230864);
		}
		else if(_collection.isPinStateSet(Collection.PinState.PINNED_WITH_ERROR)) {
			message = getResources().getString(2131230847);
			positiveBtnCaptionResourceId = 2131230873;
			negativeBtnCaptionResourceId = 2131230789;
			resumeDownload = true;
		}
		else {
			PinCollectionOperationList operation = _pinManager.getPinOperation(_collection);
			if(null != operation && OperationState.FAILED == operation.getState()) {
				Throwable throwable = operation.getThrowable();
				// Only a DistributionException with NETWORK_UNAVAILABLE gets its own message; any
				// other failure reuses the PINNED_WITH_ERROR text.
				if((throwable instanceof DistributionException) && ((DistributionException) throwable).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
					message = getResources().getString(2131230848);
				}
				else {
					message = getResources().getString(2131230847);
				}
				DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s", message, throwable, (throwable instanceof DistributionException)? ((DistributionException)throwable).getErrorCode() : null);
				positiveBtnCaptionResourceId = 2131230873;
				negativeBtnCaptionResourceId = 2131230789;
				resumeDownload = true;
			}
			else {
				// There is no operation, or it hasn't failed: the default buttons stay, so the
				// positive one unpins.
				message = getResources().getString(2131230863);
			}
		}
		adBuilder.setMessage(Html.fromHtml(message));
		
		// Copied into a final local so the anonymous listeners can read it.
		final Boolean resumeDownloadFinal = resumeDownload;
		adBuilder.setPositiveButton(positiveBtnCaptionResourceId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(resumeDownloadFinal) {
					_pinManager.pinCollection(_collectionElement, _collection);
				}
				else {
					_executor.execute(new Runnable() {
						@Override
						public void run() {
							// Checked on the executor thread just before unpinning, so the
							// cancellation is tracked only if the download is still running at
							// that moment.
							if (_collection.isPinStateSet(Collection.PinState.PIN_IN_PROGRESS)) {
								_collectionEvents.trackDownloadTerminatedByUserCancellation(_collection);
							}
							_pinManager.unpinCollection(_collection);
						}
					});
				}
				dialog.dismiss();
			}
		});
		adBuilder.setNegativeButton(negativeBtnCaptionResourceId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(resumeDownloadFinal) {
					_executor.execute(new Runnable() {
						@Override
						public void run() {
							_pinManager.unpinCollection(_collection);
						}
					});
				}
				dialog.dismiss();
			}
		});
		AlertDialog ad = adBuilder.create();
		// Shown first so the message view exists for findViewById.
		ad.show();
		// Center message
		TextView tv = (TextView) ad.findViewById(android.R.id.message);
		tv.setGravity(Gravity.CENTER);

		return ad;
	}

	@Inject
	PinManager _pinManager;
	
	@Inject
	BackgroundExecutor _executor;
	
	@Inject
	CollectionEvents _collectionEvents;
	
	/**
	 * Set in onCreateDialog and read later by the button listeners.
	 */
	private CollectionElement _collectionElement = null;
	private Collection _collection = null;
	
	/**
	 * showDialog checks this tag to avoid stacking a second dialog.
	 */
	private static final String TAG = "PinCollectionDialog";

	private static final String BUNDLE_COLLECTIONELEMENT = "collectionElementId";
	
	private static final String BUNDLE_COLLECTION = "collectionId";
}
