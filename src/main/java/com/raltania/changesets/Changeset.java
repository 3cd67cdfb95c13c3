package com.raltania.changesets;

import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.raltania.changesets.diff.Diff;
import com.raltania.changesets.diff.DiffEngine;
import com.raltania.changesets.diff.DiffResultSpan;
import com.raltania.changesets.match.MatchResult;
import com.raltania.changesets.match.Matchable;
import com.raltania.common.IndexPath;
import com.raltania.common.IntRange;
import com.raltania.common.collections.CollectionUtil;
import com.raltania.common.collections.ListUtil;
import com.raltania.common.utils.HashUtil;

import io.reactivex.rxjava3.functions.BiFunction;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A summary of changes, represented by ranges of updated, deleted, and inserted range indexes.
 */
public final class Changeset {

	private static final String TAG = "Changeset";

	/** Ranges of updated items. */
	private final List<IntRange> mUpdated;

	/** Ranges of deleted items. */
	private final List<IntRange> mDeleted;

	/** Ranges of inserted items. */
	private final List<IntRange> mInserted;

	/** The number of items before change. */
	private final int mCountBefore;

	/** The number of items after change. */
	private final int mCountAfter;

	/**
	 * Create a new changeset.
	 * @param updated     Indexes of items that have been updated.
	 * @param deleted     Indexes of items that have been removed.
	 * @param inserted    Indexes of items that have been added.
	 * @param countBefore The number of items before the change.
	 * @param countAfter  The number of items after the change.
	 */
	public Changeset(List<IntRange> updated,
	                 List<IntRange> deleted,
	                 List<IntRange> inserted,
	                 int countBefore,
	                 int countAfter) {

		// Only read-only views are kept, so later changes to the caller's lists still show
		// through; every getter returns these views.
		mUpdated = Collections.unmodifiableList(updated);
		mDeleted = Collections.unmodifiableList(deleted);
		mInserted = Collections.unmodifiableList(inserted);
		mCountBefore = countBefore;
		mCountAfter = countAfter;
	}

	public List<IntRange> getUpdated() {
		return mUpdated;
	}

	public List<IntRange> getDeleted() {
		return mDeleted;
	}

	public List<IntRange> getInserted() {
		return mInserted;
	}

	public int getCountBefore() {
		return mCountBefore;
	}

	public int getCountAfter() {
		return mCountAfter;
	}

	public List<IndexPath> getUpdatedIndexPaths(int section) {
		return CollectionUtil.map(getUpdatedIndexSet(),
				row -> new IndexPath(section, row));
	}

	public List<IndexPath> getInsertedIndexPaths(int section) {
		return CollectionUtil.map(getInsertedIndexSet(),
				row -> new IndexPath(section, row));
	}

	public List<IndexPath> getDeletedIndexPaths(int section) {
		return CollectionUtil.map(getDeletedIndexSet(),
				row -> new IndexPath(section, row));
	}

	public Set<Integer> getUpdatedIndexSet() {
		return getIndexSetForRange(mUpdated);
	}

	public Set<Integer> getDeletedIndexSet() {
		return getIndexSetForRange(mDeleted);
	}

	public Set<Integer> getInsertedIndexSet() {
		return getIndexSetForRange(mInserted);
	}

	/**
	 * Return the number of items in the changeset.
	 * @return  The number of items in the changeset.
	 */
	public int getChangedIndexesCount() {
		// Sums range sizes across all three lists, so an index that is both deleted and inserted
		// counts twice.
		BiFunction<Integer, IntRange, Integer> sumStrategy = (sum, range) -> sum + range.size();
		return CollectionUtil.reduce(mInserted, 0, sumStrategy) +
				CollectionUtil.reduce(mDeleted, 0, sumStrategy) +
				CollectionUtil.reduce(mUpdated, 0, sumStrategy);
	}

	/**
	 * True if no items were added, updated, or removed
	 * @return  True if no items were added, updated, or removed
	 */
	public boolean isEmpty() {
		return getChangedIndexesCount() == 0;
	}

	/**
	 * If this is set of changes replaced the whole data set.
	 * @return  true if all items replaced
	 */
	public boolean wasReplaced() {
		// A full replacement is spotted only when the first deleted range spans every old index,
		// e.g. [0, 5) for 5 items, or the first inserted range spans every new index.
		IntRange beforeRange = IntRange.exclusive(0, getCountBefore());
		if (mDeleted.size() > 0 && mDeleted.get(0).equals(beforeRange)) {
			return true;
		}

		IntRange afterRange = IntRange.exclusive(0, getCountAfter());
		return (mInserted.size() > 0 && mInserted.get(0).equals(afterRange));
	}

