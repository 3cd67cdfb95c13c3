package com.raltania.changesets.diff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Engine behind the Diff class.
 * It is initialized with two lists and finds the matching ranges between them.
 * <p>
 * Refer to DiffPrecision for the precision modes.
 * Refer to Diff for how it is used.
 *
 * @param <T> The type of the entry in the list
 */
public class DiffEngine<T> {
    /** The list before it changed. */
    private final List<? extends T> mSourceList;

    /** The list after it changed. */
    private final List<? extends T> mDestList;

    private final Matcher<T> mMatcher;

    /** Precision of the diff calculation. */
    private final DiffPrecision mPrecision;

    /** The unchanged spans found so far, not yet turned into a report. */
    private List<DiffResultSpan> mMatchList;

    /**
     * Caches, keyed by dest index, the best source match found from that index. Entries are
     * re-checked against each sub-range before reuse.
     */
    private Map<Integer, DiffStatus> mStatusTable;

    public DiffEngine(List<? extends T> sourceList,
                      List<? extends T> destList,
                      Matcher<T> matcher) {

        this(sourceList, destList, DiffPrecision.FAST_IMPERFECT, matcher);
    }

    public DiffEngine(List<? extends T> sourceList,
                      List<? extends T> destList,
                      DiffPrecision precision,
                      Matcher<T> matcher) {

        mSourceList = sourceList;
        mDestList = destList;
        mMatcher = matcher;
        mPrecision = precision;
        mMatchList = Lists.newArrayList();
        // If either list is empty no matching runs; diffReport() handles those cases from the
        // sizes alone.
        mStatusTable = Maps.newHashMap();

        final int sourceLength = mSourceList.size();
        int destLength = mDestList.size();
        // We only do sth if both oldList and newList are non-empty.
        if (destLength > 0 && sourceLength > 0) {
            // So set the hash map size appropriately.
            mStatusTable = new HashMap<>(Math.max(9, destLength / 10));

            //below we do the processing thing
            --destLength;
            final int oldEndInclusive = sourceLength - 1;
            // Both bounds passed here are inclusive, so they are size - 1.
            processRange(0, destLength, 0, oldEndInclusive);
        }
    }

    private DiffStatus findLongestSourceMatch(int destStart,
                                              int destEndInclusive,
                                              int sourceStart,
                                              int sourceEndInclusive) {

        int matchLength;
        int matchIndex = -1;
        int sourceIndex = sourceStart;
        int bestLength = 0;

        int destLength = destEndInclusive - destStart + 1;

        while (sourceIndex <= sourceEndInclusive) {
            int sourceLength = sourceEndInclusive - sourceIndex + 1;

            // We should stop comparing if the dest/source length is smaller than our cur
            // bestLength. The requirement of finding a Matched (or to set as in the mStatusTable)
            // is to have a match length greater than the incoming bestLength value.
            int maxComparisonCount = Math.min(destLength, sourceLength);
            // Stop once the remaining span cannot beat the best length. A match must be strictly
            // longer than bestLength to replace it.
            if (maxComparisonCount <= bestLength) {
                break;
            }

            if ((matchLength = findSourceMatchLength(destStart, sourceIndex, maxComparisonCount)) > bestLength) {
                bestLength = matchLength;
                matchIndex = sourceIndex;
            }

            // Skips ahead past the best match so far, since a shorter match starting inside it
            // cannot win. This can skip over some starting points.
            sourceIndex = sourceIndex + bestLength + 1;
        }

        if (matchIndex == -1) {
            return new DiffStatus.NoMatch();
        } else {
            return new DiffStatus.Matched(matchIndex, bestLength);
        }
    }

    private int findSourceMatchLength(int destStart, int sourceStart, int maxLength) {
        int i = 0;
        // Matcher arguments are the dest item first, then the source item.
        while (i < maxLength
                && mMatcher.isMatch(mDestList.get(destStart + i),
                                    mSourceList.get(sourceStart + i))) {
            ++i;
        }
        return i;
    }

