/*
 * Dagger binding that creates StreamFactory through its no-argument constructor and links no
 * dependencies.
 */
package pl.evdedex.metro.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor for {@code StreamFactory}.
 *
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {

    public StreamFactory$$InjectAdapter() {
        super("pl.evdedex.metro.utils.factories.StreamFactory", "members/pl.evdedex.metro.utils.factories.StreamFactory", true, StreamFactory.class);
    }

    @Override
    public StreamFactory get() {
        // Builds a new factory on each call; reuse across the graph comes from the singleton flag
        // given to the superclass.
        StreamFactory result = new StreamFactory();
        return result;
    }
}
