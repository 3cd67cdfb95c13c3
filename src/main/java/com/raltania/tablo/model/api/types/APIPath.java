/*
 * Base for API paths: subclasses supply the raw path, and the class derives a GET request and a
 * NormalizedPath from it. Equality, hashing and toString all go through that NormalizedPath.
 */
package com.raltania.tablo.model.api.types;

public abstract class APIPath {

    private NormalizedPath mNormalizedPath;

    public abstract String getPath();

    public APIRequest toResource() {
        return APIRequest.GET(getPath());
    }

    public NormalizedPath getNormalized() {
        // Built once on first use and cached; QueryableAPIPath overrides this method and builds a
        // fresh one on each call.
        if (mNormalizedPath == null) {
            mNormalizedPath = new NormalizedPath(getPath());
        }

        return mNormalizedPath;
    }

    @Override
    public int hashCode() {
        return getNormalized().hashCode();
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof APIPath)) {
            return super.equals(object);
        }

        final APIPath otherQueryablePath = (APIPath) object;

        return getNormalized().equals(otherQueryablePath.getNormalized());
    }

    @Override
    public String toString() {
        return getNormalized().toString();
    }
}
