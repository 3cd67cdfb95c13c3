package com.raltania.tablo.model.objects.paths.queryoptions;

import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** Utility methods to help construct query options. */
public final class QueryOptionUtil
{
    /** Get watched/unwatched query option for watch state */
    public static WatchedQueryOption watchedQueryOption(boolean watched)
    {
        // Returns one of the two shared instances instead of building a new one.
        return watched ? WatchedQueryOption.WATCHED : WatchedQueryOption.UNWATCHED;
    }

    /** Takes an array of ObjectPath and creates query options for each */
    public static List<QueryOption> queryOptionsForPaths(boolean watched,
                                                         ObjectPath[] paths)
    {
        // This list is created fresh on each call and is mutable, so appending to it is allowed.
        List<QueryOption> options = queryOptionsForPaths(paths);
        options.add(watchedQueryOption(watched));
        return options;
    }

    /** Takes an array of ObjectPath and creates query options for each */
    public static List<QueryOption> queryOptionsForPaths(ObjectPath[] paths)
    {
        List<QueryOption> options = new ArrayList<>();
        // A null paths array throws a NullPointerException.
        for (ObjectPath p : paths) {
            options.add(queryOptionForPath(p));
        }
        return options;
    }

    /**
     * Constructs a QueryOption for a given ObjectPath.
     *
     * @throws NoSuchElementException If no query option can be constructed for the given object
     *                                path.
     */
    public static QueryOption queryOptionForPath(ObjectPath path)
    {
        // Only RECORDED_CHANNEL is supported; this is what limits the accepted paths for every
        // factory method that takes extra paths.
        switch (path.getKind()) {

            case RECORDED_CHANNEL:
                return new ChannelQueryOption(path);

            default:
                // An unsupported kind ends the whole list build; it is not skipped.
                throw new NoSuchElementException(
                        "No query option can be constructed for object path: " + path);
        }
    }
}
