/*
 * Dagger binding that creates NetworkExecutor with its no-argument constructor; it declares no
 * dependencies.
 */
package pl.evdedex.metro.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor for {@code NetworkExecutor}.
 *
 */
public final class NetworkExecutor$$InjectAdapter extends Binding<NetworkExecutor> implements Provider<NetworkExecutor> {

    public NetworkExecutor$$InjectAdapter() {
        super("pl.evdedex.metro.utils.concurrent.NetworkExecutor", "members/pl.evdedex.metro.utils.concurrent.NetworkExecutor", true, NetworkExecutor.class);
    }

    @Override
    public NetworkExecutor get() {
        // Each call constructs a new executor and its thread pool; the singleton flag given to the
        // superclass keeps the graph to one.
        NetworkExecutor result = new NetworkExecutor();
        return result;
    }
}