	/**
	 * Given an index-before, return what its eventual after-index would be after the changeset.
	 * -1 if it was deleted.
	 * @param beforeIndex   An index before the changeset was applied.
	 * @return              An index after the changeset is applied.
	 */
	public int afterIndexFor(int beforeIndex) {
		// Indexes are zero-based and must fall within 0 until getCountBefore(); anything else
		// throws rather than returning -1.
		if (beforeIndex < 0 || beforeIndex >= getCountBefore()) {
			throw new IndexOutOfBoundsException("beforeIndex("+beforeIndex+")"+
					" not in range 0..<"+getCountBefore());
		}

		// Only deleted ranges that end at or before the index shift it. With [1, 3) deleted, index
		// 4 moves to 2 before inserts are counted.
		int deletedIndexesBeforeIndex = 0;
		for (IntRange removed : mDeleted) {
			if (removed.contains(beforeIndex)) {
				return -1; // Found the deleted item
			} else if (removed.getEndIndex() <= beforeIndex) {
				deletedIndexesBeforeIndex += removed.size();
			}
		}

		int afterIndex = beforeIndex - deletedIndexesBeforeIndex;

		// Each insert that starts at or before the running after-index pushes it forward. Later
		// ranges compare against the shifted value, so this is only right when mInserted is sorted
		// ascending.
		for (IntRange inserted : mInserted) {
			if (inserted.getStartIndex() <= afterIndex) {
				afterIndex += inserted.size(); // Move the index forward past the insertion.
			}
		}

		return afterIndex;
	}

	/**
	 * Calculate the changeset between two sets of items.
	 * @param before     The before state.
	 * @param after      The after state.
	 * @param match The function tells whether two items are (1) the same identity and same value or
	 *                   (2) same identity and different value or (3) different identity
	 * @return           The changeset between before and after.
	 * @param <T>        The type of the items.
	 */
	private static <T> Changeset calculateChangeset(List<? extends T> before,
	                                                List<? extends T> after,
	                                                BiFunction<T, T, MatchResult> match) {
		// The diff only checks identity. SAME_IDENTITY_INEQUAL_VALUE counts as a match here and is
		// split into updates below.
		List<DiffResultSpan> report = Diff.between(before, after, new DiffEngine.Matcher<T>() {
			@Override
			public boolean isMatch(T a, T b) {
				try {
					// A matcher that throws is logged and treated as a non-match, so that pair
					// becomes part of a delete/insert.
					return match.apply(a, b) != MatchResult.DIFFERENT_IDENTITY;
				} catch (Throwable e) {
					// Shouldn't happen but is defensive programming.
					Log.e(TAG, "calculateChangeset() error", e);
				}
				return false;
			}
		});

		List<IntRange> inserted = Lists.newArrayList();
		List<IntRange> deleted = Lists.newArrayList();
		List<IntRange> updated = Lists.newArrayList();

		// Report spans arrive in dest order, so each of the three lists is filled in ascending
		// order, which consolidated() depends on.
		for (DiffResultSpan span : report) {
			if (span.isNoChange()) {
				DiffResultSpan.NoChange noChange = span.cast();
				// -1 means no update run is open. Otherwise it holds the before-index where the
				// current run of changed values began.
				int updateStart = -1;

				for (int i = 0; i < noChange.getLength(); i++) {
					int beforeIndex = noChange.getSourceIndex() + i;
					int afterIndex = noChange.getDestIndex() + i;

					T source = before.get(beforeIndex);
					T dest = after.get(afterIndex);

					// If the matcher throws inside a NoChange span, the error is logged and the
					// item leaves any open update run unchanged.
					try {
						MatchResult matchResult = match.apply(source, dest);

						switch (matchResult) {
							case SAME_IDENTITY_EQUAL_VALUE:
								if (updateStart >= 0) {
									// Ranges are exclusive, so the run ends at the first unchanged
									// index. Changed values at 2 and 3, then equal at 4, give [2,
									// 4).
									updated.add(IntRange.exclusive(updateStart, beforeIndex));
									updateStart = -1; // Done with that update.
								}
								break;
							case SAME_IDENTITY_INEQUAL_VALUE:
								if (updateStart == -1) {
									updateStart = beforeIndex;
								}
								break;
							case DIFFERENT_IDENTITY:
								throw new IllegalStateException("DIFFERENT_IDENTITY should have " +
										"been resolved in the diff.");
						}
					} catch (Throwable e) {
						// Shouldn't happen but is defensive programming.
						Log.e(TAG, "calculateChangeset() error", e);
					}
				}

				// If still unfinished in an update range, just finish with a closing index.
				if (updateStart >= 0) {
					// Closes a run that reaches the end of the span at the source index just past
					// it.
					updated.add(IntRange.exclusive(updateStart,
							noChange.getSourceIndex() + noChange.getLength()));
				}
			} else if (span.isReplace()) {
				DiffResultSpan.Replace replace = span.cast();
				// A Replace counts as a delete in before-indexes plus an insert of the same length
				// in after-indexes.
				deleted.add(IntRange.exclusive(replace.getSourceIndex(),
						replace.getSourceIndex() + replace.getLength()));
				inserted.add(IntRange.exclusive(replace.getDestIndex(),
						replace.getDestIndex() + replace.getLength()));
			} else if (span.isDelete()) {
				deleted.add(IntRange.exclusive(span.getSourceIndex(),
						span.getSourceIndex() + span.getLength()));
			} else if (span.isAdd()) {
				inserted.add(IntRange.exclusive(span.getDestIndex(),
						span.getDestIndex() + span.getLength()));
			}
		}


		// Merging only joins a range to the one just before it, so the input must already be
		// sorted.
		List<IntRange> shrunkUpdated = consolidated(updated);
		List<IntRange> shrunkDeleted = consolidated(deleted);
		List<IntRange> shrunkInserted = consolidated(inserted);

		return new Changeset(shrunkUpdated, shrunkDeleted, shrunkInserted, before.size(), after.size());
	}

