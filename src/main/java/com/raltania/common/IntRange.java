package com.raltania.common;

import androidx.annotation.NonNull;

import com.raltania.common.collections.ImmutableIterator;
import com.raltania.common.utils.HashUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class defines an ordered integer range class. The ordered range class defines the [start, endPlusOne) and
 * methods to access elements within this range.
 */
public final class IntRange implements Iterable<Integer> {

    private final int mStart;
    private final int mEndPlusOne;

    /**
     * Private constructor for creating an ordered range. Users should use factory methods if they need to
     * control the flavor of range being created (inclusivity and such).
     *
     * @param start      Start index.
     * @param endPlusOne Exclusive end index, greater than or equal to start.
     */
    private IntRange(int start, int endPlusOne) {
        // An empty range (start equal to endPlusOne) is allowed. A reversed range is rejected.
        if (start > endPlusOne) {
            throw new IllegalArgumentException("endPlusOne index must be greater than or equal to start.");
        }

        this.mStart = start;
        this.mEndPlusOne = endPlusOne;
    }

    /**
     * Returns the first element in the range.
     */
    public int getFirst() {
        return mStart;
    }

    /**
     * Returns the last element in the range.
     */
    public int getLast() {
        // On an empty range this is start - 1, which lies outside the range.
        return mEndPlusOne - 1;
    }

    /**
     * Returns the inclusive start index of this range.
     */
    public int getStartIndex() {
        return mStart;
    }

    /**
     * Returns the exclusive end index of this range.
     */
    public int getEndIndex() {
        return mEndPlusOne;
    }

    /**
     * Checks that index is within range bounds.
     */
    public boolean contains(int index) {
        // The end is exclusive, so inclusive(2, 4) contains 4 but exclusive(2, 4) does not.
        return index >= mStart && index < mEndPlusOne;
    }

