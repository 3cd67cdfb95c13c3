package com.raltania.tablo.leanback.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.raltania.tablo.leanback.R;

/**
 * Summary text with a button under it. Line count is set in onMeasure so the text fits the height
 * left after the button, capped at mMaxLines.
 */
public class SummaryView extends LinearLayout {

    private static final int LINE_CORRECTION = 1;
    private static final int LAYOUT_RESOURCE_ID = R.layout.summary_text_layout;

    public static final int DEFAULT_MAX_LINES = 6;

    private StyledButton mButton;
    private TextView mTextView;
    private int mMaxLines = DEFAULT_MAX_LINES;
    private Rect mTextBoundsRect = new Rect();
    /**
     * When false, focusSearch returns null, so focus never leaves this view by direction keys.
     */
    private boolean mFocusSearchViaSuperEnabled = true;

    public SummaryView(Context context) {
        super(context);
        initialize(null);
    }

    public SummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public SummaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    public SummaryView(Context context,
                       AttributeSet attrs,
                       int defStyleAttr,
                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        Context context = getContext();

        inflate(context, LAYOUT_RESOURCE_ID, this);
        setClipChildren(false);
        setClipToPadding(false);

        mButton = (StyledButton) findViewById(R.id.button);
        mButton.setTypeface(ResourcesCompat.getFont(context, R.font.common_body_font));
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.common_font_size_detail));

        mTextView = findViewById(R.id.textView);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.common_font_size_body));
        mTextView.setTextColor(ContextCompat.getColor(context, R.color.white_alpha78));
        mTextView.setTypeface(ResourcesCompat.getFont(context, R.font.common_body_font));

        if (attrs != null) {
            readValuesFromAttributes(context, attrs);
        }

        //use the high quality break strategy where available
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            mTextView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        }
    }

    private void readValuesFromAttributes(Context context, AttributeSet attributeSet) {
        TypedArray values = context.obtainStyledAttributes(attributeSet, R.styleable.SummaryView, 0, 0);

        try {
            // setMaxLines throws for values of 1 or less. The catch logs the error and keeps the
            // default of 6.
            setMaxLines(values.getInteger(R.styleable.SummaryView_android_maxLines, DEFAULT_MAX_LINES));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            values.recycle();
        }
    }

    public void setOnButtonClickListener(View.OnClickListener onClickListener) {
        mButton.setOnClickListener(onClickListener);
    }

    public boolean isFocusSearchViaSuperEnabled() {
        return mFocusSearchViaSuperEnabled;
    }

    public void setFocusSearchViaSuperEnabled(boolean enabled) {
        mFocusSearchViaSuperEnabled = enabled;
    }

    public boolean isButtonVisible() {
        return mButton.getVisibility() == View.VISIBLE;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if(mFocusSearchViaSuperEnabled) {
            return super.focusSearch(focused, direction);
        }
        else {
            return null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        LayoutParams buttonLayoutParams = (LayoutParams)mButton.getLayoutParams();

        //first layout button
        mButton.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED));

        // Vertical space the button needs, margin and padding included, which is taken from the
        // space left for text.
        int contentHeight = mButton.getMeasuredHeight() + buttonLayoutParams.topMargin + mButton.getPaddingTop() + mButton.getPaddingBottom();

        //next set text to max lines and figure out how many lines we can fit
        Paint textPaint = mTextView.getPaint();
        String text = mTextView.getText().toString();

        Rect textBounds = mTextBoundsRect;
        // Bounds are for the whole text on one line, so the width tells roughly how many lines it
        // wraps to.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        //check how many lines it takes to finish the text
        int lines = (int)Math.ceil((float)textBounds.width()/maxWidth); //convert to float and then back to int to promote division to float division and get precision

        // Unbounded (in a wrap_content section of a scrolling stack): the text takes up to
        // mMaxLines, and the button shows under it only when there is more, both at their own
        // heights.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            mTextView.setMaxLines(Math.min(lines, mMaxLines));
            mButton.setVisibility(lines > mMaxLines ? View.VISIBLE : View.GONE);
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            return;
        }

        //if the text can be fit into max size or measure spec fits entire text then adjust measured height accordingly by adjusting max lines
        if(textBounds.height()*lines <= maxHeight && mMaxLines >= (lines)
           || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            mTextView.setMaxLines(lines);
            mButton.setVisibility(View.INVISIBLE);
        }

        //else after accounting for button height, set max lines accordingly
        else {
            int margins = 0;

            if(getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams)getLayoutParams();
                margins = marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
            }

            //first shrink the maxHeight and then do the divide to get max lines instead of the other way around. That way less precision is lost by the rounding operations
            int textViewMaxLines = (int)Math.ceil((float)Math.max(0, maxHeight - contentHeight - margins)/textBounds.height());

            if(textViewMaxLines > mMaxLines) {
                textViewMaxLines = mMaxLines;
            }

            mTextView.setMaxLines(textViewMaxLines);
            mButton.setVisibility(View.VISIBLE);
        }

        // Measured height is always maxHeight plus the button's space, whether or not the button
        // shows.
        super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(maxHeight + contentHeight, MeasureSpec.EXACTLY));
    }

    public void setSummaryText(String text) {
        mTextView.setText(text);
        requestLayout();
    }

    public String getSummaryText() {
        return mTextView.getText().toString();
    }

    public void setMaxLines(int maxLines) {
        // Only values of 2 or more are accepted.
        if(maxLines <= 1) {
            throw new IllegalArgumentException("maxLines must be greater than 1");
        }

        mMaxLines = maxLines;
        // Set on the TextView right away, though onMeasure will replace it with its own line
        // count.
        mTextView.setMaxLines(maxLines);
        requestLayout();
    }

    public int getMaxLines() {
        return mMaxLines;
    }

    public TextView getTextView() {
        return mTextView;
    }

    public StyledButton getButton() {
        return mButton;
    }
}
