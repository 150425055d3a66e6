/*
 * Preflight sign-in screen: a learn-more button opens an external link, and a sign-in button
 * either goes straight to the drawer screen or starts the Adobe login flow. In preflight builds
 * onCreate creates an AdobeAuthSessionHelper, and onStart through onDestroy plus activity results
 * are forwarded to it when present; it reports auth changes through _statusCallback. On login the
 * callback unpins collections when the account differs from the saved one and then opens the
 * drawer. On logout it clears the MasterAccount table and the saved publication.
 */
package pl.evdedex.metro.preflightview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;

import java.sql.SQLException;

import javax.inject.Inject;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.collectionview.pinning.PinManager;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.preflight.MasterAccount;
import pl.evdedex.metro.persistence.PersistenceManager;
import pl.evdedex.metro.utils.BackdoorUtils;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.DpsActivity;
import pl.evdedex.metro.utils.ExternalIntentHandler;
import pl.evdedex.metro.utils.PreferencesService;

public class PreflightLoginActivity extends DpsActivity
{
    /**
     * Package-private so the injection adapter in the same package can assign them.
     */
    @Inject PreferencesService _preferenceService;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject SettingsService _settingsService;
    @Inject BackdoorUtils _backdoorUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject PersistenceManager _persistenceManager;
    @Inject PinManager _pinManager;

    /**
     * Preflight fields
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();
    /**
     * Stays null outside preflight builds, which is why each lifecycle forwarder checks it.
     */
    public AdobeAuthSessionHelper _authSessionHelper = null;

    public PreflightLoginActivity()
    {
        // Must run first: the preflight check below reads _settingsService, which is null until
        // injected.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Non-production preflight builds authenticate against the stage environment
        if (MainApplication.isPreflight())
        {
            if(!_settingsService.isProduction())
            {
                AdobeAuthIdentityManagementService sharedInstance = AdobeAuthIdentityManagementService.getSharedInstance();
                sharedInstance.setEnvironment(AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentStageUS);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Passing the flag as both value and mask turns on only the translucent status bar flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.preflight_login_activity);
        View learnMoreBtn = findViewById(R.id.preflight_learn_more_btn);
        learnMoreBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The link target comes from a string resource and is handed to the external
                // intent handler as a parsed Uri.
                _externalIntentHandler.handleUri(Uri.parse(getResources().getString(2131230834)));
            }
        });

        View signInBtn = findViewById(R.id.preflight_sign_in_btn);
        signInBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onPreflightSignInPressed();
            }
        });

        if (MainApplication.isPreflight())
        {
            // _statusCallback is set by an instance field initializer, so it already holds a value
            // when the helper is built here, even though it is declared further down.
            _authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
            _authSessionHelper.onCreate(savedInstanceState);
        }
    }

    public void onPreflightSignInPressed()
    {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");
        // When already signed in the login flow is skipped; otherwise login is launched from this
        // activity with request code 2002.
        if (_uxAuthManager.isAuthenticated())
        {
            PreflightNavigator.goToDrawerActivity(this);
        }
        else
        {
            _uxAuthManager.login(new AdobeAuthSessionLauncher.Builder()
                    .withActivity(this)
                    .withRequestCode(2002)
                    .build());
        }
    }

    /**
     * Callback for authentication state changes
     */
    public AdobeAuthSessionHelper.IAdobeAuthStatusCallback _statusCallback = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback()
    {
        // Runs for each auth state change the session helper reports; the status is compared with
        // each value in turn.
        @Override
        public void call(AdobeAuthSessionHelper.AdobeAuthStatus adobeAuthStatus, AdobeAuthException e)
        {
            if (adobeAuthStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn)
            {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");

                // A null saved ID, or one that differs from the current Adobe ID, unpins every
                // collection; a first login with nothing saved always unpins.
                String savedAccountID = _preferenceService.getString("PreflightAccountInfo");
                String currentAccountID = _uxAuthManager.getUserProfile().getAdobeID();
                if(savedAccountID == null || !savedAccountID.equals(currentAccountID))
                {
                    _pinManager.unpinAllCollections(); //unpin collections from prev account
                }

                PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
            }

            if (AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut == adobeAuthStatus)
            {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");

                try
                {
                    // The table is cleared only if it exists; a SQLException is logged, and the
                    // saved publication is still reset below.
                    if(MasterAccount.getDao().isTableExists())
                    {
                        _persistenceManager.clearTable(MasterAccount.class);
                    }
                }
                catch (SQLException e1)
                {
                    DpsLog.e(DpsLogCategory.PREFLIGHT, e1, "Error clearing MasterAccount table");
                }

                _preferenceService.setString("PreflightPublication", null);
            }

            // Failed login and logout attempts are only logged; the screen stays as it is.
            if (AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed == adobeAuthStatus)
            {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");
            }
            else if (AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed == adobeAuthStatus)
            {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");
            }
        }
    };


    @Override
    protected void onStart()
    {
        super.onStart();
        // Each lifecycle forward runs after the superclass call and is skipped when no helper was
        // created.
        if (_authSessionHelper != null)
        {
            _authSessionHelper.onStart();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (_authSessionHelper != null)
        {
            _authSessionHelper.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (_authSessionHelper != null)
        {
            _authSessionHelper.onResume();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (_authSessionHelper != null)
        {
            _authSessionHelper.onStop();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (_authSessionHelper != null)
        {
            _authSessionHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (_authSessionHelper != null)
        {
            // The helper sees every result before the superclass does.
            _authSessionHelper.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
