package com.raltania.tablo.leanback.ui.livetv.schedule;

import com.google.common.collect.Lists;
import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.ui.exceptions.DateOutOfRangeException;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Captures a time window, its duration and an interval, allowing snapping of
 * dates and durations to these granular intervals.
 */
public final class TimeGrid {
	
	// region Declarations..................................................................................
	
	private static final String TAG = "TimeGrid";
	private static final long DEFAULT_BLOCK_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(30);

	private static final double COMPARISON_EPSILON_MILLIS = 0.1;
	
	// endregion
	
	// region Static Methods..................................................................................
	
	/**
	 * Creates a time grid from the given {@link ScheduleTimeBehaviour}.
	 * @param behaviour the time behaviour.
	 * @return the time grid constructed from the time behaviour.
	 */
	public static TimeGrid create(ScheduleTimeBehaviour behaviour) {
		
		if (behaviour.isFixed()) {
			
			ScheduleTimeBehaviour.Fixed fixed = behaviour.cast();
			return new TimeGrid(fixed.getStart(), fixed.getDurationMillis());
			
		} else if (behaviour.isLive()) {
			
			ScheduleTimeBehaviour.Live live = behaviour.cast();
			// A live grid starts at the current time, snapped to the 30 minute grid, and runs for
			// the configured duration.
			return new TimeGrid(new Date(), live.getDurationMillis());
			
		} else if (behaviour.isFullGuide()) {
			
			ScheduleTimeBehaviour.FullGuide fullGuide = behaviour.cast();
			// A full-guide grid runs from now to a fixed end date, so its duration need not be a
			// multiple of the interval.
			return new TimeGrid(new Date(), fullGuide.getEndDate());
			
		}
		
		throw new IllegalArgumentException("Unknown ScheduleTimeBehaviour: " + behaviour);
		
	}
	
	// endregion
	
	// region Fields.................................................................................

	/**
	 * The start date. Represents the leading edge of our time grid display at the
	 * left hand side.
	 */
	private final Date mStart;
	/**
	 * The end date. Represents the trailing edge of our time grid display at the right
	 * hand side.
	 */
	private final Date mEnd;
	/**
	 * The duration in milliseconds.
	 */
	private final long mDurationMillis;
	/**
	 * The grain of time (in milliseconds) to snap to.
	 */
	private final long mIntervalMillis;
	
	// endregion
	
	// region Constructors.................................................................................
	
	public TimeGrid(Date start, long durationMillis) {
		
		this(start, durationMillis, DEFAULT_BLOCK_INTERVAL_MILLIS);
		
	}
	
	public TimeGrid(Date start, Date end) {
		
		this(start, end, DEFAULT_BLOCK_INTERVAL_MILLIS);
		
	}
	
	public TimeGrid(Date start, long durationMillis, long intervalMillis) {
		
		// Snap start date to first interval. We crop off the seconds for a pretty start date.
		// e.g. If the interval is 1 minute and a the start date is 12:04:33pm, this would snap to
		// 12:05pm.
		mStart = DateUtil.snapToIntervalMultipleFromStartOfDay(start, intervalMillis);
		// The given durationMillis maybe be odd to our interval. Here we snap will in effect round
		// up the duration to the next multiple of our interval, e.g. a durationMillis of 3.5mins given
		// a one minute interval will result in a new duration of 4mins.
		mDurationMillis = fitToIntervalMultiple(durationMillis, intervalMillis);
		mIntervalMillis = intervalMillis;

		// We will use the original duration to avoid rounding that will fit the grid to the interval
		// (specifically when our start is centered around minutes - e.g. start=1:01pm, which snaps
		// to 1:30pm for a 30m interval, we only want to end at 1:00pm).
		mEnd = DateUtil.dateByAddingInterval(mStart, durationMillis);
		
	}

	public TimeGrid(Date start, Date end, long intervalMillis) {

		// Snap start date to first interval. We crop off the seconds for a pretty start date.
		// e.g. If the interval is 1 minute and a the start date is 12:04:33pm, this would snap to
		// 12:05pm.
		mStart = DateUtil.snapToIntervalMultipleFromStartOfDay(start, intervalMillis);
		// The duration is measured from the unsnapped start date to the end date.
		mDurationMillis = DateUtil.intervalSinceDateMillis(start, end);
		mIntervalMillis = intervalMillis;
		mEnd = end;

	}

	// endregion
	
	// region Methods......................................................................................

	/**
	 * Checks for the validity of the time grid duration constructed
	 * against the set time interval.
	 * @return true if the duration is a multiple of the interval.
	 */
	public boolean isDurationValid() {

		// Both values are whole milliseconds, so the remainder is exact and below 0.1 only when it
		// is zero.
		return (double) mDurationMillis % mIntervalMillis < COMPARISON_EPSILON_MILLIS;

	}

	/**
	 * The start date. Represents the leading edge of our time grid display at the
	 * left hand side.
	 */
	public Date getStart() {
		return mStart;
	}

	/**
	 * The end date. Represents the trailing edge of our time grid display at the right
	 * hand side.
	 */
	public Date getEnd() {
		return mEnd;
	}

	/**
	 * The duration in seconds.
	 */
	public long getDurationSeconds() {
		return TimeUnit.MILLISECONDS.toSeconds(getDurationMillis());
	}

	/**
	 * The duration in milliseconds.
	 */
	public long getDurationMillis() {
		return mDurationMillis;
	}

	/**
	 * The grain of time (in milliseconds) to snap to.
	 */
	public long getIntervalMillis() {
		return mIntervalMillis;
	}

	/**
	 * @return a new date representing the next block boundary from now.
	 */
	public Date getNextBlockBoundary() {
		return getNextBlockBoundary(new Date());
	}

