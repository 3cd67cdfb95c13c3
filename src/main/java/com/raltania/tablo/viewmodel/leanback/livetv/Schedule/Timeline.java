/*
 * Represents a channel's schedule as an ordered list of spans, with operations that each return a
 * new Timeline and leave this one unchanged. applyUpdatedTimeline splices freshly loaded spans
 * into the current ones, cutting splittable neighbours at the seams and padding gaps with EMPTY
 * through filled. padded, trimmed and chopped fit a timeline to a date range, and consolidated
 * merges neighbours through TimeSpan.consolidate. segmented divides splittable spans at fixed
 * boundaries. getStart, getEnd and everything built on them need at least one span, since
 * ArrayList.get throws on an empty list.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule;

import androidx.core.util.Consumer;

import com.google.common.collect.Lists;
import com.raltania.common.ObjectHolder;
import com.raltania.common.collections.IteratorUtil;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.exceptions.SplittingException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Timeline extends ArrayList<TimeSpan> {
    public Timeline() {
        super();
    }

    public Timeline(final List<TimeSpan> list) {
        super();
        addAll(list);
    }

    /**
     * Returns a separate copy, so callers such as chopped can replace entries without changing
     * this timeline.
     */
    public List<TimeSpan> asTimeSpanList() {
        return Lists.newArrayList(this);
    }

    public Date getStart() {
        return get(0).getStart();
    }

    public Date getEnd() {
        return get(size() - 1).getEnd();
    }

    public boolean isCompletelyKnown() {
        for (TimeSpan span : this) {
            if (span.isUnknown()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the default one-minute-per-character formatter with no date range, so every span is
     * drawn at full length.
     */
    public String textVisualization() {
        ScheduleFormatter formatter = new ScheduleFormatter();
        return formatter.stringFromTimeline(this);
    }

    // Updates a timeline
    // NOTE: Assumes that updating timeline is valid.
    public Timeline applyUpdatedTimeline(final Timeline updatingTimeline) {
        // Both timelines must be non-empty, because the first next() calls throw
        // NoSuchElementException otherwise. Example: current EMPTY 9:00 to 10:00 and UNKNOWN 10:00
        // to 11:00, updated with an AIRING 9:30 to 10:30, gives EMPTY 9:00 to 9:30, then the
        // airing, then UNKNOWN 10:30 to 11:00.
        final Iterator<TimeSpan> currentIterator = this.iterator();
        final Iterator<TimeSpan> updatingIterator = updatingTimeline.iterator();
        // The holders let the anonymous Runnables advance each cursor, since a local captured by
        // an inner class must be effectively final.
        final ObjectHolder<TimeSpan> currentHolder = ObjectHolder.hold(currentIterator.next());
        final ObjectHolder<TimeSpan> updatingHolder = ObjectHolder.hold(updatingIterator.next());
        Timeline unfilledResult = new Timeline();
        final Timeline result = unfilledResult;
        Runnable takeUpdatingSpan = new Runnable() {
            @Override
            public void run() {
                TimeSpan timeSpan = updatingHolder.get();
                if (timeSpan == null) { return; }
                result.add(timeSpan);
                updatingHolder.set(IteratorUtil.nextOrNull(updatingIterator));
            }
        };
        Runnable takeCurrentSpan = new Runnable() {
            @Override
            public void run() {
                TimeSpan timeSpan = currentHolder.get();
                if (timeSpan == null) { return; }
                result.add(timeSpan);
                currentHolder.set(IteratorUtil.nextOrNull(currentIterator));
            }
        };
        Consumer<TimeSpan> addSpanToResult = new Consumer<TimeSpan>() {
            @Override
            public void accept(TimeSpan timeSpan) {
                result.add(timeSpan);
            }
        };
        Runnable skipCurrentTimeSpanIfKnown = new Runnable() {
            @Override
            public void run() {
                currentHolder.set(IteratorUtil.nextOrNull(currentIterator));
            }
        };

        // Add current timeline spans from before first updated span.
        TimeSpan currentSpan;
        TimeSpan updatingSpan = updatingHolder.get();
        if (updatingSpan != null) {
            while ((currentSpan = currentHolder.get()) != null && currentSpan.getEnd().getTime() <= updatingSpan.getStart().getTime()) {
                takeCurrentSpan.run();
            }

            currentSpan = currentHolder.get();
            if (currentSpan != null) {
                // An overlapping splittable span keeps its head up to the update's start; the loop
                // above ensures it ends after that start, so the cut is in range. It stays in
                // currentHolder so its tail can follow the update. An AIRING span here is not cut
                // and is later passed over, leaving a gap that filled pads with EMPTY.
                if (currentSpan.getStart().getTime() < updatingSpan.getStart().getTime() &&
                        currentSpan.isSplittable()) {
                    addSpanToResult.accept(currentSpan.splitBeginningTo(updatingSpan.getStart()));
                }
            }
        }

        // Add the entire updated timeline.
        while (updatingHolder.get() != null) {
            takeUpdatingSpan.run();
        }

        // Add current timeline spans after last updated span.
        TimeSpan lastUpdatedSpan = ListUtil.lastOrNull(result);
        if (lastUpdatedSpan != null) {
            // Current spans ending within the updated stretch are dropped, since the update
            // replaces them.
            while ((currentSpan = currentHolder.get()) != null && currentSpan.getEnd().getTime() <= lastUpdatedSpan.getEnd().getTime()) {
                skipCurrentTimeSpanIfKnown.run();
            }

            currentSpan = currentHolder.get();
            if (currentSpan != null) {
                // A span straddling the update's end keeps only its tail when splittable, and an
                // AIRING one is dropped whole. In both cases the cursor then moves past it.
                if (currentSpan.getStart().getTime() < lastUpdatedSpan.getEnd().getTime()) {
                    if (currentSpan.isSplittable()) {
                        addSpanToResult.accept(currentSpan.splitEndingFrom(lastUpdatedSpan.getEnd()));
                    }

                    skipCurrentTimeSpanIfKnown.run();
                }
            }

            while (currentHolder.get() != null) {
                takeCurrentSpan.run();
            }
        }

        // POST-PROCESSING:  See if we missed adding any other spans, and make empty segments to pad them out.
        return result.filled(TimeSpan.Kind.EMPTY);
    }

    // Extends a timeline with spans of the given kind so that it covers at least the dateRange.
    public Timeline padded(TimeSpan.Kind kind, DateRange dateRange) {
        // For example, spans covering 9:00 to 10:00 padded to 8:30 to 11:00 gain a 30-minute span
        // before and a 60-minute span after, both of the given kind. A range already inside the
        // timeline adds nothing.
        List<TimeSpan> timeSpans = Lists.newArrayList(this);
        if (dateRange.getStartDate().before(getStart())) {
            long durationMillis = DateUtil.intervalSinceDateMillis(dateRange.getStartDate(), getStart());
            TimeSpan paddingStartSpan = new TimeSpan(dateRange.getStartDate(), durationMillis, kind);
            timeSpans.add(0, paddingStartSpan);
        }
        if (dateRange.getEndDate().after(getEnd())) {
            long durationMillis = DateUtil.intervalSinceDateMillis(getEnd(), dateRange.getEndDate());
            TimeSpan paddingEndSpan = new TimeSpan(getEnd(), durationMillis, kind);
            timeSpans.add(paddingEndSpan);
        }
        return new Timeline(timeSpans);
    }

    public Timeline trimmed(DateRange dateRange) {
        List<TimeSpan> timeSpans = Lists.newArrayList();
        for (TimeSpan timeSpan : this) {
            // A span must overlap the range to be kept, so one ending exactly at the range start
            // or starting exactly at its end is left out. Null comes back when nothing overlaps,
            // so callers must check for it.
            if (timeSpan.getEnd().after(dateRange.getStartDate()) && timeSpan.getStart().before(dateRange.getEndDate())) {
                timeSpans.add(timeSpan);
            }
        }
        if (timeSpans.size() > 0) {
            return new Timeline(timeSpans);
        } else {
            return null;
        }
    }

    /**
     * Trims to the range, then cuts the first span to begin at the range start and the last to end
     * at the range end. A split that throws, because the span is an AIRING or already lies inside
     * that edge, is ignored and the span stays whole. A single remaining span gets both cuts,
     * since the second reads the entry the first replaced.
     */
    public Timeline chopped(DateRange dateRange) {
        Timeline trimmed = trimmed(dateRange);
        if (trimmed == null) {
            return null;
        }
        List<TimeSpan> timeSpans = trimmed.asTimeSpanList();
        TimeSpan first = timeSpans.get(0);
        try {
            TimeSpan split = first.splitEndingFrom(dateRange.getStartDate());
            if (split != null) {
                timeSpans.set(0, split);
            }
        } catch (SplittingException ex) { }

        int lastIndex = timeSpans.size() - 1;
        TimeSpan last = timeSpans.get(lastIndex);
        try {
            TimeSpan split = last.splitBeginningTo(dateRange.getEndDate());
            if (split != null) {
                timeSpans.set(lastIndex, split);
            }
        } catch (SplittingException ex) { }

        return new Timeline(timeSpans);
    }

    public Timeline consolidated() {
        List<TimeSpan> consolidatedTimeSpans = Lists.newArrayList();
        for (TimeSpan timeSpan : this) {
            // Each span is folded into the last kept one, so a merged span keeps absorbing
            // neighbours: three back-to-back EMPTY hours become one three-hour EMPTY span.
            TimeSpan lastTimeSpan = ListUtil.lastOrNull(consolidatedTimeSpans);
            if (lastTimeSpan == null) {
                consolidatedTimeSpans.add(timeSpan);
                continue;
            }
            TimeSpan previous = consolidatedTimeSpans.remove(consolidatedTimeSpans.size() - 1);
            List<TimeSpan> combinedSpans = TimeSpan.consolidate(previous, timeSpan);
            consolidatedTimeSpans.addAll(combinedSpans);
        }
        return new Timeline(consolidatedTimeSpans);
    }

    public Timeline filled(TimeSpan.Kind fillKind) {
        List<TimeSpan> result = Lists.newArrayList();
        for (TimeSpan span : this) {
            TimeSpan lastSpan = ListUtil.lastOrNull(result);
            // Only gaps are filled; spans that touch or overlap are copied as they are. EMPTY 9:00
            // to 9:30 followed by an airing at 10:00 gets a 30-minute fill span between them.
            if (lastSpan != null && lastSpan.getEnd().before(span.getStart())) {
                Date fillerStart = lastSpan.getEnd();
                long duration = DateUtil.intervalSinceDateMillis(fillerStart, span.getStart());
                TimeSpan fillerSpan = new TimeSpan(fillerStart, duration, fillKind);
                result.add(fillerSpan);
                result.add(span);
            } else {
                result.add(span);
            }
        }
        return new Timeline(result);
    }

    /**
     * True when each span starts exactly at the previous end; empty and single-span timelines
     * count as continuous.
     */
    public boolean isContinuousTimeline() {
        Date previousEndDate = null;
        for (TimeSpan timeSpan: this) {
            if (previousEndDate != null) {
                if (!previousEndDate.equals(timeSpan.getStart())) {
                    return false;
                }
            }
            previousEndDate = timeSpan.getEnd();
        }
        return true;
    }

    public Timeline segmented(long segmentDuration, Date baseDate) {
        Timeline segmented = new Timeline();
        for (TimeSpan span : this) {
            // AIRING spans stay whole even when they cross a segment boundary; TimeSpan.divided
            // decides where the other cuts fall.
            if (span.isSplittable()) {
                segmented.addAll(span.divided(segmentDuration, baseDate));
            } else {
                segmented.add(span);
            }
        }
        return new Timeline(segmented);
    }

}
