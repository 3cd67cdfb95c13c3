/*
 * Supplies the coming-soon item rows to the shared flattened-airings list adapter, which handles
 * the rest of the list behaviour.
 */
package com.raltania.tablo.leanback.ui.guide.comingsoon;

import android.view.ViewGroup;

import com.raltania.tablo.leanback.ui.flattenedairingslist.FlattenedAiringsListAdapter;
import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemViewHolder;
import com.raltania.tablo.leanback.ui.guide.comingsoon.item.ComingSoonAiringItemView;
import com.raltania.tablo.leanback.ui.guide.comingsoon.item.ComingSoonIAiringItemViewHolder;
import com.raltania.tablo.viewmodel.leanback.guide.comingsoon.GuideFlattenedAiringViewData;

public final class ComingSoonAiringsAdapter
        extends FlattenedAiringsListAdapter<GuideFlattenedAiringViewData>
{
    /**
     * 
     * Lifecycle
     * 
     */

    @Override
    protected FlattenedAiringsItemViewHolder<GuideFlattenedAiringViewData> createItemViewHolder(ViewGroup parent, int viewType) 
    {
        // The row view is built in code from the parent's context, not inflated from a layout, and
        // viewType is ignored, so every item gets the same holder type.
        ComingSoonAiringItemView view = new ComingSoonAiringItemView(parent.getContext());
        return new ComingSoonIAiringItemViewHolder(view);
    }
}
