package com.raltania.changesets.diff;

import java.util.List;
import java.util.Objects;

/**
 * Find out the differences between a list before changed and another list after they changed.
 * This class gives you an utility to obtain a report about the changes between the lists.
 */
public final class Diff {

    /**
     * Every overload without a precision uses the fastest mode, which may miss the longest
     * matches.
     */
    private static final DiffPrecision DEFAULT_PRECISION = DiffPrecision.FAST_IMPERFECT;

    // Default matcher that compares entries with equals()
    private static final DiffEngine.Matcher<?> MATCHER_EQUALS = new DiffEngine.Matcher<Object>() {
        @Override
        public boolean isMatch(Object a, Object b) {
            // Null entries match only other null entries.
            return Objects.equals(a, b);
        }
    };

    /**
     * Main interface of this class. If you want to know the differences between the
     * two data lists, call this method to get a report.
     *
     * Tips: the two lists do not need to have the same size
     * Tips: the two lists are not changed in this method
     * Tips: the diff may be time consuming and space consuming, and should
     *       not be used in the UI thread
     *
     * @param oldList  the list before it changed
     * @param newList  the list after it changed
     * @param <T>      The type of the entry in the lists
     * @return         a report with the difference result
     */
    public static <T> List<DiffResultSpan> between(List<? extends T> oldList,
                                                   List<? extends T> newList) {
        // Uses equals() matching and the default precision.
        return between(oldList, newList, DEFAULT_PRECISION);
    }

    /**
     * Same as Diff.between(oldList, newList), but allow using customized equality by using the
     * equalsMethod
     * @param oldList      the list before it changed
     * @param newList      the list after it changed
     * @param equalsMethod the callback which decides equals(a,b)
     * @param <T>      The type of the entry in the lists
     * @return             a report with the difference result
     */
    public static <T> List<DiffResultSpan> between(List<? extends T> oldList,
                                                   List<? extends T> newList,
                                                   DiffEngine.Matcher<T> equalsMethod) {
        // Custom matching, default precision. The matcher takes the new-list item first and the
        // old-list item second.
        return between(oldList, newList, equalsMethod, DEFAULT_PRECISION);
    }

    /**
     * Same as Diff.between(oldList, newList), but allow specify the performance-precision degree
     * @param oldList     the list before it changed
     * @param newList     the list after it changed
     * @param diffPrecision  the precision: FAST_IMPERFECT | MEDIUM | SLOW_PERFECT
     * @param <T>      The type of the entry in the lists
     * @return            a report with the difference result
     */
    @SuppressWarnings("unchecked")
    public static <T> List<DiffResultSpan> between(List<? extends T> oldList,
                                                   List<? extends T> newList,
                                                   DiffPrecision diffPrecision) {
        // The shared Object matcher is cast to T; this is fine because it only calls equals().
        return between(oldList, newList, (DiffEngine.Matcher<T>) MATCHER_EQUALS, diffPrecision);
    }

    /**
     * Same as Diff.between(oldList, newList), but allow using customized equality by using the
     * equalsMethod, and specify the performance-precision degree
     * @param oldList      the list before it changed
     * @param newList      the list after it changed
     * @param equalsMethod the callback which decides equals(a,b)
     * @param diffPrecision   the precision: FAST_IMPERFECT | MEDIUM | SLOW_PERFECT
     * @param <T>      The type of the entry in the lists
     * @return             a report with the difference result
     */
    public static <T> List<DiffResultSpan> between(List<? extends T> oldList,
                                                   List<? extends T> newList,
                                                   DiffEngine.Matcher<T> equalsMethod,
                                                   DiffPrecision diffPrecision) {
        // The engine does all matching in its constructor, then diffReport() builds the spans.
        return new DiffEngine<>(oldList,
                                newList,
                                diffPrecision,
                                equalsMethod).diffReport();
    }
}
