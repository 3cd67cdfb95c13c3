/*
 * Checks how TimeRange turns a start and end clock time into a duration in milliseconds. An end
 * after the start gives the plain difference, and an end before the start wraps past midnight.
 * Equal times count as a whole day, not zero.
 */
package com.raltania.tablo.leanback.guide.manualprogram;

import static org.junit.Assert.assertEquals;

import com.raltania.tablo.leanback.ui.common.dialog.TimeRangePickerDialog.Time;
import com.raltania.tablo.leanback.ui.common.dialog.TimeRangePickerDialog.TimeRange;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

/** L23: the editor's time dialog gives the recording's length from its start and end times. */
public class ManualProgramTimeRangeTest {

    @Test
    public void endAfterStartIsTheDifference() {
        // 20:00 to 21:30 is 90 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(90), new TimeRange(new Time(20, 0), new Time(21, 30)).getDurationMs());
    }

    @Test
    public void endBeforeStartRunsPastMidnight() {
        // 22:00 to 02:00 is 2 hours to midnight plus 2 hours after it, 4 hours.
        assertEquals(TimeUnit.HOURS.toMillis(4), new TimeRange(new Time(22, 0), new Time(2, 0)).getDurationMs());
    }

    @Test
    public void equalStartAndEndIsAWholeDay() {
        // Equal start and end give 24 hours rather than 0.
        assertEquals(TimeUnit.DAYS.toMillis(1), new TimeRange(new Time(9, 15), new Time(9, 15)).getDurationMs());
    }
}
