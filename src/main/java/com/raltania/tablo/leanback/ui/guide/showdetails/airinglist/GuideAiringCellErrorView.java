/*
 * Cell content for an airing in the error state. It inflates no layout and ignores every selection
 * and colour call, so it shows as an empty FrameLayout.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airinglist;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public final class GuideAiringCellErrorView extends GuideAiringCellContentView
{
    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellErrorView(final Context context)
    {
        super(context);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellErrorView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellErrorView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GuideAiringCellErrorView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                                    final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
    }

    /**
     * There are no child views to restyle, so changes in selection and text colour have no visible
     * effect on this cell.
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
