/*
 * Shows the settings screen from a preferences XML and trims it in onCreate. The privacy policy
 * entry stays only when the settings service holds a non-empty PrivacyPolicyUrl, and the analytics
 * opt-out only outside preview mode. The storage location, metered download and three network
 * selector entries are removed on every run. A privacy link tap is recorded with the analytics
 * tracker before the URL is opened, and toggling the analytics box passes the new value to the
 * tracker as its privacy status. The about group shows the version strings from DeviceUtils, and
 * refreshUi sets the storage entry's summary and enabled state from StorageUtils.
 */
package pl.evdedex.metro.library.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.analytics.AnalyticsTracker;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.utils.BackdoorUtils;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.FileUtils;
import pl.evdedex.metro.utils.StorageLocation;
import pl.evdedex.metro.utils.StorageUtils;

public class SettingsFragment extends PreferenceFragment {

  /**
   * Set by the application graph in the constructor; package-private so the generated adapter can
   * assign them.
   */
  @Inject SettingsService _settingsService;
  @Inject StorageUtils _storageUtils;
  @Inject FileUtils _fileUtils;
  @Inject BackdoorUtils _backdoorUtils;
  @Inject AnalyticsTracker _analyticsTracker;
  @Inject DeviceUtils _deviceUtils;

  /**
   * Looked up in onCreate and null before it runs. Removed entries are still held here, so later
   * code can reach them without another lookup.
   */
  private PreferenceScreen _mainPreferenceScreen = null;
  private PreferenceGroup _generalPreferenceGroup = null;
  private Preference _analyticsEnabledPreference = null;
  private Preference _meteredDownloadPreference = null;
  private Preference _storageLocationPreference = null;
  private Preference _privacyPolicyPreference = null;
  private PreferenceGroup _aboutPreferenceGroup = null;
  private Preference _versionPreference = null;
  private Preference _buildPreference = null;
  private Preference _mockVersioningPreference = null;
  private ListPreference _endPointsListPreference = null;
  private ListPreference _publicationIdListPreference = null;