    /**
     * Find longest subsequence match in both lists
     * The result is added to mMatchList
     *
     * @param destStart          the start index in the newList
     * @param destEndInclusive   the end index in the newList
     * @param sourceStart          the start index in the oldList
     * @param sourceEndInclusive   the end index in the oldList
     */
    private void processRange(int destStart,
                              int destEndInclusive,
                              int sourceStart,
                              int sourceEndInclusive) {

        int diffLen = -1;
        DiffStatus diffStatus = new DiffStatus.Unknown();
        DiffStatus ds;
        int bestIndex = -1;
        int newEnd = destEndInclusive;
        for (int i = destStart; i <= newEnd; ++i) {
            // There is no hope if size is worse.
            if ((newEnd - i + 1) <= diffLen) {
                break;
            }

            ds = mStatusTable.get(i);
            if (ds == null) {
                ds = new DiffStatus.Unknown();
            }
            // Throws away a cached match that falls outside the current source window or needs
            // more dest items than remain.
            ds = ds.validate(sourceStart, sourceEndInclusive, newEnd - i + 1);
            if (ds instanceof DiffStatus.Unknown) {
                ds = findLongestSourceMatch(
                        i, newEnd, sourceStart, sourceEndInclusive);
            }
            mStatusTable.put(i, ds);

            if (ds instanceof DiffStatus.Matched) {
                DiffStatus.Matched dso = ds.cast();
                if (dso.getLength() > diffLen) {
                    diffLen = dso.getLength();
                    bestIndex = i;
                    diffStatus = dso;
                }

                switch (mPrecision) {
                    case FAST_IMPERFECT:
                        // Jumps past the whole match; the loop's ++i moves to the first index
                        // after it.
                        i += dso.getLength() - 1;
                        break;
                    case MEDIUM:
                        // MEDIUM skips only when this match just became the best one.
                        if (!ds.equals(diffStatus)) {
                            break;
                        }
                        i += dso.getLength() - 1;
                        break;

                    case SLOW_PERFECT:
                    default:
                        break;
                }
            }
        }

        if (diffStatus instanceof DiffStatus.Matched) {
            DiffStatus.Matched diffStatusOfString = diffStatus.cast();
            int matchStart = diffStatusOfString.getStart();
            int matchLength = diffStatusOfString.getLength();
            // NoChange takes the source start first, then the dest index.
            final DiffResultSpan match = new DiffResultSpan.NoChange(matchStart, bestIndex, matchLength);
            mMatchList.add(match);

            // Recurse into the ranges before and after the match.
            if (destStart < bestIndex && sourceStart < matchStart) {
                processRange(destStart, bestIndex - 1, sourceStart, matchStart - 1);
            }

            int secondRangeOldStart = matchStart + matchLength;
            int secondRangeNewStart = bestIndex + matchLength;

            if (destEndInclusive >= secondRangeNewStart
                    && sourceEndInclusive >= secondRangeOldStart) {

                processRange(secondRangeNewStart, destEndInclusive, secondRangeOldStart, sourceEndInclusive);
            }
        }
    }

    private List<DiffResultSpan> findIntermediateChanges(int newStart,
                                                         int newEndInclusive,
                                                         int oldStart,
                                                         int oldEndInclusive) {

        final List<DiffResultSpan> intermediates = Lists.newArrayList();

        // Below we find the added and removed range.
        int addedRange = newEndInclusive - newStart;
        int removedRange = oldEndInclusive - oldStart;

        if (addedRange > 0) {  // Element added
            if (removedRange > 0) { // If Elements removed
                final int smallerRange = Math.min(addedRange, removedRange);
                intermediates.add(new DiffResultSpan.Replace(oldStart, newStart, smallerRange));
                if (addedRange > removedRange) {
                    intermediates.add(new DiffResultSpan.Add(newStart + smallerRange, addedRange - removedRange));
                } else if (removedRange > addedRange) {
                    intermediates.add(new DiffResultSpan.Delete(oldStart + smallerRange, removedRange - addedRange));
                }
            } else { // Only elements added
                intermediates.add(new DiffResultSpan.Add(newStart, addedRange));
            }
        } else if (removedRange > 0) { // Only Elements removed
            intermediates.add(new DiffResultSpan.Delete(oldStart, removedRange));
        }
        return intermediates;
    }

    /**
     * Build the difference report from the matches found.
     * @return The list of spans describing the differences.
     */
    public List<DiffResultSpan> diffReport() {
        List<DiffResultSpan> rst = Lists.newArrayList();

        final int newLength = mDestList.size();
        final int oldLength = mSourceList.size();

        // Just consider boundaries first.
        // If oldLen == 0 : everything in newList contains "added" flag
        // If newLen == 0 : everything in oldList contains "removed" flag.
        if (newLength == 0) {
            if (oldLength > 0) {
                rst.add(new DiffResultSpan.Delete(0, oldLength));
            }
            return rst;
        } else if (oldLength == 0) {
            rst.add(new DiffResultSpan.Add(0, newLength));
            return rst;
        }

        DiffResultSpan lastEntry = null;

        // We now sort the equal subsequence by their occurrences in the newList
        Collections.sort(mMatchList, DiffResultSpan.COMPARE_ORDER_BY_DEST_INDEX);
        int laseNewEnd = 0;
        int lastOldEnd = 0;
        for (final DiffResultSpan entry: mMatchList) {
            final int curNewStart = Math.max(0, entry.getDestIndex());
            final int curOldStart = Math.max(0, entry.getSourceIndex());

            List<DiffResultSpan> intermediates =
                    findIntermediateChanges(laseNewEnd, curNewStart, lastOldEnd, curOldStart);
            rst.addAll(intermediates);

            // A match directly next to the previous one with no gap merges into it. The last
            // report entry is then that span.
            if (lastEntry != null && intermediates.isEmpty()) {
                // Extend the previous span, which is the last one in the report.
                lastEntry = lastEntry.addLength(entry.getLength());
                rst.set(rst.size() - 1, lastEntry);
            } else {
                rst.add(entry);
                lastEntry = entry;
            }
            laseNewEnd = curNewStart + entry.getLength();
            lastOldEnd = curOldStart + entry.getLength();
        }

        // Whatever follows the last match becomes a trailing add, delete or replace.
        rst.addAll(findIntermediateChanges(laseNewEnd, newLength, lastOldEnd, oldLength));

        // Result generated. Now return it.
        return rst;
    }

    public interface Matcher<T> {
        boolean isMatch(T a, T b);
    }
}
