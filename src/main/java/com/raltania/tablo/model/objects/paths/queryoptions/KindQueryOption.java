package com.raltania.tablo.model.objects.paths.queryoptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects for querying by object Kind.
 */
@SuppressWarnings("PublicInnerClass")
public class KindQueryOption implements QueryOption
{
    /** Kinds supported for query filter. */
    public enum Kind
    {
        /**
         * The API value for each kind comes from its param, not its enum name.
         */
        SERIES("series"),
        MOVIES("movies"),
        SPORTS("sports"),
        /**
         * This kind's API value is "program", which does not match its enum name.
         */
        MANUAL_PROGRAMS("program");

        /** Name of param to be used in API call. */
        private final String param;

        Kind(String parameter)
        {
            param = parameter;
        }

        /** Get the kind as defined to be used with API calls */
        public String getParam()
        {
            return param;
        }
    }

    public KindQueryOption(Kind kind)
    {
        mKind = kind;
    }

    @Override
    public Map<String, Object> query()
    {
        Map<String, Object> map = new HashMap<>();
        // The value sent is the param string, for example "movies" for MOVIES.
        map.put("kind", mKind.getParam());
        return map;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        // The class check rejects subclasses as well as nulls.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        KindQueryOption that = (KindQueryOption) o;

        return mKind == that.mKind;
    }

    @Override
    public int hashCode()
    {
        // Matches equals, which compares only the kind.
        return mKind.hashCode();
    }

    private final Kind mKind;
}
