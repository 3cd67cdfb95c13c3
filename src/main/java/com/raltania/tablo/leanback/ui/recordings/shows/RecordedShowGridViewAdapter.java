/*
 * Builds each grid cell in code from the parent's context, one RecordedShowGridItemView per
 * holder. viewType is ignored, so every cell gets the same kind of view.
 */
package com.raltania.tablo.leanback.ui.recordings.shows;

import android.view.ViewGroup;

import com.raltania.tablo.leanback.ui.showgrid.ShowGridViewAdapter;
import com.raltania.tablo.viewmodel.recordings.RecordedShowElementViewData;

public final class RecordedShowGridViewAdapter extends ShowGridViewAdapter<RecordedShowElementViewData> {

    @Override
    protected RecordedShowGridItemViewHolder createShowViewHolder(ViewGroup parent, int viewType) {
        final RecordedShowGridItemView gridItemView = new RecordedShowGridItemView(parent.getContext());
        return new RecordedShowGridItemViewHolder(gridItemView);
    }

}
