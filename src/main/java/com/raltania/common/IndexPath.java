/*
 * Immutable (section, item) coordinate with value equality and an ordering by section first, then
 * item.
 */
package com.raltania.common;

import androidx.annotation.NonNull;

import com.raltania.common.utils.HashUtil;
import com.raltania.common.utils.IntegerUtil;

/**
 * Holds section and item information. Primarily used to define locations in a two-dimensional grid.
 */
public final class IndexPath implements Comparable<IndexPath> {

    public static final IndexPath ZERO = new IndexPath(0, 0);

    private final int mSection;
    private final int mItem;

    public IndexPath(int section, int item) {
        this.mSection = section;
        this.mItem = item;
    }

    public int getSection() {
        return mSection;
    }

    public int getItem() {
        return mItem;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof IndexPath)) {
            return false;
        }

        IndexPath that = (IndexPath) obj;
        return this.mSection == that.mSection && this.mItem == that.mItem;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal paths hash alike.
        return HashUtil.combine(mSection, mItem);
    }

    @Override
    public String toString() {
        return "IndexPath(" + mSection + ", " + mItem + ")";
    }

    @Override
    public int compareTo(@NonNull IndexPath that) {
        // (1, 9) sorts before (2, 0) because the sections differ; (2, 3) sorts before (2, 5)
        // because equal sections fall through to the item comparison.
        int sectionDiff = IntegerUtil.compare(this.mSection, that.mSection);
        return sectionDiff != 0 ? sectionDiff : IntegerUtil.compare(this.mItem, that.mItem);
    }
}
