/*
 * Abstract RecyclerView holder for show grid cells that exposes the wrapped ShowGridItemView and
 * leaves the binding, unbinding and retrieval of its view data to subclasses.
 */
package com.raltania.tablo.leanback.ui.showgrid.item;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.viewmodel.showgrid.ShowElementViewData;

public abstract class ShowGridItemViewHolder<ShowViewDataType extends ShowElementViewData> extends RecyclerView.ViewHolder {
    public ShowGridItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract ShowGridItemView<ShowViewDataType> getView();

    public abstract void bindViewData(ShowViewDataType viewData);

    public abstract void unbindViewData();

    public abstract ShowViewDataType getViewData();
}
