/*
 * Ordered list of sections, each a key plus its elements, with lookups that treat all elements as
 * one flattened run in section order. Factories build it either from parallel lists of keys and
 * element lists or from a FulfilledSectionedList, optionally mapping keys and elements. The
 * flattened-index helpers walk the sections summing their sizes, while index paths address an
 * element by section and position. The list-taking constructor keeps the given list itself, so the
 * helpers see later changes made to it.
 */
package com.raltania.tablo.viewmodel.types;

import androidx.arch.core.util.Function;

import com.google.common.collect.Lists;
import com.raltania.common.IndexPath;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.api.data.sectioned.FulfilledSection;
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList;
import com.raltania.tablo.model.objects.types.ObjectType;

import io.reactivex.rxjava3.functions.BiFunction;

import java.util.Iterator;
import java.util.List;

public class SectionedList<S, T> implements Iterable<Section<S, T>> {

    private final List<Section<S, T>> mSections;

    public SectionedList(List<Section<S, T>> sections) {
        mSections = sections;
    }

    /**
     * The keys drive the loop. sectionValues needs at least as many entries as sectionKeys, or get
     * throws IndexOutOfBoundsException; extra entries are ignored. Each element list is used as
     * given, not copied.
     */
    public SectionedList(List<S> sectionKeys, List<List<T>> sectionValues) {
        mSections = Lists.newArrayList();

        for (int i = 0; i < sectionKeys.size(); i++) {
            S key = sectionKeys.get(i);
            List<T> values = sectionValues.get(i);
            mSections.add(new Section<>(key, values));
        }
    }

