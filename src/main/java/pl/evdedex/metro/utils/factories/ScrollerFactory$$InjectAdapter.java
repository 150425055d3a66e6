/*
 * Dagger binding that constructs ScrollerFactory with its no-argument constructor; there is
 * nothing to link or inject.
 */
package pl.evdedex.metro.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor for {@code ScrollerFactory}.
 *
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {

    public ScrollerFactory$$InjectAdapter() {
        super("pl.evdedex.metro.utils.factories.ScrollerFactory", "members/pl.evdedex.metro.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
    }

    @Override
    public ScrollerFactory get() {
        // Creates a new factory on each call; the singleton flag passed to the superclass lets the
        // graph keep one.
        ScrollerFactory result = new ScrollerFactory();
        return result;
    }
}
