/*
 * Builds the error screen's view by inflating its layout into this frame and keeping focus among
 * its recover and cancel buttons. Each constructor runs initialize, which sets up a
 * ChildFocusHelper over the two buttons. The attach, detach, focus-search and initial-focus
 * callbacks each hand off to that helper, and the search and focus callbacks fall back to standard
 * FrameLayout behaviour when the helper produces no result.
 */
package com.raltania.tablo.leanback.ui.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;

import java.util.List;

public class ErrorFragmentView extends FrameLayout
{
    private static final int LAYOUT_ID = R.layout.leanback_fragment_error;

    private StyledButton mRecoverButton;
    private StyledButton mCancelButton;

    private ChildFocusHelper mChildFocusHelper;

    @SuppressWarnings("unused")
    public ErrorFragmentView(final Context context)
    {
        super(context);

        initialize(context);
    }

    @SuppressWarnings("unused")
    public ErrorFragmentView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        initialize(context);
    }

    @SuppressWarnings("unused")
    public ErrorFragmentView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        initialize(context);
    }

    @TargetApi(21)
    @SuppressWarnings("unused")
    public ErrorFragmentView(final Context context, final AttributeSet attrs, final int defStyleAttr,
            final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize(context);
    }

    // Helper

    private void initialize(final Context context)
    {
        // Inflates with this view as the parent, so the layout's views become children here and
        // the lookups below can find them; the layout must define recoverButton and cancelButton.
        inflate(context, LAYOUT_ID, this);

        mRecoverButton = findViewById(R.id.recoverButton);
        mCancelButton = findViewById(R.id.cancelButton);

        mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate()
        {
            @Override
            public List<? extends View> getChildren()
            {
                // Builds a fresh list from the fields on every call, recover first and then
                // cancel, so the helper sees whatever the fields hold at that moment.
                return Lists.newArrayList(mRecoverButton, mCancelButton);
            }
        });
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);
    }

    // FrameLayout

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        mChildFocusHelper.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The helper is detached before the superclass, the reverse of the attach order above.
        mChildFocusHelper.onDetachedFromWindow();

        super.onDetachedFromWindow();
    }

    @Override
    public android.view.View focusSearch(final android.view.View focused, final int direction)
    {
        final android.view.View focusedView = mChildFocusHelper.focusSearch(focused, direction);

        if (focusedView != null)
        {
            return focusedView;
        }
        else
        {
            return super.focusSearch(focused, direction);
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(final int direction, final Rect previouslyFocusedRect)
    {
        // Tries up to three strategies in turn: the helper's handling of the incoming direction,
        // then the helper's requestFocusFirst, then FrameLayout's default search. The first one
        // that succeeds ends the chain.
        boolean success = mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect);

        if (!success)
        {
            success = mChildFocusHelper.requestFocusFirst();
        }

        if (!success)
        {
            success = super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        }

        return success;
    }

}
