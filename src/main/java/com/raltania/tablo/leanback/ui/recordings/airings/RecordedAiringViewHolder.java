/*
 * Holds one RecordedAiringCellView and the view data last bound to it, passing binding, the tuner
 * animator and the details-selected stream straight through to that cell.
 */
package com.raltania.tablo.leanback.ui.recordings.airings;

import android.animation.ValueAnimator;

import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.viewmodel.recordings.RecordedAiringElementViewData;

import io.reactivex.rxjava3.core.Observable;

public final class RecordedAiringViewHolder extends RecyclerView.ViewHolder {

    /**
     * Null until bindViewData runs and again after unbindViewData, so getViewData returns null for
     * an unbound holder.
     */
    private RecordedAiringElementViewData mViewData;

    public RecordedAiringViewHolder(RecordedAiringCellView itemView) {
        super(itemView);
    }

    public void bindViewData(RecordedAiringElementViewData viewData) {
        mViewData = viewData;
        getView().bindViewData(viewData);
    }

    public void unbindViewData() {
        mViewData = null;
        getView().unbindViewData();
    }

    /**
     * The cast always succeeds because the constructor takes only a RecordedAiringCellView as
     * itemView.
     */
    public RecordedAiringCellView getView() {
        return (RecordedAiringCellView) this.itemView;
    }

    public RecordedAiringElementViewData getViewData() {
        return mViewData;
    }

    public void setTunedChannelAnimator(ValueAnimator tunedChannelAnimator) {
        getView().setTunedChannelAnimator(tunedChannelAnimator);
    }

    public void setAiringDetailsViewSelectedState(Observable<Boolean> airingDetailsIsSelected) {
        getView().setAiringDetailsViewSelectedState(airingDetailsIsSelected);
    }
}
