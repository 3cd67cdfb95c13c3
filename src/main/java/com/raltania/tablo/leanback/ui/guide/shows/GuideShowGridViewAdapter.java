/*
 * Supplies the show grid with holders that each wrap a new guide show tile, so guide show data is
 * drawn by GuideShowGridItemView.
 */
package com.raltania.tablo.leanback.ui.guide.shows;

import android.view.ViewGroup;

import com.raltania.tablo.leanback.ui.showgrid.ShowGridViewAdapter;
import com.raltania.tablo.viewmodel.leanback.guide.GuideShowElementViewData;

public final class GuideShowGridViewAdapter extends ShowGridViewAdapter<GuideShowElementViewData> {
    @Override
    protected GuideShowGridViewHolder createShowViewHolder(
            ViewGroup parent,
            int viewType) {
        // viewType is ignored, so every row gets the same kind of tile, built with the parent's
        // context.
        return new GuideShowGridViewHolder(new GuideShowGridItemView(parent.getContext()));
    }
}
