/*
 * The base for the content inside a guide airing cell. It lets a cell switch between the error,
 * loading and ready content types while setting selection and colours through one interface. The
 * constructors only pass their arguments to FrameLayout.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airinglist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class GuideAiringCellContentView extends FrameLayout
{
    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellContentView(final Context context)
    {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellContentView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellContentView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellContentView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                                      final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * selectedFactor gives how far the selection has progressed. The ready subclass treats 0 as
     * unselected and 1 as fully selected, and interpolates between the two.
     */
    public abstract void onUpdateSelectedAppearance(float selectedFactor);

    public abstract void setQualifierLabelTextColor(int color);

    public abstract void setLabelTextColor(int color);
}
