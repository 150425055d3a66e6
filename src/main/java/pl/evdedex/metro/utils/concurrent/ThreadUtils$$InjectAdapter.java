/*
 * Dagger binding that constructs ThreadUtils through its no-argument constructor, with no
 * dependencies to link.
 */
package pl.evdedex.metro.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor for {@code ThreadUtils}.
 *
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {

    public ThreadUtils$$InjectAdapter() {
        super("pl.evdedex.metro.utils.concurrent.ThreadUtils", "members/pl.evdedex.metro.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
    }

    @Override
    public ThreadUtils get() {
        // A new object per call is harmless here because ThreadUtils keeps its handler and
        // runnable map in static fields.
        ThreadUtils result = new ThreadUtils();
        return result;
    }
}
