/*
 * Dagger binding that builds BackgroundExecutor through its no-argument constructor; nothing needs
 * linking.
 */
package pl.evdedex.metro.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor for {@code BackgroundExecutor}.
 *
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {

    public BackgroundExecutor$$InjectAdapter() {
        super("pl.evdedex.metro.utils.concurrent.BackgroundExecutor", "members/pl.evdedex.metro.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
    }

    @Override
    public BackgroundExecutor get() {
        // Builds a new executor on each call; the singleton flag passed to the superclass lets the
        // graph reuse one.
        BackgroundExecutor result = new BackgroundExecutor();
        return result;
    }
}
