/*
 * Holds the master accounts and publications the signed-in user may preview; they are first loaded
 * from local storage and then refreshed from a remote permissions endpoint. refreshAccounts runs
 * the HTTP call on the background executor and sorts and filters each account's publications by
 * permission. It then replaces and persists the stored accounts and dispatches the new list
 * through a signal that listeners obtain from getAccountListRefreshedSignal.
 * isPublicationViewPermitted answers from whichever list is current. showRevokeAccessPrompt shows
 * a non-cancelable dialog that sends the user back to the drawer screen.
 */
package pl.evdedex.metro.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.R;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.preflight.MasterAccount;
import pl.evdedex.metro.model.preflight.PreflightPublication;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.AmasParser;
import pl.evdedex.metro.utils.HttpUtils;
import pl.evdedex.metro.utils.PreferencesService;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

@Singleton
public class PreflightModel {
    @Inject AmasParser _amasParser;
    @Inject BackgroundExecutor _executor;
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject PreferencesService _preferencesService;
    /**
     * This field is static, so it is set by static injection rather than by the instance graph,
     * and the constructor relies on it already being non-null.
     */
    @Inject static SignalFactory _signalFactory;

    /**
     * Starts with what the entity factory has stored locally and is replaced as a whole by each
     * successful refresh. It becomes null if the parser returns null.
     */
    private List<MasterAccount> _accounts = null;
    /**
     * Guards against overlapping refreshes: it is true while a permissions request is queued or
     * running.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);
    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;
    private AlertDialog _alertDialog = null;

    public PreflightModel() {
        // Injection has to run first, because the next two lines use the injected entity factory
        // and the static signal factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _accountsListRefreshed = _signalFactory.createSignal();
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }

    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
        return _accountsListRefreshed;
    }
    public List<MasterAccount> getAccounts() { return _accounts; }

    public void refreshAccounts() {
        // Only the caller that flips the flag from false to true starts a request. Calls made
        // while a request is in flight return at once and are not queued, so those callers depend
        // on the pending request's signal.
        if(_hasCalledForAmasPermission.compareAndSet(false, true)) {
            final AdobeAuthIdentityManagementService ims = AdobeAuthIdentityManagementService.getSharedInstance();
            // The token is read on the calling thread when the refresh starts, so the request uses
            // the token that was current at that moment even if it changes before the task runs.
            final String token = ims.getAccessToken();

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The URL is the settings' auth endpoint with /permissions appended. The
                        // request carries the access token as a bearer Authorization header plus a
                        // fixed API key header.
                        Request request = _httpUtils.createRequestBuilder()
                            .url(String.format("%s/permissions", _settingsService.getAuthEndpoint()))
                            .addHeader("Authorization", "Bearer " + token)
                            .addHeader("x-dps-api-key", "dps-int-Android-previewer")
                            .build();

                        // This is a synchronous call, which is why the whole request runs inside
                        // the executor task instead of on the caller's thread.
                        Response response = _httpUtils.getHttpClient().newCall(request).execute();

                        try {
                        if(response.isSuccessful()) {
                            // The parser reads the body stream directly, and the finally block
                            // below closes the body whether or not parsing succeeds.
                            ArrayList<MasterAccount> accounts = _amasParser.parsePermissionResponse(response.body().byteStream());

                            if (accounts != null) {
                                for(MasterAccount account : accounts) {
                                    List<PreflightPublication> publications = account.getPublications();
                                    // Sorts the account's own publication list in place by
                                    // PreflightPublication's natural order. The removals below
                                    // therefore also change the list the account holds.
                                    Collections.sort(publications);

                                    // Accounts that carry master_admin keep every publication; for
                                    // all other accounts each publication is checked on its own.
                                    if(!account.getPermissions().contains("master_admin")) {
                                        // A publication is viewable if the user has any one of these permissions
                                        String[] viewPermissions = {
                                                "producer_content_add",
                                                "producer_content_delete",
                                                "producer_content_view",
                                                "producer_content_publish",
                                                "producer_preview",
                                                "producer_layout_add",
                                                "producer_layout_delete",
                                                "producer_layout_view",
                                                "producer_layout_publish",
                                        };

                                        List publicationViewPermissions = Arrays.asList(viewPermissions);

                                        Iterator<PreflightPublication> publicationIterator = publications.iterator();
                                        while(publicationIterator.hasNext())
                                        {
                                            PreflightPublication p = publicationIterator.next();

                                            // disjoint is true when the two collections share no
                                            // element. A publication whose permissions are only
                                            // producer_preview is kept, while one whose
                                            // permissions hold none of the nine entries is
                                            // removed. Removing through the iterator avoids a
                                            // concurrent-modification failure.
                                            if(Collections.disjoint(p.getPermissions(), publicationViewPermissions))
                                            {
                                                publicationIterator.remove();
                                            }
                                        }
                                    }
                                }
                            }

                            // Unpersist the old accounts
                            if (_accounts != null) {
                                // A failure to unpersist one account is logged and the loop goes
                                // on, so the remaining old accounts are still removed before the
                                // new ones are saved.
                                for (MasterAccount account : _accounts) {
                                    try {
                                        account.unpersist();
                                    } catch (SQLException e) {
                                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist old master account");
                                    }
                                }
                            }

                            // Persist the new accounts (do it on background thread)
                            if(accounts != null) {
                                for(MasterAccount account : accounts) {
                                    account.backgroundPersist();
                                }
                            }

                            // The list is replaced and the signal fired on the executor's thread,
                            // so listeners that touch views must move to the UI thread themselves.
                            // A null parse result is stored and dispatched as null.
                            _accounts = accounts;
                            _accountsListRefreshed.dispatch(_accounts);

                        } else {
                            // On a non-2xx code, the current accounts and stored data are left
                            // untouched and no signal is sent.
                            DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS", response.code());
                        }
                        } finally {
                            response.body().close();
                        }

                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                    }
                    // Reached after a successful request, an unsuccessful one or an IOException,
                    // so a later refreshAccounts call can start a new request.
                    _hasCalledForAmasPermission.set(false);
                }});
        }
    }


    /**
     * refreshAccounts strips out publications the user cannot view, so finding the id in any
     * account's remaining list means viewing is allowed. A null id, or a null or empty account
     * list, gives false.
     */
    public boolean isPublicationViewPermitted(String publicationId) {
        if (publicationId != null && _accounts != null && !_accounts.isEmpty()) {
            for(MasterAccount a : _accounts) {
                for(PreflightPublication p : a.getPublications()) {
                    if (p.getId().equals(publicationId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * The dialog is built again whenever a different activity is passed in. Later calls with the
     * same activity only show it again if it is hidden.
     */
    public void showRevokeAccessPrompt(final Activity activity) {
        // getOwnerActivity is compared by identity, so a new instance of the same activity class
        // also gets a freshly built dialog.
        if(_alertDialog == null || _alertDialog.getOwnerActivity() != activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.preflight_revoke_access_title));
            builder.setMessage(activity.getResources().getString(R.string.preflight_revoke_access_message));
            builder.setPositiveButton(R.string.preflight_revoke_access_dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PreflightNavigator.goToDrawerActivity(activity);
                }
            });
            // The dialog is not cancelable, so the back key cannot dismiss it. The only way out is
            // the button, which opens the drawer activity and finishes the current one.
            builder.setCancelable(false);
            _alertDialog = builder.show();
            // The owner is recorded after show so that the next call can tell whether the cached
            // dialog belongs to the same activity.
            _alertDialog.setOwnerActivity(activity);
        } else {
            if(!_alertDialog.isShowing()) {
                _alertDialog.show();
            }
        }
    }
}
