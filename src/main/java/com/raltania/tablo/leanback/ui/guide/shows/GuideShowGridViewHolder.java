/*
 * Keeps the guide show bound to a tile and forwards bind and unbind calls to the tile, so the grid
 * can read the current data back through getViewData.
 */
package com.raltania.tablo.leanback.ui.guide.shows;

import android.view.View;

import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemView;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemViewHolder;
import com.raltania.tablo.viewmodel.leanback.guide.GuideShowElementViewData;

public final class GuideShowGridViewHolder extends ShowGridItemViewHolder<GuideShowElementViewData> {
    /**
     * This is null before the first bind and after an unbind.
     */
    private GuideShowElementViewData mViewData;

    public GuideShowGridViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public ShowGridItemView<GuideShowElementViewData> getView() {
        // The cast assumes the holder was built around a GuideShowGridItemView, as the adapter
        // does.
        return (GuideShowGridItemView) itemView;
    }

    @Override
    public void bindViewData(GuideShowElementViewData viewData) {
        mViewData = viewData;
        getView().bindShow(mViewData);
    }

    @Override
    public void unbindViewData() {
        getView().unbindShow();
        // The tile is unbound first, and only then is the data cleared, so getViewData returns
        // null afterwards.
        mViewData = null;
    }

    @Override
    public GuideShowElementViewData getViewData() {
        return mViewData;
    }
}
