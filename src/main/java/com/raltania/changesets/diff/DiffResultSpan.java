/*
 * Describes one span of a diff report as a source index, a dest index and a length. NoChange and
 * Replace carry positions in both lists, while Delete reports a dest index of -1 and Add a source
 * index of -1. Spans are immutable: addLength builds a new span of the same kind, with the same
 * start indexes and a longer length. The is-tests and cast() let a caller branch on the kind and
 * then downcast, and the comparator orders spans by dest index with dest-less spans last.
 */
package com.raltania.changesets.diff;

import java.util.Comparator;

/**
 * A span of a diff report.
 * A span is of 4 types: NoChange, Replace, Delete, and Add.
 */
public abstract class DiffResultSpan {

    public boolean isNoChange() {
        return this instanceof NoChange;
    }

    public boolean isReplace() {
        return this instanceof Replace;
    }

    public boolean isDelete() {
        return this instanceof Delete;
    }

    public boolean isAdd() {
        return this instanceof Add;
    }

    /**
     * Returns a new span of the receiver's kind whose length is grown by len, leaving the receiver
     * unchanged; for example NoChange(2, 5, 3).addLength(4) gives NoChange(2, 5, 7).
     */
    public abstract DiffResultSpan addLength(int len);

    public abstract int getDestIndex();

    public abstract int getLength();

    public abstract int getSourceIndex();

    /**
     * Compare two DiffResultSpan by the destIndex property
     */
    public static final Comparator<DiffResultSpan> COMPARE_ORDER_BY_DEST_INDEX =
            new ComparatorOrderByDestIndex();

    /**
     * Unchecked: the cast is erased, so a wrong target type fails with ClassCastException at the
     * caller's assignment, not here; test the kind with an is-method first.
     */
    public <T extends DiffResultSpan> T cast() {
        return (T) this;
    }

    /**
     * Shared base for the kinds that sit at a position in both the source and the dest list.
     */
    private abstract static class FullResultSpan extends DiffResultSpan {
        private final int mSourceIndex;
        private final int mDestIndex;
        private final int mLength;

        public FullResultSpan(int sourceIndex, int destIndex, int length) {
            mSourceIndex = sourceIndex;
            mDestIndex = destIndex;
            mLength = length;

        }

        @Override
        public int getSourceIndex() {
            return mSourceIndex;
        }

        @Override
        public int getDestIndex() {
            return mDestIndex;
        }

        @Override
        public int getLength() {
            return mLength;
        }

        @Override
        public String toString() {
            return "{ "
                    + getClass().getSimpleName()
                    + ": dest = " + getDestIndex()
                    + ", source= " + getSourceIndex()
                    + ", length= "  + getLength()
                    + " }";
        }
    }

    /**
     * A run of items that the matcher paired in order, starting at sourceIndex in the old list and
     * destIndex in the new one.
     */
    public static final class NoChange extends FullResultSpan {
        public NoChange(int sourceIndex, int destIndex, int length) {
            super(sourceIndex, destIndex, length);
        }

        @Override
        public DiffResultSpan addLength(int len) {
            return new NoChange(getSourceIndex(),
                                getDestIndex(),
                                getLength() + len);
        }
    }

    /**
     * Items at the same offsets in both lists that did not match; a consumer treats them as a
     * delete plus an insert of equal length.
     */
    public static final class Replace extends FullResultSpan {
        public Replace(int sourceIndex, int destIndex, int length) {
            super(sourceIndex, destIndex, length);
        }

        @Override
        public DiffResultSpan addLength(int len) {
            return new Replace(getSourceIndex(),
                               getDestIndex(),
                               getLength() + len);
        }
    }

    /**
     * Items present only in the source list, so this kind keeps no dest index.
     */
    public static final class Delete extends DiffResultSpan {
        private final int mSourceIndex;
        private final int mLength;

        public Delete(int sourceIndex, int length) {
            mSourceIndex = sourceIndex;
            mLength = length;
        }

        @Override
        public int getSourceIndex() {
            return mSourceIndex;
        }

        @Override
        public int getDestIndex() {
            // -1 marks the absence of a dest position, which the comparator sorts after every real
            // index.
            return -1;
        }

        @Override
        public int getLength() {
            return mLength;
        }

        @Override
        public DiffResultSpan addLength(int len) {
            return new Delete(getSourceIndex(), getLength() + len);
        }

        @Override
        public String toString() {
            return "{ "
                    + getClass().getSimpleName()
                    + ": source= " + getSourceIndex()
                    + ", length= "  + getLength()
                    + " }";
        }
    }

    /**
     * Items present only in the dest list, so this kind keeps no source index.
     */
    public static final class Add extends DiffResultSpan {
        private final int mDestIndex;
        private final int mLength;

        public Add(int destIndex, int length) {
            mDestIndex = destIndex;
            mLength = length;
        }

        @Override
        public int getSourceIndex() {
            // -1 marks the absence of a source position.
            return -1;
        }

        @Override
        public int getDestIndex() {
            return mDestIndex;
        }

        @Override
        public int getLength() {
            return mLength;
        }

        @Override
        public DiffResultSpan addLength(int len) {
            return new Add(getDestIndex(), getLength() + len);
        }

        @Override
        public String toString() {
            return "{ "
                    + getClass().getSimpleName()
                    + ": dest = " + getDestIndex()
                    + ", length= "  + getLength()
                    + " }";
        }
    }

    /**
     * See DiffResultSpan.COMPARE_ORDER_BY_DEST_INDEX; spans without a dest index compare as greater.
     */
    private static final class ComparatorOrderByDestIndex implements Comparator<DiffResultSpan> {
        @Override
        public int compare(DiffResultSpan obj0, DiffResultSpan obj1) {
            int di0 = obj0.getDestIndex();
            int di1 = obj1.getDestIndex();
            // A negative index sorts as greater than any non-negative index, and two
            // dest-less spans compare as equal.
            if (di0 < 0 || di1 < 0) {
                // Worked case: di0 = -1 and di1 = 4 give 1 - 0 = 1, so the dest-less span sorts
                // later; two negatives give 1 - 1 = 0.
                return (di0 < 0 ? 1 : 0) - (di1 < 0 ? 1 : 0);
            } else if (di0 < di1) {
                return -1;
            } else if (di0 == di1) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
