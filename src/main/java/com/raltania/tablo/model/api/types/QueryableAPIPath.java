/*
 * Path with query parameters. Its GET carries those parameters, and its NormalizedPath is rebuilt
 * from the current path and parameters on every call rather than cached.
 */
package com.raltania.tablo.model.api.types;

import java.util.Map;

public abstract class QueryableAPIPath extends APIPath {

    public abstract Map<String, Object> getQueryParameters();

    @Override
    public APIRequest toResource() {
        return APIRequest.GET(getPath(), getQueryParameters());
    }

    @Override
    public NormalizedPath getNormalized() {
        return new NormalizedPath(getPath(), getQueryParameters());
    }

}
