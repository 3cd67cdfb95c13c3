package com.raltania.tablo.model.storage;

import com.raltania.tablo.model.api.types.NormalizedPath;

/**
 * Bundles basic write operation types with a {@see NormalizedPath} and a String value.
 *
 * @see StorageSession#write(List)
 */
public final class StorageWrite {

    /** Action type that a {@see StorageWrite} represents. */
    public enum Action {
        /** Insert or replace. */
        PUT,
        /** Delete an existing record. */
        DELETE
    }

    private final Action mAction;
    private final NormalizedPath mPath;
    private final String mValue;

    public Action getAction() { return mAction; }

    public NormalizedPath getPath() { return mPath; }

    public String getValue() { return mValue; }

    @Override
    public String toString() {
        // The value is printed only for PUT, since a DELETE always holds null.
        return "StorageWrite("
            + mAction
            + ", "
            + mPath
            + (mAction == Action.PUT ? ", " + mValue : "")
            + ")";
    }

    public static final StorageWrite put(NormalizedPath path, String value) {
        return new StorageWrite(Action.PUT, path, value);
    }

    public static final StorageWrite delete(NormalizedPath path) {
        return new StorageWrite(Action.DELETE, path, null);
    }

    // PRIVATE

    private StorageWrite(Action action, NormalizedPath path, String value) {
        // A PUT must carry a non-null value, so getValue() is non-null for every PUT. DELETE is
        // built with null, and the path is not checked for either action.
        if (action == Action.PUT && value == null) throw new IllegalArgumentException("Must provide a value when putting");
        mAction = action;
        mPath = path;
        mValue = value;
    }

}
