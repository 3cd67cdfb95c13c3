/*
 * Holds whether unrated movies are allowed and sends that flag as an "unrated" entry. Equality
 * compares the flags.
 */
package com.raltania.tablo.model.objects.paths.queryoptions;

import java.util.HashMap;
import java.util.Map;

/** Query to filter for movies that are not star rated */
public class UnratedStarRatingMovieQueryFilter
        implements QueryOption
{
    public UnratedStarRatingMovieQueryFilter(boolean allowUnrated)
    {
        mAllowUnrated = allowUnrated;
    }

    @Override
    public Map<String, Object> query()
    {
        Map<String, Object> map = new HashMap<>();
        // The flag goes into the map as a boxed Boolean, true or false, not as 1 or 0.
        map.put("unrated", mAllowUnrated);
        return map;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof UnratedStarRatingMovieQueryFilter)) {
            return false;
        }

        UnratedStarRatingMovieQueryFilter other = (UnratedStarRatingMovieQueryFilter) obj;
        return other.mAllowUnrated == mAllowUnrated;
    }

    private final boolean mAllowUnrated;

}
