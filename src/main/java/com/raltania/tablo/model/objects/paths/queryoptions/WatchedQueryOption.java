/*
 * Maps a watched flag to a "watched" query entry. Two shared constants cover both states, the
 * public constructor can still build more, and equality compares the flags.
 */
package com.raltania.tablo.model.objects.paths.queryoptions;

import java.util.HashMap;
import java.util.Map;

/** Query option to filter by watched/unwatched state. */
public class WatchedQueryOption
        implements QueryOption
{
    /**
     * QueryOptionUtil.watchedQueryOption returns these two constants; query() sends 1 for WATCHED
     * and 0 for UNWATCHED.
     */
    public static final WatchedQueryOption UNWATCHED = new WatchedQueryOption(false);
    public static final WatchedQueryOption WATCHED   = new WatchedQueryOption(true);

    public WatchedQueryOption(boolean watched)
    {
        mWatched = watched;
    }

    @Override
    public Map<String, Object> query()
    {
        Map<String, Object> map = new HashMap<>();
        // convert boolean to int specifically.
        map.put("watched", mWatched ? 1 : 0);
        return map;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof WatchedQueryOption)) {
            return super.equals(obj);
        }

        WatchedQueryOption other = (WatchedQueryOption) obj;
        return other.mWatched == mWatched;
    }

    private final boolean mWatched;
}
