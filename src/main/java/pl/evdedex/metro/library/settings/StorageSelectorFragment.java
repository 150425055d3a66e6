/*
 * Shows a dialog of storage locations as radio rows and records the tapped one in StorageUtils as
 * the selected volume. refreshUi loads the list on the BackgroundExecutor and hands it to
 * _storageAdapter on the UI thread. It runs once after the activity is created and again on each
 * dispatch of the storage-changed signal, which the fragment joins in onCreate and leaves in
 * onDestroy. Rows that cannot be written to are dimmed and not clickable. A tap on any other row
 * stores its volume id and capacity, or nulls for internal storage, then closes the dialog.
 */
package pl.evdedex.metro.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.FileUtils;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.StorageLocation;
import pl.evdedex.metro.utils.StorageUtils;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {

  @Inject PreferencesService _preferencesService;
  @Inject StorageUtils _storageUtils;
  @Inject FileUtils _fileUtils;
  @Inject BackgroundExecutor _executor;

  /**
   * Written only on the UI thread. It is null until the first load, which the adapter treats as
   * zero rows.
   */
  private List<StorageLocation> _locations;

  /**
   * Injected here so _storageUtils exists when onCreate subscribes to its signal.
   */
  public StorageSelectorFragment() {
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Paired with the removal in onDestroy, so the handler is added once per fragment and does not
    // stay on the signal after destruction.
    _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
  }

  @Override
  public void onDestroy() {
    _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);

    super.onDestroy();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The first load waits until the activity exists, because the background task posts its result
    // through getActivity.
    refreshUi();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The layout root must be a ListView for this cast; it is inflated without a parent because
    // the AlertDialog hosts it.
    ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_storage_selector, null);

    listView.setAdapter(_storageAdapter);
    listView.setOnItemClickListener(this);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(R.string.captioning_select_storage_location);
    builder.setView(listView);

    AlertDialog dialog = builder.create();
    // Tapping outside cancels the dialog and leaves the saved selection unchanged.
    dialog.setCanceledOnTouchOutside(true);

    return dialog;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Only enabled rows reach this point, since ListView does not deliver clicks for rows
    // isEnabled rejects.
    StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);

    if (location.isInternal()) {
      // Internal storage is recorded as a null id and a null capacity, not as its own values.
      _storageUtils.setSelectedLocationVolumeId(null);
      _storageUtils.setSelectedLocationCapacity(null);
    }
    else {
      _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
      _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
    }

    // The state-loss variant lets the dismissal go through even after the activity has saved its
    // state.
    dismissAllowingStateLoss();
  }

  /* Storage locations are queried off the UI thread, the list is then refreshed on the UI thread */
  private void refreshUi() {
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        // getLocations runs on the executor thread, keeping the storage query off the UI thread.
        final List<StorageLocation> locations = _storageUtils.getLocations();

        // A fragment that is no longer added gets no UI update, because getActivity would return
        // null.
        if (isAdded()) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Swapping the list and notifying in the same UI-thread step keeps getCount and
              // getItem in line with what the ListView last saw.
              _locations = locations;
              _storageAdapter.notifyDataSetChanged();
            }
          });
        }
      }
    });
  }

  private final Signal.Handler<Void> _storageChangedHandler =
      new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
          refreshUi();
        }
      };

  BaseAdapter _storageAdapter = new BaseAdapter() {
    @Override
    public boolean isEnabled(int position) {
      // A location that cannot be written reports false, so its row is not clickable.
      StorageLocation thisLocation = (StorageLocation) getItem(position);

      return (thisLocation.canWrite());
    }

    @Override
    public int getCount() {
      // Zero rows until the first load completes.
      return (_locations == null) ? 0 : _locations.size();
    }

    @Override
    public Object getItem(int position) {
      return _locations.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Positions double as ids, so an id names a row only until the next reload.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder = null;

      // Rows are recycled: a view is inflated and its subviews cached in a ViewHolder tag only
      // when convertView is null, otherwise the cached holder is reused.
      if (convertView == null) {
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_storage_location, parent, false);

        viewHolder = new ViewHolder();
        viewHolder.titleView = (TextView) convertView.findViewById(2131624096);
        viewHolder.sizeView = (TextView) convertView.findViewById(R.id.text2);
        viewHolder.radioButton = (RadioButton) convertView.findViewById(android.support.v7.appcompat.R.id.radio);

        convertView.setTag(viewHolder);
      }
      else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      StorageLocation location = (StorageLocation) getItem(position);

      if (location.isInternal()) {
        viewHolder.titleView.setText(2131230855);
      }
      else {
        viewHolder.titleView.setText(String.format(
            getResources().getString(R.string.captioning_storage_location_external),
            _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
            _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
      }

      // Free space is shown only for writable locations. Alpha is set on both branches because a
      // recycled view may still carry the other row's 0.4 or 1.0.
      if (location.canWrite()) {
        viewHolder.sizeView.setText(String.format(
            getResources().getString(R.string.captioning_storage_location_available),
            _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
            _fileUtils.getReadableFileSize(location.getFreeBytes()).second));

        convertView.setAlpha(1.0F);
      }
      else {
        viewHolder.sizeView.setText(getResources().getString(2131230856));
        convertView.setAlpha(0.4F);
      }

      // Objects.equal treats two nulls as equal, so while no volume id is selected, any row whose
      // volume id is null is checked.
      if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
        viewHolder.radioButton.setChecked(true);
      }
      else {
        viewHolder.radioButton.setChecked(false);
      }

      return convertView;
    }
  };

  /**
   * Caches the three subviews of a row, so findViewById runs only once per inflated view.
   */
  class ViewHolder {
    TextView titleView;
    TextView sizeView;
    RadioButton radioButton;
  }
}
