/*
 * Abstract RecyclerView holder that pairs a FlattenedAiringsItemView with the airing bound to it,
 * so an adapter can bind, unbind and later read back that airing through the holder.
 */
package com.raltania.tablo.leanback.ui.flattenedairingslist.item;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.viewmodel.common.airings.FlattenedAiringViewData;

public abstract class FlattenedAiringsItemViewHolder<FlattenedAiring extends FlattenedAiringViewData>
        extends RecyclerView.ViewHolder
{
    /**
     * 
     * Constructors
     * 
     */

    public FlattenedAiringsItemViewHolder(View itemView) 
    {
        super(itemView);
    }

    /**
     * 
     * Abstract Methods
     * 
     */

    public abstract FlattenedAiringsItemView<FlattenedAiring> getView();

    public abstract void bindViewData(FlattenedAiring flattenedAiring);
    public abstract void unbindViewData();

    /**
     * Returns the airing currently bound, which lets an adapter map an item view back to its data.
     */
    public abstract FlattenedAiring getViewData();
}
