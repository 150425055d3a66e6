/*
 * Implements ORMLite's ObjectCache as a per-class map from id to a weak reference, so a row
 * already in memory maps to the same Java object. The outer map is a ConcurrentHashMap, and each
 * inner map is a HashMap guarded by synchronizing on itself. getMap creates inner maps under a
 * lock on the outer map. put registers the object before injecting it and calling postConstruct,
 * so a lookup of the same class and id made meanwhile finds it.
 */
package pl.evdedex.metro.persistence;

import com.j256.ormlite.dao.ObjectCache;

import dagger.ObjectGraph;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The object cache of every DAO: one live object per class and id. A query for a row whose object
 * is still alive returns that object. A row ORMLite has just loaded is registered, then injected
 * and post-constructed. Objects are held weakly, so an object nobody uses any more is dropped.
 */
@Singleton
public class ModelObjectCache implements ObjectCache {
    /**
     * Used by put to inject objects whose post-construction is due.
     */
    @Inject ObjectGraph _applicationGraph;

    private final Map<Class<?>, Map<Object, WeakReference<Object>>> _objects = new ConcurrentHashMap<Class<?>, Map<Object, WeakReference<Object>>>();

    @Inject
    public ModelObjectCache() {
    }

    private Map<Object, WeakReference<Object>> getMap(Class<?> clazz) {
        // The lock makes check-then-create atomic, so two threads never install separate maps for
        // one class and lose each other's entries.
        synchronized (_objects) {
            Map<Object, WeakReference<Object>> map = _objects.get(clazz);
            if (map == null) {
                map = new HashMap<Object, WeakReference<Object>>();
                _objects.put(clazz, map);
            }
            return map;
        }
    }

    private static Object lookup(Map<Object, WeakReference<Object>> map, Object id) {
        synchronized (map) {
            WeakReference<Object> ref = map.get(id);
            Object object = ref == null ? null : ref.get();
            // An entry whose object was collected is pruned when it is looked up; ids never looked
            // up again stay until their class is cleared.
            if (ref != null && object == null) map.remove(id);
            return object;
        }
    }

    @Override
    public <T> void registerClass(Class<T> clazz) {
        // Creating the empty map up front makes the class appear in get's subclass scan, clearAll
        // and sizeAll.
        getMap(clazz);
    }

    /**
     * A lookup by a base class (a foreign Entity field) also finds the live object of a subclass.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> T get(Class<T> clazz, ID id) {
        // Reads the outer map directly rather than through getMap, so a lookup never creates a
        // map; a class with no map falls through to the scan.
        Map<Object, WeakReference<Object>> map = _objects.get(clazz);
        Object object = map == null ? null : lookup(map, id);
        if (object == null) {
            for (Map.Entry<Class<?>, Map<Object, WeakReference<Object>>> entry : _objects.entrySet()) {
                // Example: get(Entity.class, 5) with no live Entity entry scans the maps of every
                // registered class assignable to Entity and returns the first live object stored
                // under id 5.
                if (entry.getKey() != clazz && clazz.isAssignableFrom(entry.getKey()) && (object = lookup(entry.getValue(), id)) != null)
                    break;
            }
        }
        return (T) object;
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        silentPut(clazz, id, data);
        // Only Persistent objects that report shouldPostConstruct are injected and
        // post-constructed; any other object is just registered.
        if (data instanceof Persistent && ((Persistent) data).shouldPostConstruct()) {
            _applicationGraph.inject(data);
            ((Persistent) data).postConstruct();
        }
    }

    /**
     * Registers the object without injecting or post-constructing it.
     */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
        Map<Object, WeakReference<Object>> map = getMap(clazz);
        synchronized (map) {
            map.put(id, new WeakReference<Object>(data));
        }
    }

    @Override
    public <T, ID> void remove(Class<T> clazz, ID id) {
        Map<Object, WeakReference<Object>> map = getMap(clazz);
        synchronized (map) {
            map.remove(id);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId) {
        Map<Object, WeakReference<Object>> map = getMap(clazz);
        synchronized (map) {
            // The same weak reference moves to the new id. A missing old id returns null and adds
            // nothing, and a collected object is still moved but returns null.
            WeakReference<Object> ref = map.remove(oldId);
            if (ref == null) return null;
            map.put(newId, ref);
            return (T) ref.get();
        }
    }

    @Override
    public <T> void clear(Class<T> clazz) {
        Map<Object, WeakReference<Object>> map = getMap(clazz);
        synchronized (map) {
            map.clear();
        }
    }

    @Override
    public void clearAll() {
        // Iterates the ConcurrentHashMap's key view, which tolerates classes being added
        // meanwhile; the inner maps are emptied but stay registered.
        for (Class<?> clazz : _objects.keySet())
            clear(clazz);
    }

    @Override
    public <T> int size(Class<T> clazz) {
        Map<Object, WeakReference<Object>> map = getMap(clazz);
        synchronized (map) {
            // Counts entries whose object was collected but not yet pruned, so the size can exceed
            // the number of live objects.
            return map.size();
        }
    }

    @Override
    public int sizeAll() {
        int size = 0;
        for (Class<?> clazz : _objects.keySet())
            size += size(clazz);
        return size;
    }
}
