/*
 * A styled action button that serves as a settings section row. Every constructor runs the same
 * styling step after the superclass has built the view, and the row keeps a hint message that
 * starts empty and is returned through the SectionRow accessor.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.rows;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;

/**
 * Implementation of a {@link StyledActionButton} for section rows.
 */

public final class ActionButtonRow extends StyledActionButton implements SectionRow {

    private String mHintMessage;

    public ActionButtonRow(Context context) {
        super(context);
        init();
    }

    public ActionButtonRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionButtonRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ActionButtonRow(Context context, AttributeSet attrs, int defStyle, int defaultStyle) {
        super(context, attrs, defStyle, defaultStyle);
        init();
    }

    /**
     * This runs after the superclass constructor, so the size, color and font set here override
     * any that XML attributes or a style applied during construction.
     */
    private void init() {
        // SectionRow
        mHintMessage = "";

        // Text styling
        Resources resources = getContext().getResources();
        // COMPLEX_UNIT_PX is required because getDimension already returns pixels; the default SP
        // unit would scale the value a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.settings_section_button_label_text_size));
        setTextColor(ContextCompat.getColor(getContext(), R.color.settings_section_text));
        setTypeface(ResourcesCompat.getFont(getContext(), R.font.common_body_font));
    }

    /**
     * Stores the value as given, null included; getHintMessage returns whatever was set last.
     */
    public void setHintMessage(String hintMessage) {
        mHintMessage = hintMessage;
    }

    // SectionRow interface

    @Override
    public String getHintMessage() {
        return mHintMessage;
    }
}
