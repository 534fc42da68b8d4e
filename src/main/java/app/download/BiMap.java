package app.download;

import java.util.Hashtable;
import java.util.Map;

/**
 * Class which represents a thread-safe 1:1 mapping of keys to objects.
 */
public class BiMap<K,V> {
    /**
     * Hashtable rejects null, so put with a null key or value throws NullPointerException.
     */
    private Map<K,V> forward = new Hashtable<K,V>();
    private Map<V,K> reverse = new Hashtable<V,K>();

    /**
     * Adds a key and an object to the map.
     */
    public synchronized void put(K key, V value) {
        // Both maps are written under the same lock, so readers never see one without the other.
        forward.put(key, value);
        reverse.put(value, key);
    }

    /**
     * Retrieves the key corresponding to the given object.
     *
     * @return the key
     */
    public synchronized K getKey(V value) {
        return reverse.get(value);
    }

    /**
     * Retrieves the object corresponding to the given key.
     *
     * @return the object
     */
    public synchronized V getValue(K key) {
        return forward.get(key);
    }
}
