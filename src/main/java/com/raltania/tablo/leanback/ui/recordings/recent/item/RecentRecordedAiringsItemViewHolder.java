/*
 * Keeps the last bound data and forwards binding and unbinding to the item view, which has to be a
 * RecentRecordedAiringItemView because getView casts itemView to that type.
 */
package com.raltania.tablo.leanback.ui.recordings.recent.item;

import android.view.View;

import androidx.annotation.NonNull;

import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemView;
import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemViewHolder;
import com.raltania.tablo.viewmodel.recordings.recent.RecordedFlattenedAiringViewData;

public final class RecentRecordedAiringsItemViewHolder
    extends FlattenedAiringsItemViewHolder<RecordedFlattenedAiringViewData>
{
    /**
     * Null before the first bind and after unbind; getViewData returns it as it is.
     */
    private RecordedFlattenedAiringViewData mViewData;

    public RecentRecordedAiringsItemViewHolder(View itemView)
    {
        super( itemView );
    }

    @Override
    public FlattenedAiringsItemView<RecordedFlattenedAiringViewData> getView()
    {
        return (RecentRecordedAiringItemView)itemView;
    }

    @Override
    public void bindViewData(final @NonNull RecordedFlattenedAiringViewData viewData)
    {
        mViewData = viewData;
        getView().bindViewData( mViewData );
    }

    @Override
    public void unbindViewData()
    {
        // Unbinds the view before dropping the data, so the view is reset while the holder still
        // has the data.
        getView().unbindViewData();
        mViewData = null;
    }

    @Override
    public RecordedFlattenedAiringViewData getViewData()
    {
        return mViewData;
    }
}
