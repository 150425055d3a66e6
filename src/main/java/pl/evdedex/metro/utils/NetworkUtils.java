package pl.evdedex.metro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.signal.PropertyChange;
import pl.evdedex.metro.signal.Signal;
import pl.evdedex.metro.signal.SignalFactory;

/**
 * Connectivity state. Every connectivity broadcast dispatches a "networkInfo" change whose old and
 * new values are the active NetworkInfo before and after (either may be null). Broadcasts arrive
 * on the main thread, so handlers run there.
 */
@Singleton
public class NetworkUtils {
    private final ConnectivityManager _connectivityManager;
    private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;
    private NetworkInfo _networkInfo;

    @Inject
    public NetworkUtils(Context context, SignalFactory signalFactory) {
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _networkChangedSignal = signalFactory.createSignal();
        _networkInfo = _connectivityManager.getActiveNetworkInfo();
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo oldInfo = _networkInfo;
                _networkInfo = _connectivityManager.getActiveNetworkInfo();
                DpsLog.d(DpsLogCategory.NETWORK, "Network changed from %s to %s", oldInfo, _networkInfo);
                _networkChangedSignal.dispatch(new PropertyChange<NetworkUtils>(NetworkUtils.this, "networkInfo", oldInfo, _networkInfo, null));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * Asks the system each time, so it is right even before the first broadcast arrives.
     */
    public boolean isOnline() {
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
