/*
 * Holds an ordered list of Fulfilled entries for one object class and tracks which of their paths
 * are pending, loaded, stale or in error. Lists are usually created all PENDING from server paths.
 * A loader then reads getPendingPaths or getStalePaths, fetches those paths, and passes the
 * results to applyUpdates, which returns a new list rather than changing this one. Callers read
 * the finished objects with extractLoaded, which is strict, or extractObjects, which is lenient.
 */
package com.raltania.tablo.model.api.data;

import com.google.common.collect.Lists;
import com.raltania.common.collections.ImmutableIterator;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.api.data.exceptions.UnfulfilledListException;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents a list of API paths converted into one or more ObjectList of fulfilled objects.
 */
public class FulfilledList<T extends ObjectType>
        implements Fulfillable<T>, Iterable<Fulfilled<T>> {
    private final List<Fulfilled<T>> mContents;
    /**
     * The class token is carried into every list that applyUpdates creates and takes part in
     * equals and hashCode.
     */
    private final Class<T> mObjectClass;

    public FulfilledList(
            APIObjectList objectList,
            Class<T> objectClass) {
        final List<Fulfilled<T>> contents = new ArrayList<>();
        for (ObjectPath path : objectList.getObjectPaths()) {
            // Every path starts as PENDING, and a duplicated path becomes separate entries in the
            // same order.
            contents.add(new Fulfilled<T>(path, Fulfilled.State.PENDING));
        }
        mContents = contents;
        mObjectClass = objectClass;
    }

    public FulfilledList(List<Fulfilled<T>> contents, Class<T> objectClass) {
        // The given list is copied, so the caller cannot change this list's contents afterwards.
        mContents = new ArrayList<>(contents);
        mObjectClass = objectClass;
    }

    /**
     * Same result as the APIObjectList constructor, but built straight from raw paths.
     */
    public static <T extends ObjectType> FulfilledList<T> createWithPaths(
            List<ObjectPath> objectPaths,
            Class<T> objectClass) {
        List<Fulfilled<T>> fulfilledList = new ArrayList<>();
        for (ObjectPath objectPath : objectPaths) {
            fulfilledList.add(new Fulfilled<T>(objectPath, Fulfilled.State.PENDING));
        }
        return new FulfilledList<>(fulfilledList, objectClass);
    }

    public int size() {
        return mContents.size();
    }

    public Fulfilled<T> get(int index) {
        return mContents.get(index);
    }

    public List<T> extractLoaded() throws UnfulfilledListException {
        final List<T> rv = Lists.newArrayList();
        for (Fulfilled<T> item : mContents) {
            // The method is all or nothing: the first STALE, PENDING or ERROR entry throws, and an
            // empty list yields an empty result.
            if (!item.isLoaded()) {
                throw new UnfulfilledListException("List is not fulfilled.");
            }
            rv.add(item.getObject());
        }
        return rv;
    }

    public List<T> extractObjects() {
        final List<T> rv = Lists.newArrayList();
        for (Fulfilled<T> item : mContents) {
            // Keeps LOADED and STALE objects in their order and skips PENDING and ERROR entries,
            // which hold no object.
            if (item.isStale() || item.isLoaded()) {
                rv.add(item.getObject());
            }
        }
        return rv;
    }

    @Override
    public Class<T> getObjectClass() {
        return mObjectClass;
    }

    @Override
    public List<ObjectPath> getAllPaths() {
        final List<ObjectPath> allPaths = new ArrayList<>();
        for (final Fulfilled<T> fulfilled : mContents) {
            allPaths.add(fulfilled.getPath());
        }
        return allPaths;
    }

    @Override
    public List<ObjectPath> getPendingPaths() {
        final List<ObjectPath> pendingPaths = new ArrayList<>();
        for (final Fulfilled<T> fulfilled : mContents) {
            if (fulfilled.isPending()) {
                pendingPaths.add(fulfilled.getPath());
            }
        }
        return pendingPaths;
    }

    @Override
    public List<ObjectPath> getStalePaths() {
        final List<ObjectPath> stalePaths = new ArrayList<>();
        for (final Fulfilled<T> fulfilled : mContents) {
            if (fulfilled.isStale()) {
                stalePaths.add(fulfilled.getPath());
            }
        }
        return stalePaths;
    }

    @Override
    public FulfilledList<T> applyUpdates(Map<ObjectPath, Fulfilled<T>> updates) {
        final List<Fulfilled<T>> newContents = new ArrayList<>();

        for (final Fulfilled<T> current : mContents) {
            final ObjectPath path = current.getPath();
            final Fulfilled<T> newState;
            // Updates are matched by path, so every entry sharing a path gets the same update, and
            // keys absent from the list are ignored. For example, [A pending, B pending] with {A:
            // loaded} gives [A loaded, B pending].
            if (updates.containsKey(path)) {
                newState = updates.get(path);
            } else {
                newState = current;
            }

            newContents.add(newState);
        }

        // This list is left unchanged and callers must keep the returned one.
        return new FulfilledList<>(newContents, getObjectClass());
    }

    @Override
    public boolean isFulfilled() {
        for (final Fulfilled<T> current : mContents) {
            // ERROR entries count as fulfilled, so a list with failures and no pending or stale
            // entries returns true, and so does an empty list.
            if (current.isPending() || current.isStale()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasNoPendingPaths() {
        int pendingCount = 0;

        for (final Fulfilled<T> fulfilled : mContents) {
            if (fulfilled.isPending()) {
                pendingCount++;
            }
        }

        // Unlike isFulfilled, stale entries do not affect this result, only pending ones do.
        return pendingCount == 0;
    }

    @Override
    public String toString() {
        final String contents = ListUtil.toString(mContents);
        return "FulfilledList(" + contents + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        FulfilledList<?> that = (FulfilledList<?>) other;
        // Equality depends on order, since List.equals compares entries pairwise using
        // Fulfilled.equals.
        return mContents.equals(that.mContents) && mObjectClass.equals(that.mObjectClass);
    }

    @Override
    public int hashCode() {
        int result = mContents.hashCode();
        result = 31 * result + mObjectClass.hashCode();
        return result;
    }

    @Override
    public ImmutableIterator<Fulfilled<T>> iterator() {
        // The backing list's iterator is wrapped in an ImmutableIterator.
        return new ImmutableIterator<>(mContents.iterator());
    }
}
