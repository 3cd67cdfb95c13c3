/*
 * Contract for a set of object paths of type T whose loading progress can be queried and then
 * moved forward by applying a map of per-path Fulfilled results.
 */
package com.raltania.tablo.model.api.data;

import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

import java.util.List;
import java.util.Map;

/**
 * Defines an interface for fulfillable objects.
 */
public interface Fulfillable<T extends ObjectType> {
    Class<T> getObjectClass();

    List<ObjectPath> getAllPaths();

    List<ObjectPath> getPendingPaths();

    List<ObjectPath> getStalePaths();

    Fulfillable<T> applyUpdates(Map<ObjectPath, Fulfilled<T>> updates);

    boolean isFulfilled();

    boolean hasNoPendingPaths();
}