	/**
	 * Spreads ranges into single indexes. Overlapping ranges add no duplicates.
	 */
	private static Set<Integer> getIndexSetForRange(List<IntRange> intRanges) {
		Set<Integer> indexSet = Sets.newHashSet();

		for (IntRange intRange : intRanges) {
			for (Integer value : intRange) {
				indexSet.add(value);
			}
		}

		return indexSet;
	}

	/**
	 * Merge adjacent ranges, e.g. [1, 2) and [2, 4) into [1, 4).
	 * @param originalRanges    Original number ranges.
	 * @return                  A consolidated list of ranges.
	 */
	private static List<IntRange> consolidated(List<IntRange> originalRanges) {
		List<IntRange> consolidated = Lists.newArrayList();
		for (IntRange originalRange : originalRanges) {
			// Compares against the last merged range only, so any gap or overlap starts a new
			// range.
			IntRange lastConsolidatedRange = (IntRange) ListUtil.lastOrNull(consolidated);

			if (lastConsolidatedRange != null &&
					lastConsolidatedRange.getEndIndex() == originalRange.getStartIndex()) {

				IntRange newRange = IntRange.exclusive(
						lastConsolidatedRange.getStartIndex(), originalRange.getEndIndex());

				consolidated.remove(consolidated.size() - 1);
				consolidated.add(newRange);
			} else {
				consolidated.add(originalRange);
			}
		}

		return consolidated;
	}

	@Override
	public String toString() {
		return "Changeset(inserted: " + ListUtil.toString(mInserted) +
			   ", deleted: "  + ListUtil.toString(mDeleted) +
			   ", updated: "  + ListUtil.toString(mUpdated) +
			   ")";
	}

	@Override
	public int hashCode() {
		return HashUtil.combine(mUpdated.hashCode(),
								mDeleted.hashCode(),
								mInserted.hashCode(),
								mCountBefore,
								mCountAfter);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Changeset)) {
			return false;
		}

		Changeset that = (Changeset) other;
		// The lists are compared element by element, so equal changesets need their ranges in the
		// same order and with the same merging.
		return  mUpdated.equals(that.mUpdated) &&
				mDeleted.equals(that.mDeleted) &&
				mInserted.equals(that.mInserted) &&
				mCountBefore == that.mCountBefore &&
				mCountAfter == that.mCountAfter;
	}


	/**
	 * Create a changeset between two model entries.
	 * @param before  The before state
	 * @param after   The after state
	 * @param <T>     An entry that implements Matchable.
	 * @return        The changeset between two model entries.
	 */
	public static <T extends Matchable<T>> Changeset between(List<? extends T> before,
															 List<? extends T> after) {
		return calculateChangeset(before, after, Matchable::match);
	}

	public static <T> Changeset betweenWithoutUpdates(List<? extends T> before,
													  List<? extends T> after) {
		// Uses MatchResult.noIdentityCompare instead of Matchable::match, so no Matchable bound is
		// needed on T.
		return calculateChangeset(before, after, MatchResult::noIdentityCompare);
	}
}