  /**
   * Calls refreshUi, which does nothing while the fragment is not added.
   */
  private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
    @Override
    public void onDispatch(Void data) {
      refreshUi();
    }
  };

  public SettingsFragment() {
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Inflates the preference tree first. Every key looked up below must exist in this XML,
    // because findPreference returns null for an unknown key.
    addPreferencesFromResource(R.xml.preferences);

    /* Load backdoor configuration */
    _backdoorUtils.loadBackdoorFile();

    /* Get references to various views */
    _mainPreferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.main_group_key));

    // The general and about groups are kept because removePreference only removes direct children,
    // so each entry must be removed from its own group and not from the screen.
    _generalPreferenceGroup = (PreferenceGroup) findPreference(getResources().getString(R.string.general_group_key));
    _meteredDownloadPreference = findPreference(getResources().getString(R.string.metered_download_key));
    _analyticsEnabledPreference = findPreference(getResources().getString(R.string.analytics_enabled_key));
    _storageLocationPreference = findPreference(getResources().getString(R.string.storage_location_key));
    _privacyPolicyPreference = findPreference(getResources().getString(R.string.privacy_policy_key));

    _aboutPreferenceGroup = (PreferenceGroup) findPreference(getResources().getString(R.string.about_group_key));
    _versionPreference = findPreference(getResources().getString(R.string.version_key));
    _buildPreference = findPreference(getResources().getString(R.string.build_key));


    /* Check if we really need to present the privacy policy, or not */
    if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl"))) {
      // A null or empty URL hides the entry rather than leaving a link with nothing to open.
      _generalPreferenceGroup.removePreference(_privacyPolicyPreference);
    }
    else {
      _privacyPolicyPreference.setOnPreferenceClickListener(
          new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
              // The URL is read again at click time, so a value changed after onCreate is the one
              // opened.
              Uri url = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
              Intent urlIntent = new Intent(Intent.ACTION_VIEW, url);

              // Tracking happens before startActivity, so the click is recorded even if launching
              // the viewer throws.
              _analyticsTracker.trackURLClick(url.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
              startActivity(urlIntent);
              return true;
            }
          }
      );
    }


    /* The analytics opt-out isn't offered in preview mode */
    if (_settingsService.isPreview()) {
      _generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
    }
    else {
      ((CheckBoxPreference) _analyticsEnabledPreference).setChecked(_analyticsTracker.isOptedIn());
      _analyticsEnabledPreference.setOnPreferenceChangeListener(
          new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
              // A non-Boolean value is ignored, yet returning true still lets the preference store
              // it.
              if (o instanceof Boolean) {
                _analyticsTracker.setPrivacyStatus((Boolean) o);
              }
              return true;
            }
          }

      );
    }

    /* Storage location and metered download preferences are always hidden */
    _generalPreferenceGroup.removePreference(_storageLocationPreference);
    _generalPreferenceGroup.removePreference(_meteredDownloadPreference);


    /* Set app versions in the about section */
    String marketingVersion    = _deviceUtils.getMarketingVersion();
    String clientVersion       = _deviceUtils.getClientVersion();

    // Both summaries show the version strings exactly as DeviceUtils returns them.
    _versionPreference.setSummary(marketingVersion);
    _buildPreference.setSummary(clientVersion);


    /* Network layer backdoor selectors are always hidden */
    _mockVersioningPreference = findPreference(getResources().getString(R.string.mock_versioning_key));
    // These are looked up only now and cast to ListPreference, so the XML must declare the two
    // keys as list preferences.
    _endPointsListPreference = (ListPreference) findPreference(getResources().getString(R.string.endpoint_key));
    _publicationIdListPreference = (ListPreference) findPreference(getResources().getString(R.string.publicationid_key));

    _generalPreferenceGroup.removePreference(_mockVersioningPreference);
    _generalPreferenceGroup.removePreference(_endPointsListPreference);
    _generalPreferenceGroup.removePreference(_publicationIdListPreference);

    // Drops the group header once it is empty. For example, if the XML group held only the seven
    // entries looked up here, preview mode with an empty PrivacyPolicyUrl leaves zero and the
    // whole group is removed.
    if (_generalPreferenceGroup.getPreferenceCount() == 0) {
      _mainPreferenceScreen.removePreference(_generalPreferenceGroup);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Runs after onCreate has assigned _storageLocationPreference, which refreshUi writes to.
    refreshUi();
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    // Reference comparison with the preference found in onCreate.
    if (preference == _storageLocationPreference) {
      // The tag lookup keeps a second dialog from opening while one is already showing.
      if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null) {
        StorageSelectorFragment fragment = new StorageSelectorFragment();

        fragment.show(getFragmentManager(), "storageSelectorFragmentTag");
        // Runs the show transaction at once, so the tag is registered before a quick second tap
        // reaches the lookup above.
        getFragmentManager().executePendingTransactions();
      }
    }

    // Returning false leaves the click to the default preference handling.
    return false;
  }

  private void refreshUi() {
    // Skips all work while detached, because getResources throws when no activity is attached.
    if (isAdded()) {
      // When the lookup yields null, the summary and enabled state keep their previous values.
      StorageLocation selectedLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());

      if (selectedLocation != null) {
        if (selectedLocation.isInternal()) {
          _storageLocationPreference.setSummary(R.string.captioning_storage_location_internal);
        }
        else {
          // An external volume that cannot be written is shown as unmounted instead of with its
          // size.
          if (selectedLocation.canWrite()) {
            // The format string takes the first and second parts of the pair getReadableFileSize
            // returns for the total size; the pair is computed once per argument.
            _storageLocationPreference.setSummary(String.format(
                getResources().getString(R.string.captioning_storage_location_external),
                _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).first,
                _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).second));
          }
          else {
            _storageLocationPreference.setSummary(R.string.captioning_storage_location_unmounted);
          }
        }

        List<File> viableDirs = _storageUtils.getExternalStorageDirs(null);

        // Removes every null entry, so only real directories count toward the check below.
        viableDirs.removeAll(Collections.singleton(null));

        // The entry stays enabled if any external directory exists or an external volume is
        // selected. For example, with internal selected and no external directories, this is false
        // || false, so the entry is disabled.
        _storageLocationPreference.setEnabled((viableDirs.size() > 0) || (!selectedLocation.isInternal()));
      }
    }
  }
}
