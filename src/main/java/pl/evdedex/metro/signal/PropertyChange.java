package pl.evdedex.metro.signal;

import java.util.ArrayList;
import java.util.List;

/**
 * One changed property of a sender: its name, the old and the new value, and the origin (whoever
 * caused the change, or data describing it; may be null).
 */
public class PropertyChange<T> {
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;
    private final Object _origin;

    public PropertyChange(T sender, String propertyName, Object oldValue, Object newValue, Object origin) {
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
        _origin = origin;
    }

    /** A new mutable list holding the one change. */
    public static <T> List<PropertyChange<T>> createList(T sender, String propertyName, Object oldValue, Object newValue) {
        return createList(sender, propertyName, oldValue, newValue, null);
    }

    public static <T> List<PropertyChange<T>> createList(T sender, String propertyName, Object oldValue, Object newValue, Object origin) {
        List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>();
        list.add(new PropertyChange<T>(sender, propertyName, oldValue, newValue, origin));
        return list;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }

    public Object getOrigin() {
        return _origin;
    }
}