	/**
	 * Snaps the date to the next block boundary. e.g. if the block interval is twenty minutes
	 * this will align to HH:00, HH:20, or HH:40.
	 * @param date the date to snap to the grid.
	 * @return a new date snapped to block boundary period.
	 */
	public Date getNextBlockBoundary(Date date) {

		return DateUtil.snapToIntervalMultipleFromStartOfDay(date, mIntervalMillis, false);

	}
	
	/**
	 * Returns a date that has been snapped to the nearest time grid date.
	 * @param date the date to snap.
	 * @return the snapped date.
	 */
	public Date dateSnappedToGridDate(Date date) {
		
		return dateSnappedToGridDate(date, true);
		
	}

	/**
	 * Returns a date that has been snapped to the nearest time grid date.
	 * @param date the date to snap.
	 * @param forward currently unused.
	 * @return the snapped date.
	 */
	public Date dateSnappedToGridDate(Date date, boolean forward) {
		
		// Dates outside [mStart, mEnd] throw; both endpoints themselves are accepted.
		if (date.before(mStart) || mEnd.before(date)) {
			
			throw new DateOutOfRangeException(
				"Cannot snap date="
					+ date
					+ ", to range="
					+ new DateRange(mStart, mEnd));
			
		}
		
		return DateUtil.snapToIntervalMultiple(date, mIntervalMillis, mStart);
		
	}
	
	/**
	 * @param durationMillis a duration to snap.
	 * @return a new duration that has been snapped to this time grid's interval, rounding down
	 * to the nearest interval.
	 */
	public long durationSnappedToInterval(long durationMillis) {
		
		return durationSnappedToInterval(durationMillis, true);
		
	}
	
	/**
	 * @param durationMillis a duration in millis to snap.
	 * @param roundDown if true, will snap the duration down to the nearest interval, else will
	 * snap up to the next interval (e.g. for a 30min interval a duration of 50min will snap to
	 * 30mins for {@code roundDown=true} and 1hr for {@code roundDown=false}).
	 * @return a new duration that has been snapped to this time grid's interval.
	 */
	public long durationSnappedToInterval(long durationMillis, boolean roundDown) {
		
		double count = (double) durationMillis / mIntervalMillis;
		// The count is cast to int before multiplying, so a duration of more than about two
		// billion intervals overflows.
		int countSnapped = (int) (roundDown ? Math.floor(count) : Math.ceil(count));
		return countSnapped * mIntervalMillis;
		
	}
	
	/**
	 * Returns the dates that best represent the positions for displaying the labels for
	 * this time grid. For example, if the time grid is anchored at 10:00am, with
	 * duration of 12hrs and intervalMillis of 30 minutes, this method will return:
	 *
	 * <ul>
	 *     <li> 10:00am </li>
	 *     <li> 10:30am </li>
	 *     <li> 11:00am </li>
	 *     <li> 11:30am </li>
	 *     <li> 12:00pm </li>
	 *     <li> ... </li>
	 *     <li> 9:30pm </li>
	 *     <li> 10:00pm </li>
	 * </ul>
	 * @return the label dates.
	 */
	public List<Date> datesForTimeLabels() {
		
		List<Date> dates = Lists.newArrayList();
		
		// Fill in the dates to generate labels at each interval in a fixed-length grid.
		for (int i = 0, len = (int) Math.ceil((double) mDurationMillis / mIntervalMillis); i <= len; i++) {
			
			dates.add(DateUtil.dateByAddingInterval(mStart, i * mIntervalMillis));
			
		}
		
		return dates;
		
	}
	
	public List<Date> datesForDateLabels() {
		
		List<Date> dates = Lists.newArrayList();
		// Note: always produces at least one date.
		int days = DateUtil.numberOfDaysBetween(mStart, mEnd);
		
		for (int i = 0; i <= days; i++) {
			
			// The first iteration's start of day falls before a start that is not at midnight, so
			// it is replaced by mStart itself.
			Date date = DateUtil.startOfDay(DateUtil.dateByAddingDays(mStart, i));
			
			if (date.getTime() < mStart.getTime()) {
				
				// A day start earlier than the time grid start is clamped to the grid start.
				date = mStart;
				
			}
			
			dates.add(date);
			
		}
		
		return dates;
		
	}
	
	/**
	 * Helper function to return a DateRange with the start Date and Duration snapped to the specified
	 * intervals. It first snaps the start date and then snaps the duration by rounding up
	 * to the nearest interval.
	 * @param dateRange the range to snap.
	 * @return A new DateRange snapped to the grid.
	 */
	public DateRange snapDateRangeToGrid(DateRange dateRange) {
		
		final DateRange snappedGrid =
			DateRange.createWithOffsetFrom(
				dateSnappedToGridDate(dateRange.getStartDate()),
				durationSnappedToInterval(dateRange.getDurationMillis(), false));
		
		return snappedGrid;
		
	}
	
	/**
	 * @return an 'empty' time grid.
	 */
	public static TimeGrid empty() {
		
		// A zero duration gives a grid with start and end equal and a single time label.
		return new TimeGrid(DateUtil.distantPast(), 0);
		
	}

	// endregion

	// region Private Methods................................................................................

	/**
	 * Snaps the given {@code duration} to a multiple of {@code interval}, rounding up to achieve this.
	 * @param duration the duration in milliseconds.
	 * @param interval the interval in milliseconds.
	 * @return a new duration snapped to the nearest interval multiple by 'ceiling' the duration.
	 */
	private static long fitToIntervalMultiple(long duration, long interval) {
		
		// For example, a duration of 50 minutes on a 30 minute interval gives 2 × 30 = 60 minutes,
		// and an exact multiple stays unchanged.
		return (long) Math.ceil((double) duration / interval) * interval;
		
	}

	// endregion

}
