package com.raltania.tablo.model.storage;

import com.google.common.collect.Sets;
import com.raltania.tablo.model.api.types.NormalizedPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fast in-memory cache for determining whether a normalized
 * path exists in the database.
 * <p>
 *     An in-memory write-through lookup <em>truth</em> index of database content.
 *     The primary interface method is {@see contains(NormalizedPath)}.
 * </p>
 * <p>
 *     The contract of this object is simple: At any point, the absence/presence of a {@see NormalizedPath}
 *     in this lookup table should reflect the absence/presence of the same record in the underlying
 *     database.
 * </p>
 */
public final class TruthIndex {

    /**
     * Paths are bucketed by path component, so lookups scan only the list for one component rather
     * than every path.
     */
    private Map<String, List<NormalizedPath>> mTruthIndex = new HashMap<>();

    /**
     * Adds the given record to the index.
     *
     * @param path Path to add
     */
    public void add(NormalizedPath path) {
        // add skips a path that is already present, so each path is stored at most once.
        synchronized (LOCK) {
            final String component = path.getPathComponent();
            List<NormalizedPath> paths = mTruthIndex.get(component);
            if (paths == null) paths = new ArrayList<>();
            if (!paths.contains(path)) paths.add(path);

            // The put only matters for a newly created list; an existing list was already changed
            // in place.
            mTruthIndex.put(component, paths);
        }
    }

    /**
     * Removes the given record from the index.
     * <p>
     *     If the path does not exist in the index, nothing is done.
     * </p>
     *
     * @param path Path to remove
     */
    public void remove(NormalizedPath path) {
        synchronized (LOCK) {
            final String component = path.getPathComponent();
            final List<NormalizedPath> paths = mTruthIndex.get(component);
            if (paths ==  null) return;
            final int index = paths.indexOf(path);
            if (index == -1) return;
            paths.remove(index);

            // Empty buckets are dropped so the map never keeps a component with no paths.
            if (paths.isEmpty()) mTruthIndex.remove(component);
            else mTruthIndex.put(component, paths);
        }
    }

    /**
     * Removes all paths from the index whose path component starts with the given key.
     * <p>
     *     If {@code component="recordings"} then all paths, regardless of level, of the form
     *     {@code "/recordings\/*"} are removed from the index.
     * </p>
     *
     * @param component Normalized path key
     */
    public void remove(String component) {
        // Removing the exact key first is covered by the prefix loop too, because a key starts
        // with itself.
        synchronized (LOCK) {
            mTruthIndex.remove(component);
            // The loop walks a copy of the key set so entries can be removed from the map during
            // iteration without ConcurrentModificationException.
            for (String key : Sets.newHashSet(mTruthIndex.keySet())) {
                // This is a plain string prefix match, so "recording" would also remove
                // "recordings" and "recording_x".
                if (!key.startsWith(component)) continue;
                mTruthIndex.remove(key);
            }
        }
    }

    /**
     * Removes all paths from the index.
     */
    public void removeAll() {
        synchronized (LOCK) {
            mTruthIndex.clear();
        }
    }

    /**
     * Does the index contain a record for the given path?
     *
     * @param path Path
     * @return True if the path exists, false otherwise
     */
    public boolean contains(NormalizedPath path) {
        synchronized (LOCK) {
            final List<NormalizedPath> paths = mTruthIndex.get(path.getPathComponent());
            if (paths == null) return false;
            return paths.contains(path);
        }
    }

    // PRIVATE

    private static final boolean DEBUG = false;

    /**
     * A per-instance lock guards every access to the map, so all operations on one index are
     * serialized.
     */
    private final Object LOCK = new Object();

}
