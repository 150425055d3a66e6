package pl.evdedex.metro.utils;

/**
 * Token that proves the right to modify a model object: an owner accepts changes only with the
 * key of its current state-changing operation (see OperationOwner.validateKey). Compared by identity.
 */
public final class ModificationKey {
}
