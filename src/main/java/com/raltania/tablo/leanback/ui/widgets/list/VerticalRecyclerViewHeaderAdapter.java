/*
 * Adapter contract for list headers: each position maps to a header id or NO_HEADER, and header
 * view holders are created and bound per position.
 */
package com.raltania.tablo.leanback.ui.widgets.list;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface VerticalRecyclerViewHeaderAdapter<T extends RecyclerView.ViewHolder> {
    public static final long NO_HEADER = -1L;

    long getHeaderId(int position);
    T onCreateHeaderViewHolder(ViewGroup parent);
    void onBindHeaderViewHolder(T holder, int position);
}
