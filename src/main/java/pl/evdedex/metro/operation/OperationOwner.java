package pl.evdedex.metro.operation;

import pl.evdedex.metro.utils.ModificationKey;

/**
 * An object that operations work on. A started operation registers with its owner and tells it
 * when it is done. State-changing operations take turns: only the current one may modify the
 * owner, proving it with its key.
 */
public interface OperationOwner {
    Operation<?> getCurrentStateChangingOperation();

    void registerOperation(Operation<?> operation);

    void operationComplete(Operation<?> operation);

    boolean validateKey(ModificationKey key);
}
