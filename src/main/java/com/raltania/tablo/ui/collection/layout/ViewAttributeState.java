/*
 * Holds the computed layout attributes of a collection, grouped by section, and answers lookups by
 * section, by index path, or as one flat list. Both constructors end in the map form: a flat list
 * is first grouped by indexBySection, then the map is wrapped read-only, indexed by index path
 * into a second map, and checked so that no index path appears twice. The flat sorted list is
 * built on the first listAttributes call and then cached in the only non-final field, so later
 * calls return that same list.
 */
package com.raltania.tablo.ui.collection.layout;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.raltania.common.IndexPath;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ViewAttributeState {

    /**
     * Section number to the attributes in that section; lists built by indexBySection keep the
     * order of the input list and are never empty.
     */
    private final Map<Integer, List<ViewAttributes>> mAttributes;
    /**
     * The same attributes keyed by index path, for direct lookup in getAttributesForPath.
     */
    private final Map<IndexPath, ViewAttributes> mIndex;
    /**
     * Null until listAttributes first runs; afterwards the cached sorted list.
     */
    private List<ViewAttributes> mAttributesList;

    public ViewAttributeState(List<ViewAttributes> attributeList) {
        this(indexBySection(attributeList));
    }

    public ViewAttributeState(Map<Integer, List<ViewAttributes>> attributes) {
        mAttributes = Collections.unmodifiableMap(attributes);
        // Indexing runs before the uniqueness check, so put lets a duplicate path overwrite the
        // earlier one in the index; the check then throws IllegalStateException and the
        // constructor never completes.
        mIndex = Collections.unmodifiableMap(indexAttributes(mAttributes));

        // Ensure our paths are unique
        validateUniqueness(mAttributes);
    }

    public IndexPath getHighestIndexPath() {
        // Walks sections from the highest number down and returns the last item of the first
        // non-empty one, looking sections up by number from getSectionCount() - 1 to 0. Example:
        // section 0 with 3 items and section 1 with 0 items give (0, 2). With no items at all the
        // result is IndexPath.ZERO.
        for (int section = getSectionCount() - 1; section >= 0; section--) {
            int itemCount = getItemCountForSection(section) - 1;
            if (itemCount >= 0) {
                return new IndexPath(section, itemCount);
            }
        }

        return IndexPath.ZERO;
    }

    public List<ViewAttributes> getAttributesForPaths(List<IndexPath> indexPaths) {
        // Result order matches indexPaths; the first path without attributes throws
        // IndexOutOfBoundsException and nothing is returned.
        List<ViewAttributes> attributes = Lists.newArrayList();
        for (IndexPath indexPath : indexPaths) {
            attributes.add(getAttributesForPath(indexPath));
        }

        return attributes;
    }

    public ViewAttributes getAttributesForPath(IndexPath indexPath) {
        if (mIndex.containsKey(indexPath)) {
            return mIndex.get(indexPath);
        } else {
            throw new IndexOutOfBoundsException("No attributes for: " + indexPath);
        }
    }

    public Map<Integer, List<ViewAttributes>> getAttributes() {
        return mAttributes;
    }

    public List<ViewAttributes> listAttributesForSection(int section) {
        if (mAttributes.containsKey(section)) {
            return mAttributes.get(section);
        } else {
            throw new IndexOutOfBoundsException("No attributes for section: " + section);
        }
    }

    public List<ViewAttributes> listAttributes() {
        if (mAttributesList == null) {
            List<ViewAttributes> attributesList = Lists.newArrayList();
            for (Map.Entry<Integer, List<ViewAttributes>> pair : mAttributes.entrySet()) {
                for (ViewAttributes attributes : pair.getValue()) {
                    attributesList.add(attributes);
                }
            }

            // Map iteration order is not relied on; sorting gives the order set by
            // IndexPath.compareTo.
            Collections.sort(attributesList, ViewAttributes.COMPARE_BY_INDEX_PATH);
            mAttributesList = attributesList;
        }

        return mAttributesList;
    }

    public int getSectionCount() {
        return mAttributes.size();
    }

    public int getItemCountForSection(int section) {
        // A section number with no entry makes get return null and size() throw
        // NullPointerException, unlike listAttributesForSection, which throws
        // IndexOutOfBoundsException.
        return mAttributes.get(section).size();
    }

    private static Map<IndexPath, ViewAttributes> indexAttributes(Map<Integer, List<ViewAttributes>> attributesMap) {
        Map<IndexPath, ViewAttributes> index = Maps.newHashMap();
        for (Map.Entry<Integer, List<ViewAttributes>> pair : attributesMap.entrySet()) {
            for (ViewAttributes attributes : pair.getValue()) {
                index.put(attributes.getIndexPath(), attributes);
            }
        }

        return Collections.unmodifiableMap(index);
    }

    private static void createListAtKeyIfNeeded(int sectionKey, Map<Integer, List<ViewAttributes>> targetMap) {
        if (!targetMap.containsKey(sectionKey)) {
            List<ViewAttributes> attributes = Lists.newArrayList();
            targetMap.put(sectionKey, attributes);
        }
    }

    /**
     * Groups attributes by the section of their index path, creating each section's list on first
     * use, so a section with no attributes gets no key. Duplicates are kept here and rejected
     * later by the constructor.
     */
    protected static Map<Integer, List<ViewAttributes>> indexBySection(List<ViewAttributes> attributes) {
        Map<Integer, List<ViewAttributes>> index = Maps.newHashMap();

        // Fill out the index from our attributes
        for (ViewAttributes attribute : attributes) {
            int section = attribute.getIndexPath().getSection();
            createListAtKeyIfNeeded(section, index);

            List<ViewAttributes> attributesAtSection = index.get(section);
            attributesAtSection.add(attribute);
        }

        return index;
    }

    /**
     * Checks index paths across all sections, not only within one, and throws on the first repeat
     * met in map iteration order.
     */
    private static void validateUniqueness(Map<Integer, List<ViewAttributes>> attributesMap) {
        Set<IndexPath> indexPaths = Sets.newHashSet();
        for (Map.Entry<Integer, List<ViewAttributes>> pair : attributesMap.entrySet()) {
            for (ViewAttributes attributes : pair.getValue()) {
                if (indexPaths.contains(attributes.getIndexPath())) {
                    throw new IllegalStateException("Duplicate index paths: " + attributes.getIndexPath());
                }

                indexPaths.add(attributes.getIndexPath());
            }
        }
    }
}
