/*
 * Keeps a quick jump bar cell's view data next to its view, so callers can read which letter a
 * recycled cell shows and reset it when the data goes away.
 */
package com.raltania.tablo.leanback.ui.quickjumpbar.item;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.viewmodel.quickjumpbar.QuickJumpBarItemViewData;

public final class QuickJumpBarItemViewHolder extends RecyclerView.ViewHolder {

    private QuickJumpBarItemViewData mViewData;

    public QuickJumpBarItemViewHolder(View view){
        super(view);
    }

    public QuickJumpBarItemView getView() {
        return (QuickJumpBarItemView) itemView;
    }

    public void bindViewData(QuickJumpBarItemViewData viewData) {
        mViewData = viewData;
        getView().bindViewData(viewData);
    }

    @Nullable
    public QuickJumpBarItemViewData getViewData() {
        return mViewData;
    }

    /**
     * The view is reset before the data is dropped, and getViewData returns null until the next
     * bind.
     */
    public void unbindViewData() {
        getView().unbindViewData();
        mViewData = null;
    }
}
