/*
 * Turns a DateRange into two query entries: "start", the range start formatted by RestDateTime's
 * format without seconds, and "duration", the length in seconds. Equality uses DateRange.equals.
 */
package com.raltania.tablo.model.objects.paths.queryoptions;

import com.raltania.tablo.model.client.dates.RestDateTime;
import com.raltania.tablo.model.dates.DateRange;

import java.util.HashMap;
import java.util.Map;

/** Query option to filter by airing or guide time range(between the start date and duration) */
public class DateRangeQueryOption
        implements QueryOption
{
    public DateRangeQueryOption(DateRange dateRange)
    {
        mRange = dateRange;
    }

    @Override
    public Map<String, Object> query()
    {
        Map<String, Object> map = new HashMap<>();
        String start = RestDateTime.getFormatWithoutSeconds().format(mRange.getStartDate());
        // Only start and duration are sent; no end time is put in the map, so the range's length
        // travels as this integer.
        int duration = mRange.getDurationSeconds();
        map.put("start", start);
        map.put("duration", duration);
        return map;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DateRangeQueryOption)) {
            return false;
        }

        DateRangeQueryOption other = (DateRangeQueryOption) obj;
        return other.mRange.equals(mRange);
    }

    private final DateRange mRange;
}
