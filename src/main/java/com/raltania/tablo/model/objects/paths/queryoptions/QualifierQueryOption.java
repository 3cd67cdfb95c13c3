/*
 * Offers four shared instances, one for each private Option value, and turns each into a
 * "qualifier" entry whose value is the enum constant's name in lower case. The constructor is
 * private, so these four constants are the only instances, and equality compares the wrapped
 * Option.
 */
package com.raltania.tablo.model.objects.paths.queryoptions;

import java.util.HashMap;
import java.util.Map;

/** Query option to filter by a qualifier: live, new, premiering, primetime. */
public class QualifierQueryOption
        implements QueryOption
{
    public static final QualifierQueryOption LIVE = new QualifierQueryOption(Option.LIVE);
    public static final QualifierQueryOption NEW  = new QualifierQueryOption(Option.NEW);
    public static final QualifierQueryOption PREMIERING = new QualifierQueryOption(Option
                                                                                          .PREMIERING);
    public static final QualifierQueryOption PRIMETIME = new QualifierQueryOption(Option.PRIMETIME);

    private QualifierQueryOption(Option opt)
    {
        mOption = opt;
    }

    @Override
    public Map<String, Object> query()
    {
        Map<String, Object> map = new HashMap<>();
        // The value comes from the constant name, so LIVE gives "live" and PRIMETIME gives
        // "primetime"; renaming a constant changes what is sent.
        map.put("qualifier", mOption.name().toLowerCase());
        return map;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof QualifierQueryOption)) {
            return super.equals(obj);
        }

        QualifierQueryOption other = (QualifierQueryOption) obj;
        return other.mOption.equals(mOption);
    }

    //only used internally
    private enum Option
    {
        LIVE,
        NEW,
        PREMIERING,
        PRIMETIME;
    }

    private final Option mOption;
}
