/*
 * A wrapper view holds just the title TextView inflated from a layout and sizes itself exactly to
 * that text. TimeSpanContentView reads the resulting measured width to decide how much room the
 * title needs.
 */
package com.raltania.tablo.leanback.ui.livetv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltania.tablo.leanback.R;

public final class TimeSpanTitleView extends FrameLayout {

    private TextView mTextView;

    public TimeSpanTitleView(Context context) {
        super(context);
        init();
    }

    public TimeSpanTitleView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public TimeSpanTitleView(Context context, AttributeSet attributeSet,
                             int i) {
        super(context, attributeSet, i);
        init();
    }

    public TimeSpanTitleView(Context context, AttributeSet attributeSet,
                             int i, int j) {
        super(context, attributeSet, i, j);
        init();
    }

    private void init() {
        // Follows the parent's drawable state, so the text can react when the schedule cell is
        // focused.
        setDuplicateParentStateEnabled(true);
        final View view = LayoutInflater.from(getContext()).inflate(
                R.layout.leanback_view_livetv_timespan_title, this, false);
        mTextView = (TextView) view.findViewById(R.id.lblTitle);
        // Only the found TextView is attached; the rest of the inflated view is dropped.
        addView(mTextView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        // The text is measured with the parent's specs unchanged, and its size, state bits
        // included, becomes this view's size.
        mTextView.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mTextView.getMeasuredWidthAndState(),
                mTextView.getMeasuredHeightAndState());
    }

}
