/*
 * Map with a capacity that evicts the least recently used key. mData holds the entries and mOrder
 * lists the keys from oldest to newest use; both put and get move a key that is present to the end
 * of mOrder.
 */
package com.raltania.tablo.viewmodel.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class PurgingCache<Key, Value> {

    private static final int DEFAULT_CAPACITY = 512;
    private final int mCapacity;
    private final Map<Key, Value> mData;
    /**
     * indexOf and remove on this list are linear, so each put or get costs time proportional to
     * the number of stored keys.
     */
    private final List<Key> mOrder;

    public PurgingCache(int capacity) {
        mCapacity = capacity;
        mData = Maps.newHashMap();
        mOrder = Lists.newArrayList();
    }

    public static <Key, Value> PurgingCache<Key, Value> create() {
        return create(DEFAULT_CAPACITY);
    }

    public static <Key, Value> PurgingCache<Key, Value> create(int capacity) {
        return new PurgingCache<>(capacity);
    }

    public void put(Key key, Value value) {
        mData.put(key, value);
        if (!updateLRU(key)) {
            mOrder.add(key);
        }

        // Eviction triggers when the count reaches the capacity, so at most capacity - 1 entries
        // remain. With capacity 3, the third distinct put evicts the oldest key and leaves 2; with
        // capacity 1, every put is removed at once; with zero or a negative capacity, nothing is
        // ever evicted.
        if (mOrder.size() == mCapacity) {
            // Purge oldest element.

            Key oldestKey = mOrder.get(0);
            mData.remove(oldestKey);
            mOrder.remove(0);
        }
    }

    public Value get(Key key) {
        // A hit refreshes the key's position; a miss leaves the order unchanged and returns null
        // from the HashMap.
        updateLRU(key);
        return mData.get(key);
    }

    /**
     * The return value tells put whether the key was already listed, so mOrder never holds the
     * same key twice.
     */
    private boolean updateLRU(Key key) {
        int index = mOrder.indexOf(key);
        if (index >= 0) {
            // Update LRU

            mOrder.remove(index);
            mOrder.add(key);

            return true;
        }

        return false;
    }

    public int size() {
        return mData.size();
    }
}
