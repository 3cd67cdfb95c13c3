/*
 * Checks Changeset.between and betweenWithoutUpdates on small lists: update, delete and insert
 * ranges, counts, replacement detection and where old indexes land. Row gives the identity-aware
 * diff an id to match on and a value to compare, while the String lists exercise the variant
 * without updates.
 */
package com.raltania.changesets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltania.changesets.match.MatchResult;
import com.raltania.changesets.match.Matchable;
import com.raltania.common.IntRange;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The changeset and diff engine between two lists. */
public class ChangesetTest {

    /** A row with an identity (id) and a value that may change. */
    private static final class Row implements Matchable<Row> {
        final String mId;
        final int mValue;

        Row(String id, int value) {
            mId = id;
            mValue = value;
        }

        /**
         * An id mismatch means a different row; with equal ids, a differing value marks the row as
         * updated rather than deleted and inserted.
         */
        @Override
        public MatchResult match(Row another) {
            if (!mId.equals(another.mId)) {
                return MatchResult.DIFFERENT_IDENTITY;
            }
            return mValue == another.mValue
                    ? MatchResult.SAME_IDENTITY_EQUAL_VALUE
                    : MatchResult.SAME_IDENTITY_INEQUAL_VALUE;
        }
    }

    private static List<IntRange> ranges(IntRange... ranges) {
        return Arrays.asList(ranges);
    }

    @Test
    public void findsUpdatesDeletesAndInserts() {
        // Trace: b and e keep their ids but change value, c is dropped, and f and g are added at
        // the end.
        List<Row> before = Arrays.asList(new Row("a", 1), new Row("b", 1), new Row("c", 1),
                new Row("d", 1), new Row("e", 1));
        List<Row> after = Arrays.asList(new Row("a", 1), new Row("b", 2), new Row("d", 1),
                new Row("e", 2), new Row("f", 1), new Row("g", 1));

        Changeset changeset = Changeset.between(before, after);

        // Adjacent ranges are merged; updates are given in before-indexes.
        assertEquals(ranges(IntRange.exclusive(1, 2), IntRange.exclusive(4, 5)), changeset.getUpdated());
        // c sat at old index 2, so the deletion is the range [2,3).
        assertEquals(ranges(IntRange.exclusive(2, 3)), changeset.getDeleted());
        // f and g land at new indexes 4 and 5, so inserted ranges are counted in the after list,
        // unlike updates.
        assertEquals(ranges(IntRange.exclusive(4, 6)), changeset.getInserted());
        assertEquals(5, changeset.getCountBefore());
        assertEquals(6, changeset.getCountAfter());
        // Five changed indexes: two updates, one deletion and two insertions.
        assertEquals(5, changeset.getChangedIndexesCount());
        assertFalse(changeset.wasReplaced());

        // Where each old row ends up; a deleted row has none.
        assertEquals(0, changeset.afterIndexFor(0));
        // With c deleted, d moves from old index 3 to new index 2 and e from 4 to 3.
        assertEquals(-1, changeset.afterIndexFor(2));
        assertEquals(2, changeset.afterIndexFor(3));
        assertEquals(3, changeset.afterIndexFor(4));
    }

    @Test
    public void equalListsGiveNoChangesAndDisjointListsAReplacement() {
        List<String> letters = Arrays.asList("a", "b", "c");
        assertTrue(Changeset.betweenWithoutUpdates(letters, Arrays.asList("a", "b", "c")).isEmpty());

        // Without identities a changed value is a delete plus an insert.
        Changeset changed = Changeset.betweenWithoutUpdates(letters, Arrays.asList("a", "x", "c"));
        // Old index 1 is deleted and new index 1 inserted, so both ranges are [1,2).
        assertEquals(ranges(IntRange.exclusive(1, 2)), changed.getDeleted());
        assertEquals(ranges(IntRange.exclusive(1, 2)), changed.getInserted());
        assertTrue(changed.getUpdated().isEmpty());

        // No element is shared, so the whole old list of three is deleted and both new elements
        // are inserted.
        Changeset replaced = Changeset.betweenWithoutUpdates(letters, Arrays.asList("x", "y"));
        assertTrue(replaced.wasReplaced());
        assertEquals(ranges(IntRange.exclusive(0, 3)), replaced.getDeleted());
        assertEquals(ranges(IntRange.exclusive(0, 2)), replaced.getInserted());

        Changeset emptied = Changeset.betweenWithoutUpdates(letters, Collections.<String>emptyList());
        assertTrue(emptied.wasReplaced());
        // Emptying the list also counts as a replacement, and no old index has a new position.
        assertEquals(-1, emptied.afterIndexFor(0));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void afterIndexForRejectsIndexesOutsideTheOldList() {
        // The old list has one element, so index 1 is out of range even though the new list has an
        // index 1.
        Changeset.betweenWithoutUpdates(Arrays.asList("a"), Arrays.asList("a", "b")).afterIndexFor(1);
    }
}
