/*
 * Holds a lower star-rating bound, limited in the constructor to 0 through 10 inclusive, and emits
 * it as an integer "minrating" entry. Equality compares the bounds.
 */
package com.raltania.tablo.model.objects.paths.queryoptions;

import java.util.HashMap;
import java.util.Map;

/** Query to filter by minimum star rating between 0-10, inclusive */
public class MinStarRatingMovieQueryOption
        implements QueryOption
{
    public MinStarRatingMovieQueryOption(int minRating)
    {
        // Both ends are accepted: 0 and 10 pass, while -1 or 11 throw before the field is set.
        if (minRating < 0 || minRating > 10) {
            throw new IllegalArgumentException("Star Rating is invalid: " + minRating);
        }
        mMinRating = minRating;
    }

    @Override
    public Map<String, Object> query()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("minrating", mMinRating);
        return map;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof MinStarRatingMovieQueryOption)) {
            return false;
        }

        MinStarRatingMovieQueryOption other = (MinStarRatingMovieQueryOption) obj;
        return other.mMinRating == mMinRating;
    }

    private final int mMinRating;

}
