/*
 * Holds an upper star-rating bound, limited in the constructor to 0 through 10 inclusive, and
 * emits it as an integer "maxrating" entry. Equality compares the bounds.
 */
package com.raltania.tablo.model.objects.paths.queryoptions;

import java.util.HashMap;
import java.util.Map;

/** Query to filter by maximum star rating between 0-10, inclusive */
public class MaxStarRatingMovieQueryOption
        implements QueryOption
{
    public MaxStarRatingMovieQueryOption(int maxRating)
    {
        // Both ends are accepted: 0 and 10 pass, while -1 or 11 throw before the field is set.
        if (maxRating < 0 || maxRating > 10) {
            throw new IllegalArgumentException("Star Rating is invalid: " + maxRating);
        }
        mMaxRating = maxRating;
    }

    @Override
    public Map<String, Object> query()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("maxrating", mMaxRating);
        return map;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof MaxStarRatingMovieQueryOption)) {
            return false;
        }

        MaxStarRatingMovieQueryOption other = (MaxStarRatingMovieQueryOption) obj;
        return other.mMaxRating == mMaxRating;
    }

    private final int mMaxRating;

}
