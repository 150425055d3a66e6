package pl.evdedex.metro.persistence;

/**
 * An object stored through ORMLite that finishes its setup in postConstruct, after injection. Rows
 * loaded from the database are injected and post-constructed by the ModelObjectCache, once.
 */
public interface Persistent {
    boolean shouldPostConstruct();

    void postConstruct();
}