    /**
     * Index 0 always counts as first. In the loop, itemCount (items before section i) is compared
     * with index; with sections of sizes 2 and 3, i = 1 gives 2.
     */
    public boolean isItemFirstInSection(int index) {
        if (index == 0) {
            return true; // 0 - The first item in the list is the first in it's (first) section
        }

        // itemCount grows after the check, so the total item count is never compared: with sizes 2
        // and 3, index 5 returns false. An empty section adds nothing, so with sizes 2, 0, 3,
        // index 2 matches at i = 1. Only start positions are tested, and any other index past the
        // end returns false.
        for (int i = 0, itemCount = 0; i < mSections.size(); itemCount += mSections.get(i).size(), i++) {
            if (itemCount == index) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses <, so the index one past a section's last item maps to the next section; with sizes 2
     * and 3, index 2 returns section 1. Past the last section this throws.
     */
    public int sectionIndexForFlattenedItemIndex(int flattenedIndex) {
        // An empty section never passes the test because itemCount does not grow, so the index
        // skips past it: with sizes 2, 0, 3, index 2 returns 2. A negative index returns 0
        // whenever at least one section exists, since it is less than any itemCount.
        for (int i = 0, itemCount = 0; i < mSections.size(); i++) {
            Section<S, T> section = mSections.get(i);

            itemCount += section.size();

            if (flattenedIndex < itemCount) {
                return i;
            }
        }

        throw new IndexOutOfBoundsException("Item index is outside the bounds of the sectioned list");
    }

    public Section<S, T> sectionForFlattenedItemIndex(int flattenedIndex) {
        // Relies on the lookup above, so it throws the same IndexOutOfBoundsException for an index
        // past the last item.
        int sectionIndex = sectionIndexForFlattenedItemIndex(flattenedIndex);

        return mSections.get(sectionIndex);
    }

    /**
     * The section count comes from sections. elements needs a list at each of those indices, and
     * any extra lists are ignored. Each element list is mapped into a new list, so later changes
     * to the inputs do not reach the result.
     */
    public static <S, T, U> SectionedList<S, T> createWithTransform(List<S> sections,
                                                                    List<List<U>> elements,
                                                                    Function<U, T> transform) {
        List<Section<S, T>> newSections = Lists.newArrayList();

        for (int i = 0; i < sections.size(); i++) {
            newSections.add(
                    Section.createWithTransform(
                            sections.get(i),
                            elements.get(i),
                            transform)
            );
        }

        return new SectionedList<>(newSections);
    }

    /**
     * Works like the overload above, except each element transform also receives its section key.
     * A throwing transform aborts the build with a RuntimeException from Section.
     */
    public static <S, T, U> SectionedList<S, T> createWithTransform(List<S> sections,
                                                                    List<? extends List<? extends U>> elements,
                                                                    BiFunction<S, ? super U, T> transform) {
        List<Section<S, T>> newSections = Lists.newArrayList();

        for (int i = 0; i < sections.size(); i++) {
            newSections.add(
                    Section.createWithTransform(
                            sections.get(i),
                            elements.get(i),
                            transform)
            );
        }

        return new SectionedList<>(newSections);
    }

    public static <S, T> SectionedList<S, T> createEmpty() {
        return new SectionedList<>(Lists.newArrayList());
    }

    public int getSectionCount() {
        return mSections.size();
    }

    public int getItemCountForSection(int sectionIndex) {
        // An empty list gets its own message reporting zero sections. Otherwise, any index outside
        // 0 to size minus one throws with the bad index and the section count.
        if (mSections.size() == 0) {
            throw new IndexOutOfBoundsException("Cannot get count for section " + sectionIndex + ". There are " + mSections.size() + " sections.");
        } else if (sectionIndex < 0 || sectionIndex >= mSections.size()) {
            throw new IndexOutOfBoundsException("Section index out of bounds: " + sectionIndex + ". There are " + mSections.size() + " sections.");
        }

        return mSections.get(sectionIndex).size();
    }



    /**
     * Sums every section, with empty sections adding nothing; the result equals flatten().size().
     */
    public int getItemCount() {
        int itemCount = 0;

        for (Section<S, T> section : mSections) {
            itemCount += section.getElements().size();
        }

        return itemCount;
    }

    public Section<S, T> getSection(int index) {
        return mSections.get(index);
    }

    /**
     * Builds a new list in section order. With sections [a, b] and [c], it gives [a, b, c]; c sits
     * at flattened index 2, and sectionIndexForFlattenedItemIndex(2) returns 1.
     */
    public List<T> flatten() {
        List<T> flat = Lists.newArrayList();

        for (Section<S, T> section : mSections) {
            flat.addAll(section.getElements());
        }

        return flat;
    }

    /**
     * Returns one key per section in order, including the keys of empty sections.
     */
    public List<S> flattenSection() {
        List<S> flat = Lists.newArrayList();

        for (Section<S, T> section : mSections) {
            flat.add(section.getValue());
        }

        return flat;
    }

    /**
     * Searches each section in turn and each item within it, so the first match in flattened order
     * wins. Returns null when nothing matches, including on an empty list.
     */
    public IndexPath indexPathOf(Function<T, Boolean> predicate) {
        for (int i = 0; i < mSections.size(); i++) {
            Section<S, T> section = mSections.get(i);

            for (int j = 0; j < section.getElements().size(); j++) {
                if (predicate.apply(section.getElements().get(j))) {
                    IndexPath index = new IndexPath(i, j);
                    return index;
                }
            }
        }

        return null;
    }

    public T elementAtIndexPath(IndexPath indexPath) {
        // No bounds check is done here; a bad section or item index throws from List.get.
        return mSections.get(indexPath.getSection()).getElements().get(indexPath.getItem());
    }

    /**
     * True both when there are no sections and when every section is empty, so it can be true
     * while getSectionCount() is above 0.
     */
    public Boolean isEmpty() {
        for (Section<S, T> section : this) {
            if (section.getElements().size() > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads getSections() twice, once for keys and once for object lists. It relies on both passes
     * yielding the same sections in the same order to keep the parallel lists aligned. Elements
     * stay as unmapped Fulfilled wrappers.
     */
    public static <S, U extends ObjectType> SectionedList<S, Fulfilled<U>> fromFulfilledSectionedList(FulfilledSectionedList<S, U> sectionedList) {
        List<S> sectionKeys = Lists.newArrayList();
        for (FulfilledSection<S, U> section : sectionedList.getSections()) {
            sectionKeys.add(section.getKey());
        }

        List<List<Fulfilled<U>>> sectionedValues = Lists.newArrayList();
        for (FulfilledSection<S, U> section : sectionedList.getSections()) {
            sectionedValues.add(section.getObjects());
        }

        return new SectionedList<>(sectionKeys, sectionedValues);
    }

    /**
     * Collects keys and objects the same way as above, then maps each Fulfilled through transform
     * via createWithTransform.
     */
    public static <S, T, U extends ObjectType> SectionedList<S, T> fromFulfilledSectionedList(FulfilledSectionedList<S, U> fulfilledSectionedList,
                                                                                              Function<Fulfilled<U>, T> transform) {
        List<S> sectionKeys = Lists.newArrayList();
        for (FulfilledSection<S, U> section : fulfilledSectionedList.getSections()) {
            sectionKeys.add(section.getKey());
        }

        List<List<Fulfilled<U>>> sectionedValues = Lists.newArrayList();
        for (FulfilledSection<S, U> section : fulfilledSectionedList.getSections()) {
            sectionedValues.add(section.getObjects());
        }

        return createWithTransform(sectionKeys, sectionedValues, transform);
    }

    /**
     * In this variant the transform receives the section key with each Fulfilled, so an element
     * can depend on its section.
     */
    public static <S, T, U extends ObjectType> SectionedList<S, T> fromFulfilledSectionedList(FulfilledSectionedList<S, ? extends U> fulfilledSectionedList,
                                                                                              BiFunction<S, Fulfilled<? extends U>, T> transform) {
        List<S> sectionKeys = Lists.newArrayList();
        for (FulfilledSection<S, ? extends U> section : fulfilledSectionedList.getSections()) {
            sectionKeys.add(section.getKey());
        }

        List<List<? extends Fulfilled<? extends U>>> sectionedValues = Lists.newArrayList();
        for (FulfilledSection<S, ? extends U> section : fulfilledSectionedList.getSections()) {
            sectionedValues.add(section.getObjects());
        }

        return createWithTransform(sectionKeys, sectionedValues, transform);
    }

    /**
     * Keys are mapped by sectionTransform first. The value transform sees only the Fulfilled, not
     * the key.
     */
    public static <S, T, FS, FT extends ObjectType> SectionedList<S, T> fromFulfilledSectionedList(FulfilledSectionedList<FS, FT> fulfilledSectionedList,
                                                                                                  Function<FS, S> sectionTransform,
                                                                                                  Function<Fulfilled<FT>, T> valueTransform) {
        List<S> sectionKeys = Lists.newArrayList();
        for (FulfilledSection<FS, FT> section : fulfilledSectionedList.getSections()) {
            sectionKeys.add(sectionTransform.apply(section.getKey()));
        }

        List<List<Fulfilled<FT>>> sectionedValues = Lists.newArrayList();
        for (FulfilledSection<FS, FT> section : fulfilledSectionedList.getSections()) {
            sectionedValues.add(section.getObjects());
        }

        return createWithTransform(sectionKeys, sectionedValues, valueTransform);
    }

    /**
     * Here the value transform receives the already transformed key, not the original key from the
     * fulfilled list.
     */
    public static <S, T, FS, FT extends ObjectType> SectionedList<S, T> fromFulfilledSectionedList(FulfilledSectionedList<FS, FT> fulfilledSectionedList,
                                                                                                  Function<FS, S> sectionTransform,
                                                                                                  BiFunction<S, Fulfilled<FT>, T> valueTransform) {
        List<S> sectionKeys = Lists.newArrayList();
        for (FulfilledSection<FS, FT> section : fulfilledSectionedList.getSections()) {
            S newSectionKey = sectionTransform.apply(section.getKey());
            sectionKeys.add(newSectionKey);
        }

        List<List<Fulfilled<FT>>> sectionedValues = Lists.newArrayList();
        for (FulfilledSection<FS, FT> section : fulfilledSectionedList.getSections()) {
            sectionedValues.add(section.getObjects());
        }

        return createWithTransform(sectionKeys, sectionedValues, valueTransform);
    }

    @Override
    public Iterator<Section<S, T>> iterator() {
        return mSections.iterator();
    }

    @Override
    public String toString() {
        // Built by repeated string concatenation, joining each Section.toString with a bare comma
        // and no space.
        String s = "SectionedList(";

        for (int i = 0; i < getSectionCount(); i++) {
            Section<S, T> sec = getSection(i);

            if (i != 0) {
                s += ",";
            }

            s += sec;
        }

        s += ")";

        return s;
    }
}
