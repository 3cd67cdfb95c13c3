/*
 * Shows a short fixed-size label, NEW or LIVE, taken from a guide entry's qualifiers, on a light
 * or dark background drawable. init sets the size from dimension resources, along with the dark
 * background, the font and single-line centred text. setQualifier picks the label, setStyle swaps
 * the background and setFocusedAppearance the text colour, while onMeasure keeps the size fixed.
 */
package com.raltania.tablo.leanback.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers;

/**
 * A view for indicating attributes of a guide entry, like whether or not it's live or new.
 * This is implemented as a TextView so that the text is accessible by accessibility.
 */
public final class ScheduleQualifierView extends AppCompatTextView {

    /**
     * Pixel size read once in init and rounded from the dimension resources; onMeasure uses it in
     * place of the parent's constraints.
     */
    private int mWidth;
    private int mHeight;

    public ScheduleQualifierView(Context context) {
        super(context);
        init();
    }

    public ScheduleQualifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScheduleQualifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The view's drawable state, such as focused or pressed, follows its parent's state
        // instead of its own.
        setDuplicateParentStateEnabled(true);

        mWidth = Math.round(getResources().getDimension(R.dimen.scheduleview_timespan_qualifier_width));
        mHeight = Math.round(getResources().getDimension(R.dimen.scheduleview_timespan_qualifier_height));
        setStyle(Style.DARK);

        setTypeface(ResourcesCompat.getFont(getContext(), R.font.bentonsans_medium));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.scheduleview_timespan_qualifier_text_size));
        setTextColor(ContextCompat.getColor(getContext(), R.color.tablo_text_dark));
        setTextAlignment(TEXT_ALIGNMENT_CENTER);
        setGravity(Gravity.CENTER);
        setEllipsize(null);
        // With no ellipsize and a single line, text wider than the fixed width is cut off rather
        // than wrapped or shortened with an ellipsis.
        setSingleLine();
        // Runs after the setTextColor call above, so the unfocused colour it sets is the one in
        // effect when init returns.
        setFocusedAppearance(false);
    }

    public void setQualifier(Qualifiers qualifiers) {
        setText(textForQualifierType(qualifiers));
    }

    public void setStyle(Style style) {
        Drawable background = null;
        switch (style) {
            case LIGHT:
                background = ContextCompat.getDrawable(getContext(),
                        R.drawable.leanback_drawable_qualifier_indicator_background_light);
                break;
            case DARK:
                background = ContextCompat.getDrawable(getContext(),
                        R.drawable.leanback_drawable_qualifier_indicator_background_dark);
                break;
            default:
                throw new IllegalArgumentException("Unknown style");
        }
        setBackground(background);
    }

    public void setFocusedAppearance(boolean focused) {
        if (focused) {
            setTextColor(ContextCompat.getColor(getContext(), R.color.tablo_text_light));
        } else {
            setTextColor(ContextCompat.getColor(getContext(), R.color.tablo_background_top));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are EXACTLY with the stored size, so the parent's requested width and height
        // are ignored and every instance measures the same.
        int width = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
        super.onMeasure(width, height);
    }

    /**
     * NEW is checked first, so qualifiers holding both NEW and LIVE show NEW; a set with neither
     * throws, so callers must pass one of the two.
     */
    private static String textForQualifierType(Qualifiers qualifiers) {
        // 2 marks a new airing, 1 a live one.
        if (qualifiers.contains(Qualifiers.NEW)) {
            return "NEW";
        } else if (qualifiers.contains(Qualifiers.LIVE)) {
            return "LIVE";
        } else {
            throw new IllegalArgumentException("Unexpected qualifiers: " + qualifiers);
        }
    }

    public enum Style {
        LIGHT,
        DARK
    }
}
