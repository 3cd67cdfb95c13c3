/*
 * Wraps a row's view for OptionAdapter and adds no state of its own.
 */
package com.raltania.tablo.leanback.ui.common.options.common.optionlist;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class OptionViewHolder extends RecyclerView.ViewHolder {
    public OptionViewHolder(View itemView) {
        super(itemView);
    }
}
