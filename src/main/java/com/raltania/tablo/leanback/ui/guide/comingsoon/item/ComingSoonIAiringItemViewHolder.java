/*
 * Wraps a ComingSoonAiringItemView as the list's view holder, forwarding bind and unbind to the
 * view and keeping the bound data so getViewData can return it. Binding stores the data before the
 * view binds; unbinding clears the view before dropping the data.
 */
package com.raltania.tablo.leanback.ui.guide.comingsoon.item;

import android.view.View;

import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemView;
import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemViewHolder;
import com.raltania.tablo.viewmodel.leanback.guide.comingsoon.GuideFlattenedAiringViewData;

/**
 * Class:
 *    ComingSoonIAiringItemViewHolder
 *
 * Description:
 * View Holder responsible for exposing the ComingSoonAiringItemView rendering object via a RecyclerView.ViewHolder
 * type.
 **/

public final class ComingSoonIAiringItemViewHolder extends FlattenedAiringsItemViewHolder<GuideFlattenedAiringViewData> {

    /**************************************************************************************
     *                                Variables (Private)                                 *
     **************************************************************************************/

    private GuideFlattenedAiringViewData mViewData;

    /**************************************************************************************
     *                                     Lifecycle                                      *
     **************************************************************************************/

    public ComingSoonIAiringItemViewHolder(final View itemView) {
        super(itemView);
    }

    /**************************************************************************************
     *                                 Binding / Unbinding                                *
     **************************************************************************************/

    @Override
    public FlattenedAiringsItemView<GuideFlattenedAiringViewData> getView() {
        // Casts itemView, so the holder must be built around a ComingSoonAiringItemView or this
        // throws ClassCastException.
        return (ComingSoonAiringItemView) itemView;
    }

    @Override
    public void bindViewData(final GuideFlattenedAiringViewData viewData) {
        // Kept so getViewData can return it without querying the view.
        mViewData = viewData;
        getView().bindViewData(viewData);
    }

    @Override
    public void unbindViewData() {
        getView().unbindViewData();
        // Nulled after the view unbinds; getViewData returns null until the next bind.
        mViewData = null;
    }

    @Override
    public GuideFlattenedAiringViewData getViewData() {
        return mViewData;
    }
}
