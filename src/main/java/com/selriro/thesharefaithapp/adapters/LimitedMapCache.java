package com.selriro.thesharefaithapp.adapters;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that holds at most a given number of entries; adding past that drops the entry used
 * least recently.
 */
public class LimitedMapCache<K, V> {

    private final LinkedHashMap<K, V> mMap;

    public LimitedMapCache(final int maxEntries) {
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxEntries;
            }
        };
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized void add(K key, V value) {
        mMap.put(key, value);
    }

    public synchronized void clear() {
        mMap.clear();
    }
}
