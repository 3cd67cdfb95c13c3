package com.raltania.tablo.model.exceptions.api;

import com.raltania.tablo.model.api.types.NormalizedPath;

import java.util.List;

/**
 * The objects at these paths were deleted on the server.
 */
public final class DeletedException extends APIException {

    private final List<NormalizedPath> mPaths;

    /**
     * The message lists every path. The list is stored as passed, so later changes to it show
     * through getDeletedPaths.
     */
    public DeletedException(List<NormalizedPath> paths) {
        super("Deleted: " + paths);
        mPaths = paths;
    }

    public List<NormalizedPath> getDeletedPaths() {
        return mPaths;
    }
}
