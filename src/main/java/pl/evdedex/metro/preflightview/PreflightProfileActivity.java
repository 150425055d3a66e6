/*
 * Shows the signed-in user's profile screen: a toolbar with a back arrow, the display name from
 * the shared auth manager and a sign-out entry, with the role, company and address rows hidden.
 * Sign-out opens a confirmation dialog, and confirming logs out through the UX auth manager and
 * unpins all collections. A logout observer is created in onCreate and registered only between
 * onResume and onPause; it finishes the activity once logout succeeds.
 */
package pl.evdedex.metro.preflightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.collectionview.pinning.PinManager;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.DpsActivity;

public class PreflightProfileActivity extends DpsActivity {
    @Inject PinManager _pinManager;
    @Inject DeviceUtils _deviceUtils;

    private AlertDialog _logoutDialog;
    private Toolbar _toolbar;
    private TextView _titleTextView;
    private ImageView _profileAccountImageView;
    private TextView _profileNameTextView;
    private TextView _roleNameTextView;
    private TextView _companyNameTextView;
    private TextView _addressTextView;
    private View _signOutTextView;

    public PreflightProfileActivity() {
        // Injecting in the constructor makes the pin manager and device utilities available before
        // onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Stays null until onCreate builds it, which always happens before onResume registers it.
     */
    IAdobeAuthLogoutObserver _logoutClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preflight_profile);

        _toolbar = (Toolbar)findViewById(R.id.toolbar);
        _titleTextView = (TextView)findViewById(R.id.title);
        _titleTextView.setText(R.string.profile_title);
        _toolbar.setNavigationIcon(R.drawable.ic_return_arrow);
        _toolbar.setNavigationContentDescription(R.string.preflight_account_screen_reader_label);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow behaves like the system back key and returns to the screen that
                // launched the profile, since the navigator opens it without finishing the caller.
                onBackPressed();
            }
        });

        _profileAccountImageView = (ImageView)findViewById(R.id.profile_account_icon);
        _profileNameTextView = (TextView)findViewById(R.id.profile_name);
        _roleNameTextView = (TextView)findViewById(R.id.profile_role);
        _companyNameTextView = (TextView)findViewById(R.id.profile_company_name);
        _addressTextView = (TextView)findViewById(R.id.profile_address);
        _signOutTextView = findViewById(R.id.sign_out);
        _signOutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logOut();
            }
        });

        // The profile is used without a null check, so a signed-in user is required when the
        // screen is created.
        AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
        _profileNameTextView.setText(profile.getDisplayName());

        _roleNameTextView.setVisibility(View.GONE);
        _companyNameTextView.setVisibility(View.GONE);
        _addressTextView.setVisibility(View.GONE);

        updateProfilePicture();

        _logoutClient = new IAdobeAuthLogoutObserver() {
            @Override
            public void onSuccess() {
                // This callback will be called when user signs out of app.
                finish();
            }

            @Override
            public void onError(AdobeAuthException error) {
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Error in Logout: %s", error);
            }
        };
    }

    private void updateProfilePicture() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so a logout that completes while the screen is in
        // the background does not reach this observer.
        AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);
    }

    private void logOut() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");

        // The dialog is built once per activity instance and then reused; repeated taps only show
        // it again if it is not already visible.
        if (_logoutDialog == null) {

            // The negative button has a null listener, so it just dismisses the dialog.
            _logoutDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.profile_logout_title)
                    .setMessage(R.string.profile_logout_question)
                    .setNegativeButton(R.string.profile_logout_cancel, null)
                    .setPositiveButton(R.string.profile_logout_okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Logout and unpinning are started together. The activity itself
                            // closes later, when the registered observer's onSuccess fires.
                            AdobeUXAuthManager.getSharedAuthManager().logout();
                            _pinManager.unpinAllCollections();
                        }
                    })
                    .create();

            // The buttons are looked up in the show listener because an AlertDialog's buttons
            // exist only once its content is set up on show. Each show reassigns the same fixed
            // view ids.
            _logoutDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setId(2131623954);
                    ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE).setId(2131623953);
                }
            });
        }

        if (!_logoutDialog.isShowing()) {
            _logoutDialog.show();
        }
    }
}
