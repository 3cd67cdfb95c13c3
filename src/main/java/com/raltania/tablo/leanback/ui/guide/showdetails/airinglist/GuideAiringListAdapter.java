/*
 * Supplies the views for the airing list: a styled TextView for each section header, a
 * GuideAiringCellView for each airing, and no gutter views. Binding sets the header text from an
 * optional localized string and passes each airing's loaded properties to its cell.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airinglist;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.common.base.Optional;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.collection.CollectionViewAdapter;
import com.raltania.tablo.ui.collection.layout.ViewAttributes;
import com.raltania.tablo.ui.common.ViewHolder;
import com.raltania.tablo.viewmodel.leanback.guide.GuideAiringElementViewData;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

public class GuideAiringListAdapter extends CollectionViewAdapter<GuideAiringElementViewData, Optional<LocalizedString>, Void> {

    private Context mContext;

    public GuideAiringListAdapter(Context context) {
        mContext = context;
    }

    @Override
    protected ViewHolder onCreateHeaderView() {
        // Headers use the body font at the headline size; the dimension is already in pixels, so
        // it is applied with COMPLEX_UNIT_PX.
        TextView textView = new TextView(mContext);
        textView.setTypeface(ResourcesCompat.getFont(mContext, R.font.common_body_font));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.common_font_size_headline));
        return new ViewHolder(textView);
    }

    @Override
    protected ViewHolder onCreateContentView() {
        GuideAiringCellView cellView = new GuideAiringCellView(mContext);
        return new ViewHolder(cellView);
    }

    @Override
    protected ViewHolder onCreateGutterView() {
        // No gutter view is created, and its bind method does nothing.
        return null;
    }

    @Override
    protected void onBindHeaderView(ViewHolder viewHolder, ViewAttributes viewAttributes, Optional<LocalizedString> element) {
        TextView textView = (TextView) viewHolder.getView();
        if (element.isPresent()) {
            textView.setText(element.get().getLocalizedString(mContext));
        } else {
            // An absent title clears the text so a recycled header does not keep its previous
            // section's title.
            textView.setText("");
        }

    }

    @Override
    protected void onBindContentView(ViewHolder viewHolder, ViewAttributes viewAttributes, GuideAiringElementViewData element) {
        GuideAiringCellView airingCellView = (GuideAiringCellView) viewHolder.getView();
        // The cell decides whether to swap or refill its content based on the loaded state.
        airingCellView.setAiringProperties(element.getLoadedProperties());
    }

    @Override
    protected void onBindGutterView(ViewHolder viewHolder, ViewAttributes viewAttributes, Void element) { }

}
