/*
 * Scrollable read-more view for a show: it inflates a layout holding a two-dimensional scroll
 * view, a background image and a content container with title and plot text, and it offers setters
 * for those three pieces. init wires up the children and gives the content container ScrollView2D
 * layout parameters. onMeasure later measures the container and writes its size into those same
 * parameters before the normal FrameLayout measure runs.
 */
package com.raltania.tablo.leanback.ui.common.readmore.show;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.BackgroundImageView;
import com.raltania.tablo.ui.common.ScrollView2D;

import java.net.URL;

public final class ShowContentView extends FrameLayout
{
    private static final int    LAYOUT_RESOURCE_ID =
            R.layout.leanback_view_read_more_show;

    private ScrollView2D            mScrollView;
    private BackgroundImageView     mBackgroundImageView;
    private ViewGroup               mContentContainer;
    private TextView                mTitle;
    private TextView                mDescription;

    public ShowContentView( @NonNull Context context )
    {
        super( context );
        init();
    }

    public ShowContentView( @NonNull Context context, @Nullable AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    public ShowContentView( @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        init();
    }

    public ShowContentView( @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
        init();
    }

    /**
     * Every constructor ends here, so the layout is inflated into this view once, however the view
     * is built.
     */
    private void init()
    {
        inflate( getContext(), LAYOUT_RESOURCE_ID, this );

        mScrollView = findViewById( R.id.scrollView );
        mContentContainer = findViewById( R.id.contentContainer );
        mBackgroundImageView = findViewById( R.id.background );

        // The container gets ScrollView2D.LayoutParams here because onMeasure casts its parameters
        // to that type; with any other type that cast would throw.
        final ScrollView2D.LayoutParams params =
                new ScrollView2D.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT );
        mContentContainer.setLayoutParams( params );
        mTitle = findViewById( R.id.title );
        mTitle.setTypeface( ResourcesCompat.getFont( getContext(),
                R.font.common_body_font ) );

        mDescription = findViewById( R.id.plot );
        mDescription.setTypeface( ResourcesCompat.getFont( getContext(),
                R.font.common_body_font ) );

        // Making the scroll view focusable lets it take focus; vertical overscroll is limited to
        // the bottom overscan margin dimension, truncated to whole pixels.
        mScrollView.setFocusable( true );
        mScrollView.setAutomaticContentSize( true );
        mScrollView.setAllowedContentOverscrollY( (int) getResources()
                .getDimension( R.dimen.leanback_overscan_margin_bottom ) );
    }

    public void setTitle( CharSequence title )
    {
        mTitle.setText( title );
    }

    public void setPlot( CharSequence plot )
    {
        mDescription.setText( plot );
    }

    public void setBackgroundImageURL( @Nullable URL url )
    {
        mBackgroundImageView.setImageFromURL( url );
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // The container is measured before super.onMeasure so that its measured width and height
        // are available to store in its layout parameters.
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(
                widthMeasureSpec,
                MeasureSpec.EXACTLY );
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(
                100000,
                MeasureSpec.AT_MOST );
        mContentContainer.measure( childWidthSpec, childHeightSpec );

        final ScrollView2D.LayoutParams params =
                (ScrollView2D.LayoutParams) mContentContainer.getLayoutParams();
        // These values are written before super.onMeasure, so the scroll view measured in that
        // pass reads the container's measured size and the ignoreScrollingX flag from its
        // parameters.
        params.ignoreScrollingX = true;
        params.width = mContentContainer.getMeasuredWidth();
        params.height = mContentContainer.getMeasuredHeight();

        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }
}
