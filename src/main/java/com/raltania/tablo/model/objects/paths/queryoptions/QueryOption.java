package com.raltania.tablo.model.objects.paths.queryoptions;

import java.util.Map;

/** Base interface for filter/query params for paths */
public interface QueryOption
{
    /** Convert to HTTP query containing one (k,v) entry */
    Map<String, Object> query();
}
