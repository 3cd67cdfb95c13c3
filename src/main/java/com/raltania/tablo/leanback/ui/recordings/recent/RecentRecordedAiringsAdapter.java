/*
 * Supplies the flattened airings list with rows for recently recorded airings: each new view
 * holder wraps a fresh RecentRecordedAiringItemView built from the parent's context.
 */
package com.raltania.tablo.leanback.ui.recordings.recent;

import android.view.ViewGroup;

import com.raltania.tablo.leanback.ui.flattenedairingslist.FlattenedAiringsListAdapter;
import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemViewHolder;
import com.raltania.tablo.leanback.ui.recordings.recent.item.RecentRecordedAiringItemView;
import com.raltania.tablo.leanback.ui.recordings.recent.item.RecentRecordedAiringsItemViewHolder;
import com.raltania.tablo.viewmodel.recordings.recent.RecordedFlattenedAiringViewData;

public final class RecentRecordedAiringsAdapter extends FlattenedAiringsListAdapter<RecordedFlattenedAiringViewData> {
    @Override
    protected FlattenedAiringsItemViewHolder<RecordedFlattenedAiringViewData> createItemViewHolder(
            ViewGroup parent, int viewType) {
        // viewType is ignored, so every row gets the same holder and view class.
        return new RecentRecordedAiringsItemViewHolder(
                new RecentRecordedAiringItemView(parent.getContext()));
    }
}
