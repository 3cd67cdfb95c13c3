/*
 * Provides two shared instances, SCHEDULED and CONFLICTED, built through a private constructor,
 * and maps each to a "state" query entry. Equality compares the wrapped Option; any other type
 * falls back to Object identity.
 */
package com.raltania.tablo.model.objects.paths.queryoptions;

import java.util.HashMap;
import java.util.Map;

/** Query option to filter by scheduled state. */
public class ScheduleQueryOption
        implements QueryOption
{
    public static final ScheduleQueryOption SCHEDULED = new ScheduleQueryOption(Option.SCHEDULED);
    public static final ScheduleQueryOption CONFLICTED =
            new ScheduleQueryOption(Option.CONFLICTED);

    private ScheduleQueryOption(Option opt)
    {
        mOption = opt;
    }

    @Override
    public Map<String, Object> query()
    {
        Map<String, Object> map = new HashMap<>();
        // Each Option has its own case, so SCHEDULED gives state=scheduled and CONFLICTED gives
        // state=conflicted; the default branch leaves the map empty.
        switch (mOption) {
            case SCHEDULED:
                map.put("state", "scheduled");
                break;
            case CONFLICTED:
                map.put("state", "conflicted");
                break;
            default:
                break;
        }
        return map;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ScheduleQueryOption)) {
            return super.equals(obj);
        }

        ScheduleQueryOption other = (ScheduleQueryOption) obj;
        return other.mOption.equals(mOption);
    }

    private enum Option
    {
        SCHEDULED,
        CONFLICTED;
    }

    private final Option mOption;
}
