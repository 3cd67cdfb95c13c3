/*
 * Pairs a RecordedShowGridItemView with the show data currently bound to it, passing bind and
 * unbind through to the view.
 */
package com.raltania.tablo.leanback.ui.recordings.shows;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemView;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemViewHolder;
import com.raltania.tablo.viewmodel.recordings.RecordedShowElementViewData;

public final class RecordedShowGridItemViewHolder extends ShowGridItemViewHolder<RecordedShowElementViewData> {

    /**
     * This is null while nothing is bound. It is set before the view binds and cleared only after
     * the view unbinds, so getViewData matches the view throughout.
     */
    private RecordedShowElementViewData mViewData;

    public RecordedShowGridItemViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @NonNull
    @Override
    public ShowGridItemView<RecordedShowElementViewData> getView() {
        // The cast only works when itemView is a RecordedShowGridItemView, as the adapter creates;
        // any other view throws ClassCastException.
        return (RecordedShowGridItemView) itemView;
    }

    @Override
    public void bindViewData(RecordedShowElementViewData viewData) {
        mViewData = viewData;

        getView().bindShow(mViewData);
    }

    @Override
    public void unbindViewData() {
        getView().unbindShow();

        mViewData = null;
    }

    @Nullable
    @Override
    public RecordedShowElementViewData getViewData() {
        return mViewData;
    }
}
