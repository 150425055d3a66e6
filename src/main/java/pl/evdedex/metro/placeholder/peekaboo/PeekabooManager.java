package pl.evdedex.metro.placeholder.peekaboo;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected into the collection and article controllers, which call nothing on it yet.
 */
@Singleton
public class PeekabooManager {

    @Inject
    public PeekabooManager() {
    }
}
