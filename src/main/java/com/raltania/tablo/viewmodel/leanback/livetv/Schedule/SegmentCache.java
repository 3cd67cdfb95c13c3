/*
 * Holds recently built grid segments in a size-bounded PurgingCache keyed by each segment's own
 * GridIndex. Every put and get goes through the single mLock, so callers on different threads
 * never touch the cache at the same time.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule;

import com.raltania.tablo.viewmodel.cache.PurgingCache;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid.GridIndex;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid.GridSegment;

public class SegmentCache {

    private final PurgingCache<GridIndex,GridSegment> mCache;
    private final Object mLock;

    public SegmentCache(int maxSize) {
        mCache = PurgingCache.create(maxSize);
        mLock = new Object();
    }

    public void put(GridSegment gridSegment) {
        synchronized (mLock) {
            mCache.put(gridSegment.getIndex(), gridSegment);
        }
    }

    public GridSegment get(final GridIndex index) {
        synchronized (mLock) {
            return mCache.get(index);
        }
    }

}
