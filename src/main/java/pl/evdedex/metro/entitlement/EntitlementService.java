package pl.evdedex.metro.entitlement;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.auth.AuthenticationProvider;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.enums.AccessState;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.purchasing.Product;
import pl.evdedex.metro.purchasing.PurchasingService;
import pl.evdedex.metro.purchasing.Receipt;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;
import pl.evdedex.metro.utils.DeviceUtils;
import pl.evdedex.metro.utils.HttpUtils;
import pl.evdedex.metro.utils.NetworkUtils;
import pl.evdedex.metro.utils.SharedPreferencesFactory;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * Holds device registration, integrator authentication, entitlements, metering and offers for one
 * device. Every persisted value is cached in a field that starts as null and is filled from the
 * preferences on first read. A null cache means "not read yet", so a value missing from the
 * preferences is read again on each call. Values are written to the new preferences file. The
 * classic file is only read for its "entitlementTicket" during re-registration, and is then
 * cleared.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {
  /**
   * The key used to store the device ticket.
   */
  private static final String SHAREDPREF_KEY_DEVICETICKET = "deviceTicket";

  /**
   * The key for storing the entitlement device id.
   */
  private static final String SHAREDPREF_KEY_DEVICE_ID = "deviceId";

  /**
   * The key used to store the id of the associated integrator for this device.
   */
  private static final String SHAREDPREF_KEY_ASSOCIATED_INTEGRATOR = "associatedIntegrator";

  /**
   * The key used to store the authToken of the associated integrator for this device.
   */
  private static final String SHAREDPREF_KEY_ASSOCIATED_TOKEN = "associatedToken";

  /**
   * The key used to store the flag indicating whether the device needs to be re-registered.
   */
  private static final String SHAREDPREF_KEY_REREGISTER_QUEUED = "reregisterQueued";

  /**
   * The key used to store the flag indicating whether a logout has been requested but not yet
   * completed at the server side.
   */
  private static final String SHAREDPREF_KEY_LOGOUT_QUEUED = "logoutQueued";

  /**
   * The key used to store the id of the recommended integrator for this device.
   */
  private static final String SHAREDPREF_KEY_RECOMMENDED_INTEGRATOR = "recommendedIntegrator";

  /**
   * The key used to store the URL of the integrator's authentication service.
   */
  private static final String SHAREDPREF_KEY_INTEGRATOR_ENDPOINT = "integratorEndpoint";

  /**
   * The key used to store the integrator's project bundle id.
   */
  private static final String SHAREDPREF_KEY_BUNDLE_ID = "bundleId";

  /**
   * The key used to store the integrator's create account url.
   */
  private static final String SHAREDPREF_KEY_CREATEACCOUNT_URL = "createAccountUrl";

  /**
   * The key used to store the integrator's forgot password url.
   */
  private static final String SHAREDPREF_KEY_FORGOTPASSWORD_URL = "forgotPasswordUrl";

  /**
   * The key used to store a flag indicating whether metering is enabled for the app.
   */
  private static final String SHAREDPREF_KEY_METERING_ENABLED = "meteringEnabled";

  /**
   * The key used to store the metering period.
   */
  private static final String SHAREDPREF_KEY_METERING_PERIOD = "meteringPeriod";

  /**
   * The key used to store the next metering period start timestamp.
   */
  private static final String SHAREDPREF_KEY_NEXT_METERING_PERIOD_START = "nextMeteringPeriodStart";

  /**
   * The key used to store whether we should show a metering toast.
   */
  private static final String SHAREDPREF_KEY_SHOULD_SHOW_METERING_TOAST = "shouldShowMeteringToast";

  /**
   * The key used to store the number of previews remaining.
   */
  private static final String SHAREDPREF_KEY_REMAINING_PREVIEWS = "remainingPreviews";

  /**
   * The key used to store the list of previewed article ids.
   */
  private static final String SHAREDPREF_KEY_PREVIEWED_ARTICLES = "previewedArticles";

  /**
   * The key used to store the list of queued article ids.
   */
  private static final String SHAREDPREF_KEY_QUEUED_ARTICLES = "queuedArticles";

  /**
   * The classic shared preferences file used to do entitlement token handling.
   */
  private static final String SHAREDPREF_FILE_OLD_ENTITLEMENT = "EntitlementPrefs";

  /**
   * The new shared preferences file used to do entitlement token handling.
   */
  private static final String SHAREDPREF_FILE_NEW_ENTITLEMENT = "EntitlementPrefs2";

  /**
   * The lock used to syncronize {@link #registerDevice(String)} calls, as well as the
   * {@link #getDeviceTicket()} and {@link #getDeviceId()} methods, to ensure two threads won't
   * simultaneously attempt to register.
   */
  private final Object _registerDeviceLock = new Object();

  /**
   * The device ticket received from the server. When this is persisted it is stored in
   * {@link #SHAREDPREF_KEY_DEVICETICKET}.
   */
  private String _deviceTicket = null;

  /**
   * The device ID. Different from the user client ID we send to the server; this is for identifying
   * purposes. When this is persisted it is stored in {@link #SHAREDPREF_KEY_DEVICE_ID}.
   */
  private String _deviceId = null;

  /**
   * The currently associated integrator with this device. When this is persisted it is stored in
   * {@link #SHAREDPREF_KEY_ASSOCIATED_INTEGRATOR}.
   */
  private String _associatedIntegrator = null;

  /**
   * The currently associated token in this device. When this is persisted it is stored in
   * {@link #SHAREDPREF_KEY_ASSOCIATED_TOKEN}.
   */
  private String _associatedToken = null;

  /**
   * The integrator which the server recommends. When this is persisted it is stored in
   * {@link #SHAREDPREF_KEY_RECOMMENDED_INTEGRATOR}.
   */
  private String _recommendedIntegrator = null;

  /**
   * The endpoint to use for retrieving a user token given a username and password.
   *
   * When this is persisted it is stored in {@link #SHAREDPREF_KEY_INTEGRATOR_ENDPOINT}.
   */
  private String _integratorEndpoint = null;

  /**
   * The URL for the create account page.
   *
   * When this is persisted it is stored in {@link #SHAREDPREF_KEY_CREATEACCOUNT_URL}.
   */
  private String _createAccountUrl = null;

  /**
   * The URL for the forgot password page.
   *
   * When this is persisted it is stored in {@link #SHAREDPREF_KEY_FORGOTPASSWORD_URL}.
   */
  private String _forgotPasswordUrl = null;

  /**
   * The integrator's preconfigured bundle id.
   *
   * When this is persisted it is stored in {@link #SHAREDPREF_KEY_BUNDLE_ID}
   */
  private String _bundleId = null;

  /**
   * Map containing entitlements, loaded lazily from the database. This is a member variable
   * declared as final since we will only ever have one instance of the map in memory; we will only
   * add or replace entries.
   */
  private final Map<String, Entitlement> _entitlements = new ConcurrentHashMap<String, Entitlement>();

  /**
   * Used to store whether a logout operation has been requested to ensure we have logged out for
   * sure at the server side. Persisted at {@link #SHAREDPREF_KEY_LOGOUT_QUEUED}.
   */
  private Boolean _logoutQueued = null;

  /**
   * Used to store whether metering is enabled for this application. When this value is changed it
   * should be saved to the {@link #SHAREDPREF_KEY_METERING_ENABLED} key.
   */
  private Boolean _meteringEnabled = null;

  /**
   * The metering period.
   */
  private String _meteringPeriod = null;

  /**
   * The timestamp when the next period for the metering period starts. Persisted in
   * {@link #SHAREDPREF_KEY_NEXT_METERING_PERIOD_START}.
   */
  private Long _nextMeteringPeriodStart = null;

  /**
   * Whether we should display the metering toast. This defaults to true and is set again by
   * setNextMeteringPeriodStart.
   */
  private Boolean _shouldShowMeteringToast = null;

  /**
   * The number of previews remaining in the period. When this value is changed it should be saved
   * to the key {@link #SHAREDPREF_KEY_REMAINING_PREVIEWS}.
   */
  private Integer _remainingPreviews = null;

  /**
   * The list of article ids already previewed. When this value is changed it should be saved to the
   * key {@link #SHAREDPREF_KEY_PREVIEWED_ARTICLES}.
   */
  private Set<String> _previewedArticles = null;

  /**
   * The list of article ids that have been previewed but not yet registered with the server. When
   * this value is changed it is saved to the key {@link #SHAREDPREF_KEY_QUEUED_ARTICLES}.
   */
  private Set<String> _queuedArticles = null;

  /**
   * The offers open for content. Stored in memory only.
   */
  private final Map<ImmutableSet<String>, List<Offer>> _offers = new ConcurrentHashMap<ImmutableSet<String>, List<Offer>>();

  /**
   * The last known authentication state, used to detect when it changes.
   */
  private boolean _isAuthenticated = false;

  /**
   * Used to keep track of whether we have loaded all entitlements from the database.
   */
  private final AtomicBoolean _haveLoadedEntitlements = new AtomicBoolean(false);

  @Inject
  EntitlementParser _entitlementParser;

  @Inject
  SettingsService _settingsService;

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  DirectEntitlementService _directEntitlementService;

  /**
   * Used to check connectivity and to observe network changes.
   */
  NetworkUtils _networkUtils;

  /**
   * Utilities for building and executing HTTP requests.
   */
  @Inject
  HttpUtils _httpUtils;

  /**
   * An executor for the background thread. Used for registering queued articles once the network
   * becomes available.
   */
  @Inject
  BackgroundExecutor _backgroundExecutor;

  /**
   * The preferences used to store our token.
   */
  private SharedPreferences _sharedPreferences = null;

  /**
   * The preferences used to store our old token, for migration purposes.
   */
  private SharedPreferences _classicPreferences = null;

  /**
   * Creates an entity which may store persistent data.
   */
  @Inject
  EntityFactory _entityFactory;

  /**
   * Whether the device needs to be re-registered. Persisted at
   * {@link #SHAREDPREF_KEY_REREGISTER_QUEUED}.
   */
  private Boolean _reregisterQueued = null;

  /**
   * Signal for when authentication status changes.
   */
  private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _authenticationChangedSignal;

  /**
   * Signal for when the number of remaining previews depletes.
   */
  private final SignalFactory.SignalImpl<Boolean> _previewsDepletedSignal;

  /**
   * The signal that is dispatched when offers for a set product are changed. This is not dispatched
   * when {@link #refreshOffers(ContentElement)} updates the same offers.
   */
  private final SignalFactory.SignalImpl<Set<String>> _offersChangedSignal;

  /**
   * The signal that is dispatched when entitlements change.
   */
  private final SignalFactory.SignalImpl<List<String>> _entitlementsChangedSignal;

  @Inject
  PurchasingService _purchasingService;

  /**
   * Handler that registers queued articles on the background thread once the network becomes
   * connected again.
   */
  private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
    // Queued previews are only sent on a transition into the connected state: the old state is
    // null or disconnected and the new state is connected. A change between two connected networks
    // does nothing, and so does an empty queue.
    @Override
    public void onDispatch(PropertyChange<NetworkUtils> data) {
      NetworkInfo oldValue = (NetworkInfo) data.getOldValue();
      NetworkInfo newValue = (NetworkInfo) data.getNewValue();
      if (!getQueuedArticles().isEmpty()
          && (oldValue == null || !oldValue.isConnected())
          && newValue != null && newValue.isConnected()) {
        // The request runs on the background executor because it does blocking network I/O. If it
        // fails, the articles stay queued for the next reconnect or the next registered view.
        _backgroundExecutor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              registerQueuedArticles();
            } catch (IOException ex) {
              DpsLog.w(DpsLogCategory.ENTITLEMENT, ex, "Register article views failed");
            }
          }
        });
      }
    }
  };

  @Inject
  public EntitlementService(SignalFactory signalFactory, SharedPreferencesFactory sharedPreferencesFactory, NetworkUtils networkUtils) {
    _networkUtils = networkUtils;
    _authenticationChangedSignal = signalFactory.createSignal();
    _previewsDepletedSignal = signalFactory.createSignal();
    _offersChangedSignal = signalFactory.createSignal();
    _entitlementsChangedSignal = signalFactory.createSignal();

    _sharedPreferences = sharedPreferencesFactory.getSharedPreferences(SHAREDPREF_FILE_NEW_ENTITLEMENT, Context.MODE_PRIVATE);
    _classicPreferences = sharedPreferencesFactory.getSharedPreferences(SHAREDPREF_FILE_OLD_ENTITLEMENT, Context.MODE_PRIVATE);

    _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

    // This seeds the last known state from the stored integrator and logout flag, which come only
    // from the preferences. The first real change then dispatches exactly one signal.
    _isAuthenticated = this.isAuthenticated();
  }

  /**
   * Get the device ticket, registering it if we haven't already got it. If there is a need to
   * re-register the ticket, the old device ticket will be provided for the existing device ticket
   * when requesting a new device ticket.
   * @return The device ticket.
   * @throws IOException If there was a problem registering the token with the server.
   */
  public String getDeviceTicket() throws IOException {
    // Registration, re-registration and the device id share this lock, so two threads can't
    // register the device at once. Java locks are re-entrant, so the logout below may register
    // again on the same thread.
    synchronized (this._registerDeviceLock) {
      // A queued re-register replaces the current ticket even when one is stored. The old ticket
      // from the classic file goes along as authorization, or nothing if that file is already
      // cleared.
      if (isReregisterQueued()) {
        String oldTicket = _classicPreferences.getString("entitlementTicket", null);
        this.registerDevice(oldTicket);
      } else {
        if (this._getDeviceTicket() == null) {
          this.registerDevice(null);
        }
      }

      // This retries a logout that failed earlier. logout() reads the ticket through
      // _getDeviceTicket(), not this method, so the call doesn't recurse. logout() never throws
      // IOException, so the ticket is returned even if the retry fails again.
      if (isLogoutQueued()) {
        logout();
      }

      return this._deviceTicket;
    }
  }

  /**
   * The flag is set before loading. Concurrent callers block on the same monitor until the first
   * load has finished. A load that fails with SQLException is logged and not retried, and leaves
   * whatever entries were read so far.
   */
  public Map<String, Entitlement> getEntitlements() {
    synchronized (_haveLoadedEntitlements) {
      if (!_haveLoadedEntitlements.getAndSet(true)) {
        try {
          // Load all entitlements from the database on first access.
          for (Entitlement entitlement : Entitlement.getDao()) {
            _entitlements.put(entitlement.getProductId(), entitlement);
          }
        } catch (SQLException sqex) {
          DpsLog.e(DpsLogCategory.DATABASE, sqex, "There was a problem accessing the Database");
        }
      }
    }
    return _entitlements;
  }

  /**
   * Gets the best existing entitlement from a list of products.
   *
   * The first entry that is not expired (expiry only counts while online) is selected; otherwise
   * the first non-entitlement entry is selected.
   *
   * @param productIds A list of products.
   *
   * @return The best existing entitlement, or null if none exist.
   */
  public Entitlement getExistingEntitlement(List<String> productIds) {
    // Duplicates are dropped, and priority follows first occurrence. For ["a", "b", "a"] the order
    // of the checks is a, then b.
    ImmutableSet<String> iProductId = ImmutableSet.copyOf(productIds);

    Entitlement existingEntitlement;

    // Connectivity is sampled once, so both loops judge expiry the same way.
    boolean isOnline = _networkUtils.isOnline();

    // Get any entry which is not expired
    for (String productId : iProductId) {
      existingEntitlement = getEntitlements().get(productId);
      // An expired entitlement is still returned while offline, so content that was granted keeps
      // opening without a network. Online it is skipped.
      if (existingEntitlement != null && !(existingEntitlement.isExpired() && isOnline)) {
        return existingEntitlement;
      }
    }

    // Otherwise return the first non-entitlement entry
    for (String productId : iProductId) {
      existingEntitlement = getEntitlements().get(productId);
      // Non-entitlement entries are the markers that refreshEntitlements stores for requested
      // products the server didn't return. Returning one tells the caller the product was checked,
      // while null means it never was.
      if (existingEntitlement != null && !existingEntitlement.isEntitlement()) {
        return existingEntitlement;
      }
    }

    // No entitlement could be found for the content
    return null;
  }

  /**
   * A null or empty list returns at once without a request. The device id is read before the
   * ticket. Either read may first register the device, so a single call can send two requests.
   */
  public void refreshEntitlements(List<String> productIds) throws IOException {
    if (productIds == null || productIds.isEmpty())
      return;

    FormEncodingBuilder requestBody = new FormEncodingBuilder();

    // Each product id becomes a repeated "productId" form field.
    for (String productId : productIds) {
      requestBody.add("productId", productId);
    }

    // Construct the request
    Request request = this._httpUtils.createRequestBuilder()
      .url(this._settingsService.getEntitlementEndpoint() + "/devices/" + this.getDeviceId() + "/applications/" + this._settingsService.getProjectId() + "/entitlements")
      .post(requestBody.build())
      .addHeader("Authorization", "Bearer " + this.getDeviceTicket())
      .build();

    // Execute the request
    Response response = this._httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      throw new IOException (response.body().string());
    }

    // The signature and signing-key headers go to the parser with the raw body. A missing header
    // is passed on as null.
    EntitlementDetailsResponse entitlementResponse =
      this._entitlementParser.parseEntitlementDetailsResponse(
        response.body().string(),
        response.header("x-es-signature"),
        response.header("x-es-signing-key-id")
      );

    // This runs before the new entitlements are stored. Any integrator cleanup it triggers, such
    // as a lost association, therefore can't remove the entries written below.
    this.updateFromEntitlementResponse(entitlementResponse);

    List<String> changedProducts = new ArrayList<String>();

    for (EntitlementDescriptor descriptor : entitlementResponse.entitlements) {
      // Create a new entitlement
      Entitlement entitlement = _entityFactory.createEntitlement(descriptor);

      // Store in memory
      getEntitlements().put(descriptor.productId, entitlement);

      // Persist
      entitlement.persist();

      changedProducts.add(descriptor.productId);
    }

    // These are the products that were requested but not returned. For a request [a, b, c] and a
    // response [a], they are b and c.
    List<String> nonContainingProductIds = new ArrayList<String>(productIds);
    nonContainingProductIds.removeAll(changedProducts);

    for (String nonContainingProductId : nonContainingProductIds) {
      Entitlement nonContainingEntitlement = getEntitlements().get(nonContainingProductId);
      if (nonContainingEntitlement != null) {
        // Only dropping a real entitlement counts as a change. A marker that is replaced by
        // another marker is not reported.
        if (nonContainingEntitlement.isEntitlement()) {
          // Unpersist the entitlement
          nonContainingEntitlement.unpersist();

          // ... then remove from memory
          getEntitlements().remove(nonContainingProductId);

          changedProducts.add(nonContainingProductId);
        }
      }
      // The marker is written whether or not there was an entry, so every requested product ends
      // up in the map.
      getEntitlements().put(nonContainingProductId, _entityFactory.createNonEntitlement());
    }

    // Listeners only hear about products that gained or lost a real entitlement.
    if (!changedProducts.isEmpty()) {
      _entitlementsChangedSignal.dispatch(changedProducts);
    }
  }

  /**
   * Removes all non-entitlement entries from the entitlement map.
   */
  public void clearNonEntitlements() {
    // The map is a ConcurrentHashMap. Its entry-set iterator supports remove() and doesn't throw
    // ConcurrentModificationException while other threads write.
    Iterator<Map.Entry<String, Entitlement>> entitlementIterator = getEntitlements().entrySet().iterator();
    while (entitlementIterator.hasNext()) {
      Map.Entry<String, Entitlement> entry = entitlementIterator.next();
      Entitlement entitlement = entry.getValue();
      if (!entitlement.isEntitlement()) {
        entitlementIterator.remove();
      }
    }
  }

  public Signal<List<String>> getEntitlementsChangedSignal() {
    return _entitlementsChangedSignal;
  }

  /**
   * Like the other lazy getters, this caches the stored value and returns null when nothing is
   * stored.
   */
  public String getAssociatedToken() {
    if (this._associatedToken == null) {
      this._associatedToken = this._sharedPreferences.getString(SHAREDPREF_KEY_ASSOCIATED_TOKEN, null);
    }

    return this._associatedToken;
  }

  public String getCreateAccountUrl() {
    if (this._createAccountUrl == null) {
      this._createAccountUrl = this._sharedPreferences.getString(SHAREDPREF_KEY_CREATEACCOUNT_URL, null);
    }

    return this._createAccountUrl;
  }

  public String getForgotPasswordUrl() {
    if (this._forgotPasswordUrl == null) {
      this._forgotPasswordUrl = this._sharedPreferences.getString(SHAREDPREF_KEY_FORGOTPASSWORD_URL, null);
    }

    return this._forgotPasswordUrl;
  }

  /**
   * @return Whether metering is enabled for the application.
   */
  public boolean isMeteringEnabled() {
    // This is false until a preview response has enabled metering.
    if (this._meteringEnabled == null) {
      this._meteringEnabled = this._sharedPreferences.getBoolean(SHAREDPREF_KEY_METERING_ENABLED, false);
    }

    return this._meteringEnabled;
  }

  /**
   * Registers a metered article as viewed, queueing it and then registering the queued articles
   * with the server.
   *
   * @param article The article that was viewed.
   */
  public void registerArticleViewed(Article article) {
    // A view is counted only once per article and only while previews remain. Articles already
    // previewed or queued don't use up another preview.
    if (this.isMeteringEnabled() && article.getAccessState() == AccessState.METERED && !article.isEntitled() && this.getRemainingPreviews() != 0
        && !this.getPreviewedArticles().contains(article.getId()) && !this.getQueuedArticles().contains(article.getId())) {
      // The count drops and the id is queued locally before any request. Views made offline
      // therefore still use up previews, and the queue survives a restart. For example, 3
      // remaining becomes 2; going from 1 to 0 fires the depleted signal.
      DpsLog.d(DpsLogCategory.METERING, "Registering metered article as viewed %s", article.getId());

      // Decrement the number of previews
      this.setRemainingPreviews(this.getRemainingPreviews() - 1);

      // Queue the articles for future registration
      this.addQueuedArticle(article.getId());

      // If this fails, the article stays queued. It is sent when the network reconnects or on the
      // next registered view.
      try {
        // Register immediately
        this.registerQueuedArticles();
      } catch (IOException ex) {
        DpsLog.w(DpsLogCategory.METERING, ex, "Register article views failed");
      }
    }
  }

  /**
   * Checks whether an article can be previewed, i.e. has already been previewed or queued, or
   * there are previews remaining.
   *
   * @param article The article to check for.
   *
   * @return Whether it's possible to preview the article.
   */
  public boolean canPreview(Article article) {
    // Articles that are already previewed or queued stay viewable even when the remaining count is
    // 0.
    if (this.isMeteringEnabled() && article.getAccessState() == AccessState.METERED) {
      return this.getPreviewedArticles().contains(article.getId())
          || this.getQueuedArticles().contains(article.getId())
          || this.getRemainingPreviews() > 0;
    }

    // A non-metered article, or any article while metering is off, is never previewable through
    // metering. Other access must be checked separately.
    return false;
  }

  public Signal<Boolean> getPreviewsDepletedSignal() {
    return _previewsDepletedSignal;
  }

  /**
   * Refresh the metering info, updating whether metering is enabled, the number of previews
   * remaining, and other information.
   *
   * @throws IOException Whether there was an internet error retrieving the metering info.
   */
  public void refreshMeteringInfo() throws IOException {
    DpsLog.d(DpsLogCategory.METERING, "Refreshing metering info.");

    // Construct the request
    Request request = this._httpUtils.createRequestBuilder()
      .url(this._settingsService.getEntitlementEndpoint() + "/devices/" + this.getDeviceId() + "/applications/" + this._settingsService.getProjectId() + "/previews")
      .get()
      .addHeader("Authorization", "Bearer " + this.getDeviceTicket())
      .build();

    // Execute the request
    Response response = this._httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      throw new IOException(response.body().string());
    }

    ArticlePreviewResponse previewResponse = this._entitlementParser.parseArticlePreviewResponse(response.body().byteStream());

    // The authentication state is updated before the metering state, matching the order used in
    // registerQueuedArticles.
    this.updateFromEntitlementResponse(previewResponse);
    this.updateFromPreviewResponse(previewResponse);
  }

  public String getMeteringPeriod() {
    if (this._meteringPeriod == null) {
      this._meteringPeriod = this._sharedPreferences.getString(SHAREDPREF_KEY_METERING_PERIOD, null);
    }

    return this._meteringPeriod;
  }

  /**
   * Returns whether we should display the metering toast. The flag is set again through
   * setNextMeteringPeriodStart.
   * @return True once if we should display the metering toast, then return false.
   */
  public boolean shouldShowMeteringToast() {
    // This is a one-shot flag. It returns true once after each change of the next period start and
    // false until the next change. A flag that was never stored counts as true.
    if (_shouldShowMeteringToast()) {
      this.setShouldShowMeteringToast(false);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Retrieves the offers for the element's product ids from the server, fills in the prices from
   * the purchasing service and dispatches the offers changed signal if they differ from the cached
   * ones.
   * @param contentElement The element we want to open a paywall for
   */
  public void refreshOffers(ContentElement<?> contentElement) throws IOException {
    // Without a purchasing service no offers are fetched, and the signal is never dispatched.
    if (_purchasingService == null)
      return;

    // Offers are cached per set of product ids. Elements with the same ids in any order share one
    // cache entry and one signal payload.
    ImmutableSet<String> productIds = ImmutableSet.copyOf(contentElement.getProductIds());
    if (productIds.isEmpty())
      return;

    DpsLog.d(DpsLogCategory.OFFERS, "Refreshing offers for element %s", contentElement.getId());

    FormEncodingBuilder requestBody = new FormEncodingBuilder();

    for (String productId : productIds) {
      requestBody.add("productId", productId);
    }

    // Construct the request
    Request request = this._httpUtils.createRequestBuilder()
      .url(this._settingsService.getEntitlementEndpoint() + "/devices/" + this.getDeviceId() + "/applications/" + this._settingsService.getProjectId() + "/offers/products")
      .post(requestBody.build())
      .addHeader("Authorization", "Bearer " + this.getDeviceTicket())
      .build();

    // Execute the request
    Response response = this._httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      throw new IOException(response.body().string());
    }

    OffersResponse offersResponse = this._entitlementParser.parseOffersResponse(response.body().byteStream());

    this.updateFromEntitlementResponse(offersResponse);

    // Free offers need no store lookup. Only the ids of paid offers are sent to the purchasing
    // service.
    if (!offersResponse.offers.isEmpty()) {
      // Get all offers which are not free
      List<String> paidOfferIds = new ArrayList<String>();
      for (Offer offer : offersResponse.offers) {
        if (!offer.isFree) {
          paidOfferIds.add(offer.id);
        }
      }

      // Fill in the prices
      if (!paidOfferIds.isEmpty()) {
        List<Product> offerProducts = this._purchasingService.getProducts(paidOfferIds);

        // A null product list aborts the refresh, and the cached offers stay as they were.
        if (offerProducts == null)
          throw new IOException("Error retrieving products");

        Iterator<Offer> offerIterator = offersResponse.offers.iterator();
        while (offerIterator.hasNext()) {
          Offer offer = offerIterator.next();
          for (Product product : offerProducts) {
            if (offer.id.equals(product.id)) {
              offer.price = product.price;
              break;
            }
          }

          // Any offer still without a price after matching is dropped, so a paid offer the store
          // doesn't know never reaches the cache.
          if (offer.price == null) {
            offerIterator.remove();
          }
        }
      }
    }

    // This is null when no refresh has run for this set yet. The first refresh therefore always
    // dispatches, even when it has no offers.
    List<Offer> existingOffers = _offers.get(productIds);
    // The lists are compared element by element in order, so a reordered response counts as a
    // change.
    if (!offersResponse.offers.equals(existingOffers)) {
      if (!offersResponse.offers.isEmpty()) {
        DpsLog.d(DpsLogCategory.OFFERS, "New offers for %s:", Arrays.toString(productIds.toArray()));
        for (Offer o : offersResponse.offers) {
          DpsLog.d(DpsLogCategory.OFFERS, "  %s", o.toString());
        }
      } else {
        DpsLog.d(DpsLogCategory.OFFERS, "No offers for %s", Arrays.toString(productIds.toArray()));
      }
      _offers.put(productIds, offersResponse.offers);
      _offersChangedSignal.dispatch(productIds);
    }
  }

  /**
   * Get the already refreshed offers for this element. Note that {@link #refreshOffers(ContentElement)} needs to be
   * called for the offers to exist.
   *
   * @param contentElement The element used as reference
   *
   * @return offers The offers open for this element
   */
  public List<Offer> getExistingOffers(ContentElement<?> contentElement) {
    if (_purchasingService == null)
      return new ArrayList<Offer>();

    ImmutableSet<String> productIds = ImmutableSet.copyOf(contentElement.getProductIds());
    if (productIds.isEmpty())
      return new ArrayList<Offer>();

    // This returns null when refreshOffers has not run for this set, but an empty list in the
    // early returns above.
    return _offers.get(productIds);
  }

  public Signal<Set<String>> getOffersChangedSignal() {
    return _offersChangedSignal;
  }

  /**
   * Adds a receipt to the Entitlement service so it can validate it and return the corresponding entitlements
   *
   * @throws IOException when we hit an I/O error
   * @throws EntitlementException when the service rejects the receipt
   */
  public void addReceipt(Receipt receipt) throws IOException, EntitlementException {
    if (_purchasingService == null)
      return;

    FormEncodingBuilder requestBody = new FormEncodingBuilder();
    requestBody.add("productId", receipt.productId);
    requestBody.add("receipt", receipt.toString());

    // Construct the request
    Request request = this._httpUtils.createRequestBuilder()
      .url(this._settingsService.getEntitlementEndpoint() + "/devices/" + this.getDeviceId() + "/applications/" + this._settingsService.getProjectId() + "/receipts")
      .post(requestBody.build())
      .addHeader("Authorization", "Bearer " + this.getDeviceTicket())
      .build();

    // Execute the request
    Response response = this._httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      // Only a 400 is parsed for an error code. Known codes map to their own exception codes, and
      // any other code keeps its raw value in the message.
      if (response.code() == 400) { // Bad Request
        ErrorResponse errorResponse = this._entitlementParser.parseErrorResponse(response.body().byteStream());
        if (ErrorResponse.INVALID_PURCHASE.equals(errorResponse.errorCode))
          throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, errorResponse.errorMessage);
        else if (ErrorResponse.PROJECT_CONFIGURATION.equals(errorResponse.errorCode))
          throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, errorResponse.errorMessage);
        else // Unknown error
          throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, errorResponse.errorCode + ": " + errorResponse.errorMessage);
      }

      // Every other failure status is an I/O failure carrying the response body.
      throw new IOException(response.body().string());
    }

    // The entitlement map is not updated here. restorePurchases refreshes the affected products
    // afterwards.
    EntitlementResponse entitlementResponse = this._entitlementParser.parseEntitlementResponse(response.body().byteStream());

    this.updateFromEntitlementResponse(entitlementResponse);
  }

  /**
   * Will fetch the receipts from the underlying purchasing service and will upload any unknown receipt to the Entitlement
   * service so that they can be validated and the corresponding entitlements added to the End User
   *
   * @throws IOException when the Entitlement service is unavailable
   * @throws EntitlementException when the service rejects a receipt
   */
  public void restorePurchases() throws IOException, EntitlementException {
    if (_purchasingService == null)
      return;

    // Null means there is nothing to restore. An empty list does no work either, apart from
    // clearing the markers.
    List<Receipt> receipts = _purchasingService.getReceipts();

    if (receipts == null) {
      // No receipts available
      return;
    }

    // Clear non-entitlement entries so they don't conflict with any entries with a matching identifier
    this.clearNonEntitlements();

    // If the receipt is not in the local database we add it to the Entitlement Service
    List<String> changedProductIds = new ArrayList<String>();
    // A receipt is skipped only if its product already has a real entitlement whose sources
    // include "receipt".
    for (Receipt receipt : receipts) {
      Entitlement entitlement = this.getEntitlements().get(receipt.productId);

      if (entitlement == null || !entitlement.isEntitlement() || !entitlement.getSources().contains("receipt")) {
        try {
          this.addReceipt(receipt);
          changedProductIds.add(receipt.productId);
        } catch (IOException e) {
          DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't restore receipt for '%s'", receipt.productId, e);
          // The first failed receipt aborts the restore. Receipts added before it are then not
          // refreshed in this call.
          throw e;
        } catch (EntitlementException e) {
          DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't restore receipt for '%s': %s", receipt.productId, e.getErrorCode().name(), e);
          throw e;
        }
      }
    }

    // Refresh the entitlements of the added receipts in batches
    for (List<String> subListIds : Lists.partition(changedProductIds, 100)) {
      // Each batch holds at most 100 ids. For example, 250 ids are sent as 100, 100 and 50.
      try {
        this.refreshEntitlements(subListIds);
      } catch (IOException ex) {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't refresh entitlements on restored receipt ids");
        throw ex;
      }
    }
  }

  @Override
  public boolean isAuthenticationEnabled() {
    // Authentication is only enabled when the server recommended an integrator with an endpoint
    return this.getRecommendedIntegrator() != null && this.getIntegratorEndpoint() != null;
  }

  @Override
  public boolean isAuthenticated() {
    // This is false while a logout is queued, even though the integrator is still stored until the
    // server confirms.
    return this.getAssociatedIntegrator() != null && !this.isLogoutQueued();
  }

  @Override
  public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal() {
    return _authenticationChangedSignal;
  }

  @Override
  public boolean authenticate(String username, String password, String token) throws IOException, EntitlementException {
    // A token is enough on its own. Without one, both the username and the password are required.
    if (Strings.isNullOrEmpty(token) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))) {
      DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
      throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
    }

    // The credentials are exchanged for a token at the recommended integrator's endpoint. The
    // bundle id there falls back to the application id.
    if (Strings.isNullOrEmpty(token)) {
      DirectEntitlementResponse tokenResponse = this._directEntitlementService.getToken(this.getIntegratorEndpoint(), username, password, this.getBundleId());
      if (!HttpUtils.isHttpSuccessful(tokenResponse.httpResponseCode) || Strings.isNullOrEmpty(tokenResponse.token))
        throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);

      token = tokenResponse.token;
    }

    // The token is stored before the association request, so it stays stored even when that
    // request throws.
    this.setAssociatedToken(token);
    this.authenticate(token);

    // This is true only if the server's response listed the recommended integrator as associated.
    return this.isAuthenticated();
  }

  /**
   * The flag is persisted. The next call to getDeviceTicket() or getDeviceId() registers again,
   * sending the project id and the old ticket.
   */
  public void queueReregisterDevice() {
    this.setReregisterQueued(true);
  }

  @Override
  public void logout() {
    // A queued logout makes isAuthenticated() false, so it still passes this check and is retried.
    if (!this.isAuthenticated() && !this.isLogoutQueued())
      return;

    try {
      // This holds the same lock as getDeviceTicket() so it can't race a registration. It only
      // makes sure a ticket exists, and doesn't trigger the queued-logout retry.
      synchronized (this._registerDeviceLock) {
        // Ensure we're ready for the logout
        if (this._getDeviceTicket() == null) {
          this.registerDevice(null);
        }
      }

      // Construct the request
      Request request = this._httpUtils.createRequestBuilder()
        .url(this._settingsService.getEntitlementEndpoint() + "/devices/" + this.getDeviceId() + "/applications/" + this._settingsService.getProjectId() + "/integrators/" + this.getAssociatedIntegrator() + "/associations")
        .delete()
        .addHeader("Authorization", "Bearer " + this._getDeviceTicket())
        .build();

      // Execute the request
      Response response = this._httpUtils.getHttpClient().newCall(request).execute();

      // A failed response is treated like a network error below, so the logout is queued.
      if (!response.isSuccessful()) {
        throw new IOException(response.body().string());
      }

      EntitlementResponse entitlementResponse = this._entitlementParser.parseEntitlementResponse(response.body().byteStream());

      // This clears the association and the logout flag once the server no longer lists the
      // recommended integrator.
      this.updateFromEntitlementResponse(entitlementResponse);
    } catch (IOException ex) {
      // Queueing makes the user count as logged out at once: integrator entitlements are cleared
      // and the signal fires. The request is retried on the next getDeviceTicket().
      this.setLogoutQueued(true);
      DpsLog.w(DpsLogCategory.ENTITLEMENT, ex, "Logout failed");
    }
  }

  private String getDeviceId() throws IOException {
    synchronized (this._registerDeviceLock) {
      // This works like getDeviceTicket() but doesn't retry a queued logout, so the id alone never
      // triggers one.
      if (isReregisterQueued()) {
        String oldTicket = _classicPreferences.getString("entitlementTicket", null);
        this.registerDevice(oldTicket);
      } else {
        if (this._getDeviceId() == null) {
          this.registerDevice(null);
        }
      }

      return this._deviceId;
    }
  }

  /**
   * Gets the device ID, without checking whether the device has been registered.
   * @return The device ID, null if it has not been loaded or registered.
   */
  private String _getDeviceId() {
    if (this._deviceId == null) {
      this._deviceId = this._sharedPreferences.getString(SHAREDPREF_KEY_DEVICE_ID, null);
    }

    return this._deviceId;
  }

  /**
   * Gets the device ticket, without checking whether the device has been registered.
   * @return The device ticket, null if it has not been loaded or registered.
   */
  private String _getDeviceTicket() {
    if (this._deviceTicket == null) {
      this._deviceTicket = this._sharedPreferences.getString(SHAREDPREF_KEY_DEVICETICKET, null);
    }

    return this._deviceTicket;
  }

  private String getAssociatedIntegrator() {
    if (this._associatedIntegrator == null) {
      this._associatedIntegrator = this._sharedPreferences.getString(SHAREDPREF_KEY_ASSOCIATED_INTEGRATOR, null);
    }

    return this._associatedIntegrator;
  }

  private String getIntegratorEndpoint() {
    if (this._integratorEndpoint == null) {
      this._integratorEndpoint = this._sharedPreferences.getString(SHAREDPREF_KEY_INTEGRATOR_ENDPOINT, null);
    }

    return this._integratorEndpoint;
  }

  /**
   * Gets the recommended integrator, as recommended by the server.
   *
   * @return The recommended integrator, or null if no integrator has been set or recommended.
   */
  private String getRecommendedIntegrator() {
    if (this._recommendedIntegrator == null) {
      this._recommendedIntegrator = this._sharedPreferences.getString(SHAREDPREF_KEY_RECOMMENDED_INTEGRATOR, null);
    }

    return this._recommendedIntegrator;
  }

  /**
   * The fallback is not cached, and setBundleId compares against it. When nothing is stored, a new
   * value equal to the application id is not written.
   */
  private String getBundleId() {
    if (this._bundleId == null) {
      this._bundleId = this._sharedPreferences.getString(SHAREDPREF_KEY_BUNDLE_ID, null);
    }
    // If bundle id is not set, fall back to the application id.
    return (this._bundleId != null ? this._bundleId : _deviceUtils.getApplicationId());
  }

  /**
   * 0 means no period start is known.
   */
  private long getNextMeteringPeriodStart() {
    if (this._nextMeteringPeriodStart == null) {
      this._nextMeteringPeriodStart = this._sharedPreferences.getLong(SHAREDPREF_KEY_NEXT_METERING_PERIOD_START, 0);
    }

    return this._nextMeteringPeriodStart;
  }

  /**
   * Gets the stored flag telling whether the metering toast should be shown, without resetting it.
   *
   * @return The stored flag, true if none has been stored.
   */
  private boolean _shouldShowMeteringToast() {
    // This defaults to true, so the toast is shown once before any period start has been stored.
    if (this._shouldShowMeteringToast == null) {
      this._shouldShowMeteringToast = this._sharedPreferences.getBoolean(SHAREDPREF_KEY_SHOULD_SHOW_METERING_TOAST, true);
    }

    return this._shouldShowMeteringToast;
  }

  /**
   * With nothing stored this is 0, so canPreview() is false for new articles until the server
   * reports a count.
   */
  private int getRemainingPreviews() {
    if (this._remainingPreviews == null) {
      this._remainingPreviews = this._sharedPreferences.getInt(SHAREDPREF_KEY_REMAINING_PREVIEWS, 0);
    }

    return this._remainingPreviews;
  }

  private Set<String> getPreviewedArticles() {
    if (this._previewedArticles == null) {
      Set<String> previewed = this._sharedPreferences.getStringSet(SHAREDPREF_KEY_PREVIEWED_ARTICLES, null);

      if (previewed != null) {
        // The cache is immutable. setPreviewedArticles replaces the reference rather than changing
        // the set.
        this._previewedArticles = ImmutableSet.copyOf(previewed);
      } else {
        this._previewedArticles = ImmutableSet.of();
      }
    }

    return this._previewedArticles;
  }

  /**
   * This is a concurrent set, because the network handler's background task and callers on other
   * threads change it. The stored set is copied, since Android requires that the set returned by
   * getStringSet is not modified.
   */
  private Set<String> getQueuedArticles() {
    if (this._queuedArticles == null) {
      Set<String> queued = this._sharedPreferences.getStringSet(SHAREDPREF_KEY_QUEUED_ARTICLES, null);

      if (queued != null) {
        this._queuedArticles = Sets.newConcurrentHashSet(queued);
      } else {
        this._queuedArticles = Sets.newConcurrentHashSet();
      }
    }

    return this._queuedArticles;
  }

  private void setDeviceTicket(String newTicket) {
    // Setting the value already held is a no-op. Replacing a stored ticket with null or empty
    // throws, which includes a response that carries no ticket.
    if (!Objects.equal(this._getDeviceTicket(), newTicket)) {
      if (Strings.isNullOrEmpty(newTicket))
        throw new IllegalArgumentException("Ticket must be non-null and non-empty");

      this._deviceTicket = newTicket;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putString(SHAREDPREF_KEY_DEVICETICKET, this._deviceTicket);
      prefEditor.apply();
    }
  }

  private void setDeviceId(String newId) {
    if (!Objects.equal(this._getDeviceId(), newId)) {
      if (Strings.isNullOrEmpty(newId))
        throw new IllegalArgumentException("Device id must be non-null and non-empty");

      this._deviceId = newId;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putString(SHAREDPREF_KEY_DEVICE_ID, this._deviceId);
      prefEditor.apply();
    }
  }

  /**
   * Writing null with putString removes the key. Clearing the integrator also strips integrator
   * entitlements, and only then is the authentication signal checked.
   */
  private void setAssociatedIntegrator(String newValue) {
    if (!Objects.equal(this.getAssociatedIntegrator(), newValue)) {
      this._associatedIntegrator = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putString(SHAREDPREF_KEY_ASSOCIATED_INTEGRATOR, this._associatedIntegrator);
      prefEditor.apply();

      if (this._associatedIntegrator == null) {
        this.clearIntegratorEntitlements();
      }

      this.triggerAuthenticatedSignalIfChanged();
    }
  }

  private void setAssociatedToken(String newValue) {
    if (!Objects.equal(this.getAssociatedToken(), newValue)) {
      this._associatedToken = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putString(SHAREDPREF_KEY_ASSOCIATED_TOKEN, this._associatedToken);
      prefEditor.apply();
    }
  }

  private void setRecommendedIntegrator(String newValue) {
    if (!Objects.equal(this.getRecommendedIntegrator(), newValue)) {
      this._recommendedIntegrator = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putString(SHAREDPREF_KEY_RECOMMENDED_INTEGRATOR, this._recommendedIntegrator);
      prefEditor.apply();
    }
  }

  private void setIntegratorEndpoint(String newValue) {
    if (!Objects.equal(this.getIntegratorEndpoint(), newValue)) {
      this._integratorEndpoint = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putString(SHAREDPREF_KEY_INTEGRATOR_ENDPOINT, this._integratorEndpoint);
      prefEditor.apply();
    }
  }

  private void setBundleId(String newValue) {
    // The comparison is with the value including the application id fallback, not with the stored
    // value alone.
    if (!Objects.equal(this.getBundleId(), newValue)) {
      this._bundleId = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putString(SHAREDPREF_KEY_BUNDLE_ID, this._bundleId);
      prefEditor.apply();
    }
  }

  private void setCreateAccountUrl(String newValue) {
    if (!Objects.equal(this.getCreateAccountUrl(), newValue)) {
      this._createAccountUrl = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putString(SHAREDPREF_KEY_CREATEACCOUNT_URL, this._createAccountUrl);
      prefEditor.apply();
    }
  }

  private void setForgotPasswordUrl(String newValue) {
    if (!Objects.equal(this.getForgotPasswordUrl(), newValue)) {
      this._forgotPasswordUrl = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putString(SHAREDPREF_KEY_FORGOTPASSWORD_URL, this._forgotPasswordUrl);
      prefEditor.apply();
    }
  }

  private void setMeteringEnabled(boolean enabled) {
    if (enabled != this.isMeteringEnabled()) {
      this._meteringEnabled = enabled;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putBoolean(SHAREDPREF_KEY_METERING_ENABLED, this._meteringEnabled);
      prefEditor.apply();
    }
  }

  private void setMeteringPeriod(String newValue) {
    if (!Objects.equal(this.getMeteringPeriod(), newValue)) {
      this._meteringPeriod = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putString(SHAREDPREF_KEY_METERING_PERIOD, this._meteringPeriod);
      prefEditor.apply();
    }
  }

  private void setNextMeteringPeriodStart(long newValue) {
    // Any change of the period start re-arms the one-shot metering toast.
    if (newValue != this.getNextMeteringPeriodStart()) {
      this._nextMeteringPeriodStart = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putLong(SHAREDPREF_KEY_NEXT_METERING_PERIOD_START, this._nextMeteringPeriodStart);
      prefEditor.apply();

      // When the next metering period is set, the toast should be shown
      this.setShouldShowMeteringToast(true);
    }
  }

  private void setShouldShowMeteringToast(boolean newValue) {
    if (newValue != this._shouldShowMeteringToast()) {
      this._shouldShowMeteringToast = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putBoolean(SHAREDPREF_KEY_SHOULD_SHOW_METERING_TOAST, this._shouldShowMeteringToast);
      prefEditor.apply();
    }
  }

  /**
   * The getRemainingPreviews() call below loads the cached count, so the unboxing in the zero
   * check can't fail on null.
   */
  private void setRemainingPreviews(int newValue) {
    if (newValue != this.getRemainingPreviews()) {
      if (newValue < 0)
        throw new IllegalArgumentException("Remaining previews must be non-negative");

      // Only dispatch when changing from or to zero
      boolean dispatchChange = false;
      // The signal fires only when the count crosses zero. For example, 0 to 5 dispatches false, 5
      // to 4 dispatches nothing, and 1 to 0 dispatches true.
      if (this._remainingPreviews == 0 || newValue == 0)
        dispatchChange = true;

      this._remainingPreviews = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putInt(SHAREDPREF_KEY_REMAINING_PREVIEWS, this._remainingPreviews);
      prefEditor.apply();

      if (dispatchChange) {
        this._previewsDepletedSignal.dispatch(this._remainingPreviews == 0);
      }
    }
  }

  private void setPreviewedArticles(Set<String> articleIds) {
    // equals(null) is false, so a null set always reaches the check below and throws.
    if (!this.getPreviewedArticles().equals(articleIds)) {
      if (articleIds == null)
        throw new IllegalArgumentException("articleIds must be non-null");

      this._previewedArticles = articleIds;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putStringSet(SHAREDPREF_KEY_PREVIEWED_ARTICLES, this._previewedArticles);
      prefEditor.apply();
    }
  }

  private void addQueuedArticle(String articleId) {
    // The preferences are written only when the id was not queued before. The live concurrent set
    // is what gets written.
    if (this.getQueuedArticles().add(articleId)) {
      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putStringSet(SHAREDPREF_KEY_QUEUED_ARTICLES, this._queuedArticles);
      prefEditor.apply();
    }
  }

  private void clearQueuedArticles() {
    if (!this.getQueuedArticles().isEmpty()) {
      this.getQueuedArticles().clear();

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putStringSet(SHAREDPREF_KEY_QUEUED_ARTICLES, this._queuedArticles);
      prefEditor.apply();
    }
  }

  private void removeQueuedArticles(Set<String> articleIds) {
    // Only the ids that were sent are removed. Ids queued while the request ran stay queued.
    if (this.getQueuedArticles().removeAll(articleIds)) {
      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putStringSet(SHAREDPREF_KEY_QUEUED_ARTICLES, this._queuedArticles);
      prefEditor.apply();
    }
  }

  /**
   * Registers the current device with the server. Sets the _deviceTicket and _deviceId variables.
   *
   * @param existingTicket The optional existing device ticket, sent as authorization when present.
   * @throws IOException If server responds unsuccessfully.
   */
  private void registerDevice(String existingTicket) throws IOException {
    // All callers hold _registerDeviceLock. The device segment reports tablet or phone, and
    // userClientId is the device's own id, not the entitlement device id.
    FormEncodingBuilder requestBodyBuilder = new FormEncodingBuilder();
    requestBodyBuilder.add("store", "android");
    requestBodyBuilder.add("deviceSegment", (_deviceUtils.isTablet()) ? "tablet/android" : "phone/android");
    requestBodyBuilder.add("userClientId", _deviceUtils.getDeviceId());

    // If we're doing a re-register, also send the projectId.
    if (this.isReregisterQueued()) {
      // The project id is sent only when re-registering.
      requestBodyBuilder.add("projectId", this._settingsService.getProjectId());
    }

    // Construct the request
    Request.Builder requestBuilder = this._httpUtils.createRequestBuilder()
      .url(this._settingsService.getEntitlementEndpoint() + "/devices")
      .post(requestBodyBuilder.build());

    // A null or empty old ticket registers as a new device, without authorization.
    if (!Strings.isNullOrEmpty(existingTicket)) {
      requestBuilder.addHeader("Authorization", "Bearer " + existingTicket);
    }

    Request request = requestBuilder.build();

    // Execute the request
    Response response = this._httpUtils.getHttpClient().newCall(request).execute();

    // Check whether it was successful or not.
    if (!response.isSuccessful()) {
      DpsLog.e(DpsLogCategory.ENTITLEMENT, "Device registration failed with a %s", response.code());
      throw new IOException(response.body().string());
    }

    RegisterDeviceResponse deviceRegisterResponse = this._entitlementParser.parseRegisterDeviceResponse(response.body().byteStream());

    // The ticket and id are stored only after a successful response. A failure keeps the old
    // values and leaves any queued re-register pending.
    this.setDeviceTicket(deviceRegisterResponse.deviceTicket);
    this.setDeviceId(deviceRegisterResponse.deviceId);

    // Re-registration is now complete; clear the old entitlement preferences.
    if (this.isReregisterQueued()) {
      // The classic file is cleared after success, so later re-registers have no old ticket to
      // send.
      this.setReregisterQueued(false);
      this.clearOldEntitlementPreferences();
    }
  }

  /**
   * Updates the store variables based on the parsed entitlement response
   *
   * @param entitlementResponse The response returned by the entitlement service when calling an
   *                            operation that affects the authentication state and contains info
   *                            about associated integrators or Authenticated devices.
   */
  private void updateFromEntitlementResponse(EntitlementResponse entitlementResponse) {
    // Only the recommended integrator counts. If none is recommended, or the response doesn't list
    // it, the association is reset.
    this.setDeviceTicket(entitlementResponse.deviceTicket);

    String recommendedIntegrator = this.getRecommendedIntegrator();

    for (EntitlementResponse.AssociatedDevice associatedIntegrator : entitlementResponse.associatedDevices) {
      if (associatedIntegrator.id.equals(recommendedIntegrator)) {
        // Recommended integrator is associated
        this.setAssociatedToken(associatedIntegrator.authToken);
        // The token is set before the integrator because setting the integrator fires the
        // authentication signal, and listeners then already see the matching token.
        this.setAssociatedIntegrator(associatedIntegrator.id);
        return;
      }
    }

    // Recommended integrator is not associated. Reset authentication.
    this.setAssociatedToken(null);
    // Clearing the integrator strips integrator entitlements and may fire the signal. Clearing the
    // logout flag afterwards may fire it again.
    this.setAssociatedIntegrator(null);
    // The flag is cleared only here, so a queued logout stays queued while the server still
    // reports the association.
    this.setLogoutQueued(false); // clear logout flag
  }

  /**
   * Updates the metering info variables based on the parsed article preview response
   *
   * @param previewResponse The preview response containing metering info.
   */
  private void updateFromPreviewResponse(ArticlePreviewResponse previewResponse) {
    // Each of these setters writes only when its value changed.
    this.setMeteringEnabled(previewResponse.enabled);
    this.setMeteringPeriod(previewResponse.period);
    // A response without consumed previews makes this throw.
    this.setPreviewedArticles(previewResponse.consumedPreviews);
    this.setNextMeteringPeriodStart(previewResponse.nextPeriodStart);

    // While views are queued, the local count already includes them and the server's does not. For
    // example, the server says 3 and one view is queued, so the local count is 2; taking the
    // server's 3 would give that preview back.
    if (this.getQueuedArticles().isEmpty()) {
      this.setRemainingPreviews(previewResponse.remainingPreviews);
    }

    // When metering is off, queued views are dropped instead of being sent later.
    if (!this.isMeteringEnabled()) {
      this.clearQueuedArticles();
    }
  }

  private boolean isReregisterQueued() {
    if (this._reregisterQueued == null) {
      this._reregisterQueued = _sharedPreferences.getBoolean(SHAREDPREF_KEY_REREGISTER_QUEUED, false);
    }

    return this._reregisterQueued;
  }

  private void setReregisterQueued(boolean newValue) {
    if (newValue != this.isReregisterQueued()) {
      this._reregisterQueued = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putBoolean(SHAREDPREF_KEY_REREGISTER_QUEUED, this._reregisterQueued);
      prefEditor.apply();
    }
  }

  /**
   * Clears out any remaining entries in the old token store.
   */
  private void clearOldEntitlementPreferences() {
    // Clear all old preferences
    SharedPreferences.Editor oldPrefs = _classicPreferences.edit();
    oldPrefs.clear();
    oldPrefs.apply();
  }

  public void refreshIntegrators() throws IOException {
    List<NameValuePair> queryParameters = new ArrayList<NameValuePair>();
    // "v=2" is sent as a query parameter on every request.
    queryParameters.add(new BasicNameValuePair("v", "2"));

    // Construct the request
    Request request = this._httpUtils.createRequestBuilder()
      .url(this._settingsService.getEntitlementEndpoint() + "/devices/" + this.getDeviceId() + "/applications/" + this._settingsService.getProjectId() + "/integrators?" + this._httpUtils.encodeUrlParameters(queryParameters))
      .get()
      .addHeader("Authorization", "Bearer " + this.getDeviceTicket())
      .build();

    // Execute the request
    Response response = this._httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      throw new IOException(response.body().string());
    }

    IntegratorsResponse integratorsResponse = this._entitlementParser.parseIntegratorsResponse(response.body().byteStream());

    // Associations are matched against the recommended integrator from before this response. A
    // newly recommended integrator counts only from the next response on.
    this.updateFromEntitlementResponse(integratorsResponse);

    // Update values
    boolean wasAuthEnabled = this.isAuthenticationEnabled();

    // The integrator is looked up by the recommended key. A missing entry means no recommendation.
    IntegratorsResponse.Integrator recommendedIntegrator = integratorsResponse.integrators.get(integratorsResponse.recommendedIntegrator);

    // An integrator without an id or an auth URL can't be used to log in, so it is treated as no
    // recommendation.
    if (recommendedIntegrator != null && !Strings.isNullOrEmpty(recommendedIntegrator.id) && !Strings.isNullOrEmpty(recommendedIntegrator.serviceAuthUrl)) {
      // Set integrator information
      this.setRecommendedIntegrator(recommendedIntegrator.id);
      this.setIntegratorEndpoint(recommendedIntegrator.serviceAuthUrl);
      this.setBundleId(recommendedIntegrator.bundleId);
      this.setCreateAccountUrl(recommendedIntegrator.createAccountUrl);
      this.setForgotPasswordUrl(recommendedIntegrator.forgotPasswordUrl);
    } else {
      // Blank values in case something was actually there
      this.setRecommendedIntegrator(null);
      this.setIntegratorEndpoint(null);
      this.setBundleId(null);
      this.setCreateAccountUrl(null);
      this.setForgotPasswordUrl(null);
    }

    // The signal reports only a flip of isAuthenticationEnabled(), not changes to the URLs or the
    // bundle id.
    if (wasAuthEnabled != this.isAuthenticationEnabled()) {
      // Notify listeners that authentication became enabled or disabled
      this._authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticationEnabled", wasAuthEnabled, this.isAuthenticationEnabled(), this));
    }
  }

  /**
   * This method associates the end user with the integrator as defined by recommendedIntegrator.
   *
   * @param authToken  The token used to associate the End User with the previously set recommended integrator.
   * @throws IOException server is unavailable or encounters an error during the request
   * @throws EntitlementException the token is empty, no integrator is recommended or the service responds with 401
   */
  private void authenticate(String authToken) throws IOException, EntitlementException {
    // Both checks happen before any request, so no request is sent without a token and a
    // recommended integrator.
    if (Strings.isNullOrEmpty(authToken)) {
      throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "authToken was null or empty");
    }

    if (this.getRecommendedIntegrator() == null) {
      throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "recommended integrator is null");
    }

    FormEncodingBuilder requestBody = new FormEncodingBuilder();
    requestBody.add("authToken", authToken);
    requestBody.add("bundleId", this.getBundleId());
    requestBody.add("bundleVersion", _deviceUtils.getMarketingVersion());

    // Construct the request
    Request request = this._httpUtils.createRequestBuilder()
      .url(this._settingsService.getEntitlementEndpoint() + "/devices/" + this.getDeviceId() + "/applications/" + this._settingsService.getProjectId() + "/integrators/" + this.getRecommendedIntegrator() + "/authTokens")
      .post(requestBody.build())
      .addHeader("Authorization", "Bearer " + this.getDeviceTicket())
      .build();

    // Execute the request
    Response response = this._httpUtils.getHttpClient().newCall(request).execute();

    if (response.isSuccessful()) {
      // Markers are cleared first, so products the new association grants are not hidden behind
      // "no entitlement" entries from before.
      this.clearNonEntitlements();
      this.updateFromEntitlementResponse(this._entitlementParser.parseEntitlementResponse(response.body().byteStream()));
    } else if (response.code() == 401) {
      // A 401 means the token was rejected. Other failures are I/O errors.
      throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, response.body().string(), false);
    } else {
      throw new IOException(response.body().string());
    }
  }

  private void registerQueuedArticles() throws IOException {
    if (!this.getQueuedArticles().isEmpty()) {
      // Work on a copy so articles queued in the meantime stay queued.
      Set<String> articleIds = ImmutableSet.copyOf(this.getQueuedArticles());

      // Construct request
      FormEncodingBuilder requestBody = new FormEncodingBuilder();

      // Each article id becomes a repeated "contentId" form field.
      for (String articleId : articleIds) {
        requestBody.add("contentId", articleId);
      }

      // Construct the request
      Request request = this._httpUtils.createRequestBuilder()
        .url(this._settingsService.getEntitlementEndpoint() + "/devices/" + this.getDeviceId() + "/applications/" + this._settingsService.getProjectId() + "/previews")
        .post(requestBody.build())
        .addHeader("Authorization", "Bearer " + this.getDeviceTicket())
        .build();

      // Execute the request
      Response response = this._httpUtils.getHttpClient().newCall(request).execute();

      if (!response.isSuccessful()) {
        throw new IOException(response.body().string());
      }

      ArticlePreviewResponse previewResponse = this._entitlementParser.parseArticlePreviewResponse(response.body().byteStream());

      this.updateFromEntitlementResponse(previewResponse);
      // The sent ids are removed before the preview update. The queue is then empty unless more
      // views arrived, so the server's remaining count is taken.
      this.removeQueuedArticles(articleIds);
      this.updateFromPreviewResponse(previewResponse);
    }
  }

  private boolean isLogoutQueued() {
    if (this._logoutQueued == null) {
      this._logoutQueued = this._sharedPreferences.getBoolean(SHAREDPREF_KEY_LOGOUT_QUEUED, false);
    }

    return this._logoutQueued;
  }

  private void setLogoutQueued(boolean newValue) {
    if (newValue != this.isLogoutQueued()) {
      this._logoutQueued = newValue;

      SharedPreferences.Editor prefEditor = this._sharedPreferences.edit();
      prefEditor.putBoolean(SHAREDPREF_KEY_LOGOUT_QUEUED, this._logoutQueued);
      prefEditor.apply();

      // Integrator entitlements go as soon as a logout is queued, before the server has confirmed
      // it.
      if (this._logoutQueued) {
        this.clearIntegratorEntitlements();
      }

      this.triggerAuthenticatedSignalIfChanged();
    }
  }

  /**
   * Removes entitlements which only come from the integrator source and strips the integrator
   * source from the others.
   */
  private void clearIntegratorEntitlements() {
    // Entries whose only source is "integrator" are deleted from the database and from memory.
    // Mixed entries lose only that source: ["receipt", "integrator"] becomes ["receipt"] and is
    // persisted again. Markers are left alone.
    List<String> changedProductIds = new ArrayList<String>();

    Iterator<Map.Entry<String, Entitlement>> entitlementIterator = this.getEntitlements().entrySet().iterator();
    while (entitlementIterator.hasNext()) {
      Entitlement entitlement = entitlementIterator.next().getValue();
      if (entitlement.isEntitlement()) {
        List<String> sources = entitlement.getSources();
        if (sources.size() == 1 && "integrator".equals(sources.get(0))) {
          entitlement.unpersist();
          entitlementIterator.remove();
          changedProductIds.add(entitlement.getProductId());
        } else if (sources.remove("integrator")) {
          entitlement.setSources(sources);
          entitlement.persist();
          changedProductIds.add(entitlement.getProductId());
        }
      }
    }

    if (!changedProductIds.isEmpty()) {
      _entitlementsChangedSignal.dispatch(changedProductIds);
    }
  }

  private void triggerAuthenticatedSignalIfChanged() {
    // The new state is stored before dispatching, so a listener that calls back in sees no further
    // change. The old value is the opposite of the new one.
    if (_isAuthenticated != this.isAuthenticated()) {
      _isAuthenticated = this.isAuthenticated();
      this._authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated", !this.isAuthenticated(), this.isAuthenticated(), this));
    }
  }
}
