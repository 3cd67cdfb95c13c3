/*
 * Dialog body with a title, a message and a bar of buttons added at run time, with focus steered
 * toward that bar. A ChildFocusHelper whose only child is the button bar is attached and detached
 * with the view and is consulted first in focusSearch. When focus enters the view, the view chosen
 * by setInitialFocusView is tried first, then the helper, then FrameLayout's default. addButton
 * and addActionButton create a button, append it to the bar and give it the default width and
 * bottom spacing read once in init.
 */
package com.raltania.tablo.leanback.ui.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;
import com.raltania.tablo.leanback.ui.common.StyledButton;
import com.raltania.tablo.leanback.ui.widgets.ButtonBarView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.ui.util.ViewUtil;

import java.util.List;

public final class LeanbackDialogView extends FrameLayout
{
    private static final int LAYOUT_RESOURCE_ID =
            R.layout.leanback_dialog_view;
    private static final int DEFAULT_BUTTON_WIDTH_RES_ID =
            R.dimen.common_button_width_long;
    private static final int DEFAULT_BUTTON_SPACING_RES_ID =
            R.dimen.common_line_half_separation;

    /**
     * Default button width and spacing in pixels, read from dimension resources in init and
     * truncated to int.
     */
    private int                 mDefaultButtonWidth;
    private int                 mDefaultButtonSpacing;
    private TextView            mTitle;
    private TextView            mMessage;
    private ButtonBarView       mButtonBar;
    private ChildFocusHelper    mChildFocusHelper;
    /**
     * Optional view tried first when focus is requested in this view; it stays null until
     * setInitialFocusView is called.
     */
    private View                mInitialFocusView;

    public LeanbackDialogView( @NonNull Context context )
    {
        super( context );
        init();
    }

    public LeanbackDialogView( @NonNull Context context, @Nullable AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    public LeanbackDialogView( @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        init();
    }

    public LeanbackDialogView( @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
        init();
    }

    private void init()
    {
        inflate( getContext(), LAYOUT_RESOURCE_ID, this );

        mDefaultButtonWidth =
                (int) getResources().getDimension( DEFAULT_BUTTON_WIDTH_RES_ID );
        mDefaultButtonSpacing =
                (int) getResources().getDimension( DEFAULT_BUTTON_SPACING_RES_ID );

        mTitle = findViewById( R.id.title );
        mMessage = findViewById( R.id.message );
        mButtonBar = findViewById( R.id.buttonBar );

        // The delegate builds a new one-element list on every call, so the helper always sees the
        // button bar as this view's only focus child.
        mChildFocusHelper = new ChildFocusHelper( this, new ChildFocusHelper.Delegate()
        {
            @Override
            public List<? extends View> getChildren()
            {
                return Lists.newArrayList( mButtonBar );
            }
        } );
    }

    public void setTitle( String title )
    {
        mTitle.setText( title );
    }

    public void setMessage( String message )
    {
        mMessage.setText( message );
    }

    public void setInitialFocusView( View view )
    {
        // Only views inside the button bar, as judged by ViewUtil.isViewChildOf, are accepted;
        // anything else throws and leaves the previous initial focus view in place.
        if ( !ViewUtil.isViewChildOf( view, mButtonBar ) )
        {
            throw new IllegalArgumentException( "Given view is not a child of the button bar." );
        }

        mInitialFocusView = view;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        mChildFocusHelper.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        mChildFocusHelper.onDetachedFromWindow();
    }

    @Override
    public View focusSearch( View focused, int direction )
    {
        // On a null result from the helper, the default FrameLayout search runs instead.
        final View searchResult = mChildFocusHelper.focusSearch( focused, direction );
        if ( searchResult != null )
        {
            return searchResult;
        }
        return super.focusSearch( focused, direction );
    }

    @Override
    protected boolean onRequestFocusInDescendants( int direction, Rect previouslyFocusedRect )
    {
        // The initial focus view only wins if it actually accepts focus; otherwise the request
        // falls through to the helper and then to the default behavior.
        if ( mInitialFocusView != null &&
                mInitialFocusView.requestFocus( direction, previouslyFocusedRect ) )
        {
            return true;
        }

        if ( mChildFocusHelper.onRequestFocusInDescendants( direction, previouslyFocusedRect ) )
        {
            return true;
        }

        return super.onRequestFocusInDescendants( direction, previouslyFocusedRect );
    }

    public StyledActionButton addActionButton( String title )
    {
        final StyledActionButton button = new StyledActionButton( getContext() );
        button.setText( title );
        mButtonBar.addView( button );

        // Layout parameters are read after addView because the bar assigns them when the button is
        // added; the cast requires the bar to hand out LinearLayout.LayoutParams.
        final LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) button.getLayoutParams();
        params.bottomMargin = mDefaultButtonSpacing;
        params.width = mDefaultButtonWidth;

        return button;
    }

    public StyledButton addButton( String title )
    {
        final StyledButton button = new StyledButton( getContext() );
        button.setText( title );
        mButtonBar.addView( button );

        // Uses the same sizing as addActionButton, so plain and action buttons line up in the bar.
        final LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) button.getLayoutParams();
        params.bottomMargin = mDefaultButtonSpacing;
        params.width = mDefaultButtonWidth;

        return button;
    }
}
