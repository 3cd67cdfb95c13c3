package com.raltania.tablo.model.api.data.sectioned;

import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A section key plus the fulfilled objects at each path, kept in the order of the source paths.
 */
public class FulfilledSection<SectionKey, T extends ObjectType> {

    private SectionKey mKey;
    private List<Fulfilled<T>> mObjects;

    /**
     * Instances are built only by the static factories.
     */
    private FulfilledSection(){}

    /**
     * Create a new FulfilledSection with existing objects.
     *
     * @param key Section key
     * @param objects fulfilled objects this section contains
     * @param <T> Type of object fulfillable
     * @param <SectionKey> Type of key
     * @return new instance of a FulfilledSection
     */
    public static <T extends ObjectType, SectionKey> FulfilledSection<SectionKey, T> createWithObjects(
            SectionKey key, List<Fulfilled<T>> objects) {
        FulfilledSection<SectionKey, T> section = new FulfilledSection<>();
        section.mKey = key;
        // The list is kept as given, not copied.
        section.mObjects = objects;
        return section;
    }

    /**
     * Create a new FulfilledSection with PENDING objects from paths.
     *
     * @param key Section key
     * @param paths object paths this section contains
     * @param <T> Type of object fulfillable
     * @param <SectionKey> Type of key
     * @return new instance of a FulfilledSection
     */
    public static <T extends ObjectType, SectionKey> FulfilledSection<SectionKey, T> createWithPaths(
            SectionKey key, List<ObjectPath> paths) {
        List<Fulfilled<T>> objects = new ArrayList<>();
        // Every object starts PENDING; a null paths list throws NullPointerException.
        for (ObjectPath path : paths) {
            objects.add(new Fulfilled<T>(path, Fulfilled.State.PENDING));
        }
        FulfilledSection<SectionKey, T> section = new FulfilledSection<>();
        section.mKey = key;
        section.mObjects = objects;
        return section;
    }

    /**
     * Key this section represents.
     */
    public SectionKey getKey() {
        return mKey;
    }

    /**
     * Fulfillable objects this section contains.
     */
    public List<Fulfilled<T>> getObjects() {
        return mObjects;
    }

    /**
     * Returns a new section containing updates.
     *
     * @param updates Updates to apply
     * @return New Fulfillable instance.
     */
    protected FulfilledSection<SectionKey, T> applyUpdates(Map<ObjectPath, Fulfilled<T>> updates) {
        List<Fulfilled<T>> updateList = new ArrayList<>();
        for (Fulfilled<T> fulfilled : mObjects) {
            if (updates.containsKey(fulfilled.getPath())) {
                updateList.add(updates.get(fulfilled.getPath()));
            } else {
                updateList.add(fulfilled);
            }
        }
        return createWithObjects(mKey, updateList);
    }

    @Override
    public String toString() {
        return "FulfilledSection(" +
               mKey + ": " +
               ListUtil.toString(mObjects) + ")";
    }
}