    /**
     * Returns length of this range.
     */
    public int size() {
        // This can overflow for very wide ranges, for example a start near Integer.MIN_VALUE.
        return mEndPlusOne - mStart;
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mStart, mEndPlusOne);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntRange)) {
            return false;
        }
        else {
            IntRange that = (IntRange) obj;
            return this.mStart == that.mStart && this.mEndPlusOne == that.mEndPlusOne;
        }
    }

    @Override
    public String toString() {
        return "IntRange[" + mStart + ", " + mEndPlusOne + ")";
    }

    /**
     * Enables the range for normal java loop:
     * <p>
     * <pre>{@code
     *     for (Integer i : IntRange) {
     *         // Loops with range's start and ends.
     *     }
     * }</pre>
     *
     * @return The iterator.
     */
    @NonNull
    @Override
    public Iterator<Integer> iterator() {
        return new ImmutableIterator<>(new Iterator<Integer>() {

            // The iterator copies the bounds when it is created.
            private final int mStart = IntRange.this.mStart;
            private final int mEndPlusOne = IntRange.this.mEndPlusOne;
            private int mCurrent = mStart;

            @Override
            public boolean hasNext() {
                return mCurrent < mEndPlusOne;
            }

            @Override
            public Integer next() {
                return mCurrent++;
            }

            // The wrapper makes the iterator immutable, and this remove does nothing as well.
            @Override
            public void remove() {
                // Immutable, no-op.
            }
        });
    }

    /**
     * Checks that range is empty.
     */
    public boolean isEmpty() {
        return this.size() == 0;
    }

    /**
     * Checks that range contains subRange.
     */
    public boolean contains(@NonNull IntRange subRange) {
        return this.mStart <= subRange.mStart && this.mEndPlusOne >= subRange.mEndPlusOne;
    }

    /**
     * Checks that two ranges are overlapping.
     */
    public boolean overlaps(@NonNull IntRange that) {
        // Touching ranges do not overlap, for example [0, 3) and [3, 5). Empty ranges never
        // overlap anything.
        return this.mStart < that.mEndPlusOne && this.mEndPlusOne > that.mStart;
    }

    /**
     * Obtains a list of index in range that are not in excluded range.
     */
    @NonNull
    public ArrayList<Integer> exclude(@NonNull IntRange excludedRange) {
        ArrayList<Integer> indexes = new ArrayList<>();

        // Excluding a range from itself, or excluding from an empty range, yields an empty list.
        if (!this.equals(excludedRange) && !this.isEmpty()) {
            if (excludedRange.isEmpty()) {
                indexes.addAll(this.toIndexArray());
            }
            else {
                // Collect indexes in order - before excluded, after excluded
                if (this.mStart < excludedRange.mStart) {
                    indexes.addAll(IntRange.exclusive(
                            this.mStart,
                            Math.min(this.mEndPlusOne, excludedRange.mStart)).toIndexArray());
                }
                if (this.mEndPlusOne > excludedRange.mEndPlusOne) {
                    indexes.addAll(IntRange.exclusive(
                            Math.max(this.mStart, excludedRange.mEndPlusOne),
                            this.mEndPlusOne).toIndexArray());
                }
            }
        }

        return indexes;
    }

    /**
     * Returns index array.
     */
    @NonNull
    public ArrayList<Integer> toIndexArray() {
        ArrayList<Integer> indexes = new ArrayList<>();
        if (!this.isEmpty()) {
            for (int i = mStart; i < this.mEndPlusOne; ++i) {
                indexes.add(i);
            }
        }

        return indexes;
    }

    /**
     * Returns unique index set.
     */
    @NonNull
    public HashSet<Integer> toHashSet() {
        HashSet<Integer> indexes = new HashSet<>();
        if (!this.isEmpty()) {
            for (int i = mStart; i < this.mEndPlusOne; ++i) {
                indexes.add(i);
            }
        }

        return indexes;
    }

    /**
     * Create an inclusive range (first to last).
     */
    public static IntRange inclusive(int first, int last) {
        // last + 1 overflows when last is Integer.MAX_VALUE.
        return new IntRange(first, last + 1);
    }

    /**
     * Create an exclusive range (first to end, not included).
     */
    public static IntRange exclusive(int start, int endExclusive) {
        return new IntRange(start, endExclusive);
    }

    /**
     * Creates a range from a given size.
     */
    public static IntRange createWithLength(int index, int size) {
        // The range is [index, index + size). A negative size throws.
        return new IntRange(index, size + index);
    }

    /**
     * Generate an expanded or contracted range ("rangeExpanded") from a given range ("range").
     *
     * @return One of:
     * <ul>
     * <li>Expanded range: Range produced by which startExpansion is decreased, endExpansion is increased.</li>
     * <li>Contracted range: endExpansion is decreased, startExpansion is increased</li>
     * <li>Contracted range: startExpansion is inclusive before endExpansion</li>
     * </ul>
     */
    public static IntRange rangeExpanded(IntRange range, int startExpansion, int endExpansion) {
        return rangeExpanded(range, startExpansion, endExpansion, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Generate an expanded or contracted bounded range ("rangeExpanded") from a given range ("range").
     *
     * @return One of:
     * <ul>
     * <li>Expanded range: Range produced by which startExpansion is decreased, endExpansion is increased.</li>
     * <li>Contracted range: endExpansion is decreased, startExpansion is increased</li>
     * <li>Contracted range: startExpansion is inclusive before endExpansion</li>
     * </ul>
     */
    public static IntRange rangeExpanded(
            IntRange range,
            int startExpansion,
            int endExpansion,
            int minIndex,
            int maxIndex) {
        // A positive expansion widens the range and a negative one shrinks it. Example: [5..7]
        // with (2, 1) gives [3..8].
        int first = range.getFirst() - startExpansion;
        int last = range.getLast() + endExpansion;
        // Clamping can leave first greater than last + 1, which makes the constructor throw.
        return inclusive(Math.max(first, minIndex), Math.min(last, maxIndex));
    }

    /**
     * Create an empty range.
     *
     * @return Empty range with no length.
     */
    public static IntRange empty() {
        return createWithLength(0, 0);
    }
}
