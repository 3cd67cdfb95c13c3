/*
 * Shows a header row in a RecyclerView list: the constructor looks up the title TextView once, and
 * setHeaderText resolves the Localizable with that view's context before displaying it.
 */
package com.raltania.tablo.leanback.ui.flattenedairingslist.item;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.viewmodel.localization.Localizable;

public final class FlattenedAiringsHeaderViewHolder
        extends RecyclerView.ViewHolder
{
    public FlattenedAiringsHeaderViewHolder(View itemView) 
    {
        super(itemView);

        mHeader = itemView.findViewById(R.id.title);
    }

    public void setHeaderText(Localizable headerText)
    {
        // The header's own context supplies the resources used to localize the text.
        String localizedHeaderText = headerText.getLocalizedString(mHeader.getContext());
        mHeader.setText(localizedHeaderText);
    }

    private TextView mHeader;
}
