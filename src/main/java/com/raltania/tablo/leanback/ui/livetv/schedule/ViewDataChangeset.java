/*
 * Compares two snapshots of schedule ViewData channel by channel, building one Changeset per
 * channel in the next snapshot from that channel's Timeline before and after. The result is
 * exposed as a read-only Collection of those changesets, whose order follows
 * nextViewData.getChannels(), so get(i) lines up with the i-th channel. Each method that would
 * add, remove or clear throws UnsupportedOperationException, while queries go to the internal
 * list. hasChanges reports whether any per-channel changeset is non-empty.
 */
package com.raltania.tablo.leanback.ui.livetv.schedule;

import androidx.annotation.NonNull;

import com.google.common.collect.Lists;
import com.raltania.changesets.Changeset;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Timeline;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ViewData;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ViewDataChangeset implements Collection<Changeset> {
    private final ViewData mPreviousViewData;

    private final ViewData mNextViewData;

    private final List<Changeset> mChangesets;

    public ViewDataChangeset(ViewData previousViewData,
                             ViewData nextViewData) {
        mPreviousViewData = previousViewData;
        mNextViewData = nextViewData;

        mChangesets = Lists.newArrayList();

        // Only channels present in the next snapshot are visited; a channel found only in the
        // previous snapshot gets no changeset.
        for (ChannelData channel : nextViewData.getChannels()) {
            // Both lookups use the same channel key, and each map value is cast to Timeline.
            mChangesets.add(Changeset.between(
                    (Timeline) previousViewData.getTimelines().get(channel),
                    (Timeline) nextViewData.getTimelines().get(channel)));
        }
    }

    public ViewData getNextViewData() {
        return mNextViewData;
    }

    public ViewData getPreviousViewData() {
        return mPreviousViewData;
    }

    public Changeset get(int index) {
        return mChangesets.get(index);
    }

    public boolean hasChanges() {
        // A snapshot with no channels counts as unchanged.
        if (mChangesets.isEmpty()) {
            return false;
        }

        for (Changeset changeset : mChangesets) {
            // Returns at the first non-empty changeset; true means at least one channel's timeline
            // differs.
            if (!changeset.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return "ViewDataChangeset(" + ListUtil.toString(mChangesets) + ")";
    }

    // region Collection Implementation

    @Override
    public boolean add(Changeset spans) {
        throw new UnsupportedOperationException("Cannot add(), ViewDataChangeset is immutable.");
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends Changeset> spans) {
        throw new UnsupportedOperationException("Cannot addAll(), ViewDataChangeset is immutable.");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Cannot clear(), ViewDataChangeset is immutable.");
    }

    @Override
    public boolean contains(@NonNull Object o) {
        return mChangesets.contains(o);
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> objects) {
        return mChangesets.containsAll(objects);
    }

    @Override
    public boolean isEmpty() {
        return mChangesets.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<Changeset> iterator() {
        return mChangesets.iterator();
    }

    @Override
    public boolean remove(@NonNull Object o) {
        throw new UnsupportedOperationException("Cannot remove(), ViewDataChangeset is immutable.");
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        throw new UnsupportedOperationException("Cannot removeAll(), ViewDataChangeset is immutable.");
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        throw new UnsupportedOperationException("Cannot retainAll(), ViewDataChangeset is immutable.");
    }

    @Override
    public int size() {
        return mChangesets.size();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return mChangesets.toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] ts) {
        return mChangesets.toArray(ts);
    }

    // endregion Collection Implementation
}
