/*
 * Emits a genre string as a single "genre" query entry, and treats two options as equal when their
 * genre strings are equal.
 */
package com.raltania.tablo.model.objects.paths.queryoptions;

import java.util.HashMap;
import java.util.Map;

/** Query option to filter by genre. */
public class GenreQueryOption
        implements QueryOption
{
    public GenreQueryOption(String genre)
    {
        mGenre = genre;
    }

    @Override
    public Map<String, Object> query()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("genre", mGenre);
        return map;
    }

    @Override
    public boolean equals(Object obj)
    {
        // For any other type this falls back to Object identity, which is false because the two
        // objects differ in class.
        if (!(obj instanceof GenreQueryOption)) {
            return super.equals(obj);
        }

        GenreQueryOption other = (GenreQueryOption) obj;
        return other.mGenre.equals(mGenre);
    }

    private final  String mGenre;
}
