/*
 * Collects object paths into one POST to "/batch" whose body is the list of path strings.
 * ofObjects maps ObjectPaths to strings and hands them to ofPaths, which wraps them.
 */
package com.raltania.tablo.model.api.types;

import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.http.HttpRequestMethod;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link APIRequest} that posts a list of constituent paths to the batch endpoint.
 * <p>
 * Equality and notification refreshes are decided by the constituent paths.
 */
public final class APIBatchRequest extends APIRequest {

    private static final String BATCH_PATH = "/batch";

    private static final HttpRequestMethod BATCH_METHOD = HttpRequestMethod.POST;

    public static APIBatchRequest ofObjects(final List<ObjectPath> objectPaths) {
        final List<String> paths = new ArrayList<>();

        // Order is kept, so two batches built from the same paths in different orders are not
        // equal.
        for (final ObjectPath objectPath : objectPaths) {
            paths.add(objectPath.getPath());
        }

        return ofPaths(paths);
    }

    public static APIBatchRequest ofPaths(final List<String> paths) {
        return new APIBatchRequest(paths);
    }

    private final List<String> mConstituentPaths;

    private APIBatchRequest(final List<String> paths) {
        // The four-argument constructor fixes priority at NORMAL and does not go through Builder,
        // so no write-priority adjustment applies; the path list also serves as the request body.
        super(BATCH_METHOD, BATCH_PATH, null, paths);

        mConstituentPaths = paths;
    }

    @Override
    public boolean shouldDeduplicate() {
        // The base class deduplicates only GETs, but batches deduplicate even though they are
        // POSTs.
        return true;
    }

    @Override
    public boolean requiresRefreshForNotificationPath(final String notificationPath) {
        return mConstituentPaths.contains(notificationPath);
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        // Only an exact APIBatchRequest matches, so a plain APIRequest posting the same list to
        // "/batch" is never equal.
        if (object == null || !object.getClass().equals(APIBatchRequest.class)) {
            return false;
        }

        final APIBatchRequest otherBatchRequest = (APIBatchRequest) object;

        return mConstituentPaths.equals(otherBatchRequest.mConstituentPaths);
    }

    @Override
    public int hashCode() {
        // Only the path list feeds the hash, which keeps equal batches hashing alike.
        return HashUtil.combine(1439079531, mConstituentPaths.hashCode());
    }

    @Override
    public String toString() {
        return String.format("%s(%s, %s)", BATCH_METHOD, BATCH_PATH, mConstituentPaths);
    }

}
