/*
 * Cell content for an airing that is still loading. Each constructor inflates the loading layout
 * into this view. The selection and colour calls do nothing, so the loading layout keeps its own
 * styling.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airinglist;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.raltania.tablo.leanback.R;

public final class GuideAiringCellLoadingView extends GuideAiringCellContentView
{
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_guide_airing_cell_loading;

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellLoadingView(final Context context)
    {
        super(context);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellLoadingView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellLoadingView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GuideAiringCellLoadingView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                                      final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
        // Passing this view as the root adds the inflated layout's views directly as children of
        // this cell.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
    }

    /**
     * Nothing in the loading layout responds to selection or colour changes.
     */
    @Override
    public void onUpdateSelectedAppearance(final float selectedFactor)
    {
    }

    @Override
    public void setQualifierLabelTextColor(final int color)
    {
    }

    @Override
    public void setLabelTextColor(final int color)
    {
    }
}
