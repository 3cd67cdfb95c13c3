/*
 * Supplies header ids and header views for a horizontal RecyclerView; positions that return the
 * same id share one header.
 */
package com.raltania.tablo.leanback.ui.widgets.list;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface HorizontalRecyclerViewHeaderAdapter<T extends RecyclerView.ViewHolder> {
    /**
     * Sentinel id for positions without a header, so it cannot serve as a real header id.
     */
    long NO_HEADER = -1;

    long getHeaderId(int position);
    T onCreateHeaderViewHolder(ViewGroup parent);
    void onBindHeaderViewHolder(T holder, int position);
}
