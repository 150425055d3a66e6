package pl.evdedex.metro.operation;

import java.util.LinkedList;

import pl.evdedex.metro.utils.ModificationKey;

/**
 * Implements the OperationOwner contract for its owner. State-changing operations wait in a queue
 * in the order they registered; the head is the current state-changing operation, and only its
 * key is valid. When the head changes, onStateChangingOperationChange is called and the new head
 * is woken.
 */
public class OperationOwnerDelegate {
    private final Object _lock;
    private final LinkedList<Operation<?>> _stateChangingOperations = new LinkedList<Operation<?>>();

    /**
     * @param lock The object to synchronize on, or null to use this delegate.
     */
    public OperationOwnerDelegate(Object lock) {
        _lock = lock != null ? lock : this;
    }

    public Operation<?> getCurrentStateChangingOperation() {
        synchronized (_lock) {
            return _stateChangingOperations.peek();
        }
    }

    public void registerOperation(Operation<?> operation) {
        if (!operation.isStateChanging()) {
            return;
        }
        Operation<?> oldOperation;
        Operation<?> newOperation;
        synchronized (_lock) {
            if (_stateChangingOperations.contains(operation)) {
                return;
            }
            oldOperation = _stateChangingOperations.peek();
            _stateChangingOperations.add(operation);
            newOperation = _stateChangingOperations.peek();
        }
        if (oldOperation != newOperation) {
            onStateChangingOperationChange(oldOperation, newOperation);
        }
    }

    public void operationComplete(Operation<?> operation) {
        Operation<?> oldOperation;
        Operation<?> newOperation;
        synchronized (_lock) {
            oldOperation = _stateChangingOperations.peek();
            _stateChangingOperations.remove(operation);
            newOperation = _stateChangingOperations.peek();
        }
        if (oldOperation != newOperation) {
            onStateChangingOperationChange(oldOperation, newOperation);
            if (newOperation != null) {
                newOperation.onOwnerAvailable();
            }
        }
    }

    public boolean validateKey(ModificationKey key) {
        Operation<?> current = getCurrentStateChangingOperation();
        return key != null && current != null && current._key == key;
    }

    /**
     * Called after the current state-changing operation changed. Does nothing by default.
     */
    protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation) {
    }
}
