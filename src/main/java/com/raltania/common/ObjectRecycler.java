package com.raltania.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Implements a simple recycling object container.
 * <p>
 * The goal of this container is 2-fold:
 * <ul>
 * <li>For clients that require building a large number of objects (particularly, in nodal elements), this container
 * reduces the need to re-allocate objects. Given a collection of objects being added and removed to a set,
 * using this container to request instances of the object obtains a previously-allocated instance on the heap. This may
 * be zero.</li>
 * <li>For clients that require building a large portion of their implementation based on the same object class, this
 * container mitigates the need for maintaining an explicit "registry" for that object.</li>
 * </ul>
 *
 * @param <T> Type of object being recycled.
 */
public abstract class ObjectRecycler<T> {

    private final Object mLock = new Object();
    /**
     * The registry is keyed by the object itself, so T's equals and hashCode determine ownership.
     * Mutating a key after registering it breaks the lookup.
     */
    private final Map<T, ObjectHolder<T>> mRegistry = Maps.newHashMap();
    private final List<ObjectHolder<T>> mRecycleHeap = Lists.newArrayList();

    /**
     * Create a new recycler and prime it with an initial capacity. This constructor is useful in cases where we know
     * the number of elements we need in advance.
     *
     * @param initialCapacity Number of objects to preemptively allocate.
     */
    public ObjectRecycler(int initialCapacity) {
        // A constructor that calls preallocate runs the abstract onCreateObject before the
        // subclass constructor body has run.
        preallocate(initialCapacity);
    }

    /**
     * Create a new recycler without preallocating.
     */
    public ObjectRecycler() {
        this(0);
    }

    /**
     * Clear this recycler. Hard-clearing this recycler involves deleting all allocated instances from the object
     * holder registry and recycle heap.
     */
    public void clear() {
        synchronized (mLock) {
            mRegistry.clear();
            mRecycleHeap.clear();
        }
    }

    /**
     * Reset this recycler. Resetting preserves the number of instances allocated on the recycler heap, but empties the
     * registry and recycle heap.
     */
    public void reset() {
        // The size is read and restored in separate locked steps, so another thread could
        // interleave between them.
        int heapSize = getHeapSize();
        // Clearing forgets every object, including ones handed out. Recycling one of those
        // afterwards throws.
        clear();
        preallocate(heapSize);
    }

    /**
     * Preallocate instances of objects on the recycle heap. This is useful for cases where the number of objects being
     * requested is known a priori.
     *
     * @param size Number of objects to create.
     */
    public void preallocate(int size) {
        synchronized (mLock) {
            if (mRecycleHeap.size() < size) {
                int diff = size - mRecycleHeap.size();
                for (int i = 0; i < diff; i++) {
                    // Each new object goes through onRecycleObject before it first sits on the
                    // heap.
                    recycleInternal(createObject());
                }
            }
        }
    }

    /**
     * Request an object instance from the recycler.
     */
    public T request() {
        synchronized (mLock) {
            // Removing from index 0 is first-in, first-out, at linear cost per call on an
            // ArrayList.
            return (mRecycleHeap.size() > 0 ? mRecycleHeap.remove(0).get() : createObject());
        }
    }

    /**
     * Recycles object instance and add to the recycle heap.
     *
     * @param obj Object to recycle.
     */
    public void recycle(T obj) {
        synchronized (mLock) {
            recycleInternal(obj);
        }
    }

    /**
     * Recycles object instance, calling subclass clean-up handler and add to the recycle heap.
     *
     * @param obj Object to recycle.
     */
    private void recycleInternal(T obj) {
        synchronized (mLock) {
            recycleObject(obj);
        }
    }

    /**
     * Count allocated instances in recycle heap.
     */
    private int getHeapSize() {
        synchronized (mLock) {
            return mRecycleHeap.size();
        }
    }

    /**
     * Called when creating a new object instance. Generally, there should be an instance of the object in the recycle
     * heap, but if there isn't then a creation handler will run to build an object.
     */
    private T createObject() {
        T obj = onCreateObject();
        ObjectHolder<T> objHolder = ObjectHolder.hold(obj);
        mRegistry.put(obj, objHolder);
        return obj;
    }

    /**
     * Recycle a dereferenced object by adding it to this recycler.
     */
    private void recycleObject(T obj) {
        if (obj == null) {
            Timber.w("recycleObject() Attempted to recycle a null object.");
            return;
        }

        // Get the holder for the object. This contains the object reference that should be provided externally.
        ObjectHolder<T> objHolder = mRegistry.get(obj);

        if (objHolder == null) {
            // Only objects created by this recycler can be recycled. Recycling one twice is not
            // detected, and the same object is added to the heap again.
            throw new IndexOutOfBoundsException("Object is not owned by this recycler: " + obj);
        }

        onRecycleObject(obj);
        mRecycleHeap.add(objHolder);
    }

    protected abstract T onCreateObject();

    protected abstract void onRecycleObject(T obj);
}
