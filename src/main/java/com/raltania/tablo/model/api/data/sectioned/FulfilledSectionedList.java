package com.raltania.tablo.model.api.data.sectioned;

import com.google.common.collect.Lists;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.api.data.Fulfillable;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Fulfillable list of T, grouped into sections.
 */
public class FulfilledSectionedList<SectionKey, T extends ObjectType> implements Fulfillable<T> {

    private final Class<T> mObjectClass;
    private final List<FulfilledSection<SectionKey, T>> mSections;

    /**
     * Create a new FulfilledSectionedList of PENDING fulfilled.
     *
     * @param sectionedList Un-fulfilled list that contains the sections' paths
     * @param sectionKeys Pre-calculated keys this list will use
     * @param objectClass Class of fulfillable
     */
    public FulfilledSectionedList(
            APISectionedObjectList<? extends APISectionKey> sectionedList,
            List<SectionKey> sectionKeys,
            Class<T> objectClass) {
        // Keys are matched to API sections by index: sectionKeys must be no longer than the API
        // section list, or get(i) throws. Extra API sections are dropped.
        List<FulfilledSection<SectionKey, T>> sections = new ArrayList<>();
        List<? extends APIListSection> apiSections = sectionedList.getSections();
        for (int i = 0; i < sectionKeys.size(); ++i) {
            // Cast is unchecked; sectionedList holds only APIObjectListSection instances.
            APIObjectListSection apiSection = (APIObjectListSection) apiSections.get(i);
            sections.add(
                    FulfilledSection.<T, SectionKey>createWithPaths(
                            sectionKeys.get(i), apiSection.getObjectPaths()));
        }
        this.mObjectClass = objectClass;
        this.mSections = sections;
    }

    /**
     * Create a new FulfilledSectionedList from a list of sections.
     *
     * @param sections Sections this list contains
     * @param objectClass Class of fulfillable
     */
    public FulfilledSectionedList(
            List<FulfilledSection<SectionKey, T>> sections,
            Class<T> objectClass) {
        this.mObjectClass = objectClass;
        this.mSections = sections;
    }

    /**
     * Accessor of sections this instance wraps.
     */
    public List<FulfilledSection<SectionKey, T>> getSections() {
        // Read-only view; the sections themselves are not copied.
        return Collections.unmodifiableList(mSections);
    }

    /**
     * Accessor of objects from all sections.
     */
    public List<Fulfilled<T>> getObjects() {
        List<Fulfilled<T>> objects = new ArrayList<>();
        for (FulfilledSection<SectionKey, T> section : mSections) {
            for (Fulfilled<T> fulfilled : section.getObjects()) {
                objects.add(fulfilled);
            }
        }
        return objects;
    }

    /**
     * Gets the paths of all section keys in the given list.
     */
    public static <SectionKey extends ObjectType, T extends ObjectType> List<ObjectPath> getAllSectionPaths(
            FulfilledSectionedList<SectionKey, T> list) {
        List<ObjectPath> paths = Lists.newArrayList();
        for (FulfilledSection<SectionKey, T> section : list.getSections()) {
            paths.add(section.getKey().getPath());
        }
        return paths;
    }

    /**
     * Gets all paths in this instance.
     */
    @Override
    public List<ObjectPath> getAllPaths() {
        List<Fulfilled<T>> objects = getObjects();
        List<ObjectPath> paths = new ArrayList<>();
        for (Fulfilled<T> fulfilled : objects) {
            paths.add(fulfilled.getPath());
        }
        return paths;
    }

    /**
     * Gets all unfulfilled paths in this instance.
     */
    @Override
    public List<ObjectPath> getPendingPaths() {
        List<Fulfilled<T>> objects = getObjects();
        List<ObjectPath> paths = new ArrayList<>();
        for (Fulfilled<T> fulfilled : objects) {
            if (fulfilled.isPending()) {
                paths.add(fulfilled.getPath());
            }
        }
        return paths;
    }

    /**
     * Gets all stale paths in this instance.
     */
    @Override
    public List<ObjectPath> getStalePaths() {
        List<Fulfilled<T>> objects = getObjects();
        List<ObjectPath> paths = new ArrayList<>();
        for (Fulfilled<T> fulfilled : objects) {
            if (fulfilled.isStale()) {
                paths.add(fulfilled.getPath());
            }
        }
        return paths;
    }

    @Override
    public Class<T> getObjectClass() {
        return mObjectClass;
    }

    /**
     * Returns a new list containing updates.
     *
     * @param updates Updates to apply
     * @return New Fulfillable instance.
     */
    @Override
    public Fulfillable<T> applyUpdates(Map<ObjectPath, Fulfilled<T>> updates) {
        List<FulfilledSection<SectionKey, T>> newSections = new ArrayList<>();
        for (FulfilledSection<SectionKey, T> section : mSections) {
            newSections.add(section.applyUpdates(updates));
        }
        return new FulfilledSectionedList<>(newSections, mObjectClass);
    }

    /**
     * True only when nothing is pending or stale; an empty list counts as fulfilled.
     */
    @Override
    public boolean isFulfilled() {
        return getPendingPaths().size() == 0 &&
               getStalePaths().size() == 0;
    }

    /**
     * Unlike isFulfilled, stale objects are allowed here.
     */
    @Override
    public boolean hasNoPendingPaths() {
        return getPendingPaths().size() == 0;
    }

    @Override
    public String toString() {
        return "FulfilledSectionedList(" + ListUtil.toString(mSections) + ")";
    }
}
