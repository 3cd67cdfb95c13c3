/*
 * Builds a scrollable screen with a title, plot and background image by inflating a layout into
 * this FrameLayout and wiring up its child views. All four constructors funnel into init, which
 * finds the children, sets fonts and configures the 2D scroll view with extra bottom overscroll.
 * onMeasure measures the content container first and writes its measured size into its layout
 * params before the normal measure pass.
 */
package com.raltania.tablo.leanback.ui.common.readmore.airing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.BackgroundImageView;
import com.raltania.tablo.ui.common.ScrollView2D;

import java.net.URL;

public final class AiringContentView extends FrameLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_read_more_show;

    private ScrollView2D mScrollView;
    private ViewGroup mContentContainer;
    private BackgroundImageView mBackgroundImageView;
    private TextView mTitle;
    private TextView mDescription;

    @SuppressWarnings("unused")
    public AiringContentView(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("unused")
    public AiringContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("unused")
    public AiringContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressWarnings("unused")
    public AiringContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        final Context context = getContext();
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below search them.
        inflate(context, LAYOUT_RESOURCE_ID, this);

        // Find the child views
        mScrollView = findViewById(R.id.scrollView);
        mContentContainer = findViewById(R.id.contentContainer);
        mBackgroundImageView = findViewById(R.id.background);

        // Setup the content container layout params
        final ScrollView2D.LayoutParams contentLayoutParams = new ScrollView2D.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These params replace whatever the layout assigned, which lets onMeasure cast them to
        // ScrollView2D.LayoutParams.
        mContentContainer.setLayoutParams(contentLayoutParams);

        // Configure the text views
        mTitle = findViewById(R.id.title);
        mTitle.setTypeface(ResourcesCompat.getFont(getContext(), R.font.common_body_font));
        mDescription = findViewById(R.id.plot);
        mDescription.setTypeface(ResourcesCompat.getFont(getContext(), R.font.common_body_font));

        // Setup the scroll view
        mScrollView.setFocusable(true);
        mScrollView.setAutomaticContentSize(true);
        // getDimension returns a float in pixels that the cast truncates, for example 27.5 becomes
        // 27; the scroll view may then move content that far past its bottom so the last lines
        // clear the overscan margin.
        final int overScanBottom = (int)getResources().getDimension(R.dimen.leanback_overscan_margin_bottom);
        mScrollView.setAllowedContentOverscrollY(overScanBottom);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setPlot(CharSequence plot) {
        mDescription.setText(plot);
    }

    public void setBackgroundImageURL(URL backgroundImageUrl) {
        mBackgroundImageView.setImageFromURL(backgroundImageUrl);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY);
        // An AT_MOST limit of 100_000 lets the container take its natural wrapped height instead
        // of being clipped to the screen height.
        final int h = MeasureSpec.makeMeasureSpec(100_000, MeasureSpec.AT_MOST);
        mContentContainer.measure(w, h);

        final ScrollView2D.LayoutParams contentLayoutParams = (ScrollView2D.LayoutParams)mContentContainer.getLayoutParams();
        // Horizontal scrolling is ignored for the content, and its measured width and height
        // become its layout size before super.onMeasure measures the scroll view.
        contentLayoutParams.ignoreScrollingX = true;
        contentLayoutParams.width = mContentContainer.getMeasuredWidth();
        contentLayoutParams.height = mContentContainer.getMeasuredHeight();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
