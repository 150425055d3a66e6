/*
 * Holds one current selection and signals each change to it. isSelected compares with equals and
 * returns false for a null argument. setSelection dispatches only when the new reference differs
 * from the stored one.
 */
package pl.evdedex.metro.collectionview.drawer;

import pl.evdedex.metro.signal.SignalFactory;

public class Selector<T> {

    private T _selection = null;

    private final SignalFactory.SignalImpl<T> _changeSignal;

    public Selector(SignalFactory signalFactory) {
        _changeSignal = signalFactory.createSignal();
    }

    public boolean isSelected(T value) {
        return value != null ? value.equals(_selection) : false;
    }

    public void setSelection(T selection) {
        if (selection != _selection) {
            _selection = selection;
            _changeSignal.dispatch(_selection);
        }
    }

    public T getSelection() {
        return _selection;
    }

}
