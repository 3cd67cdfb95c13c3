/*
 * Holds a header row of the recorded-airings list and shows a season title in its TextView.
 */
package com.raltania.tablo.leanback.ui.recordings.airings;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.leanback.R;

public final class RecordedAiringHeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView mHeader;

    public RecordedAiringHeaderViewHolder(View itemView) {
        super(itemView);
        // Looked up once at construction, so setSeasonTitle does no view search on rebind.
        mHeader = (TextView) itemView.findViewById(R.id.season_title);
    }

    public void setSeasonTitle(String title) {
        mHeader.setText(title);
    }
}
