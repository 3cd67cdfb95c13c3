/*
 * Vertical stack of two centred text notes separated by a divider, where the lower note names the
 * location type for the default locale. Each of the four constructors runs initialize, which
 * builds both TextViews. setCanUseCurrentLocation later swaps the lower note between the normal
 * text and a variant for when location services cannot be used. It reads the location type again
 * on each call.
 */
package com.raltania.tablo.leanback.ui.location;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.raltania.tablo.leanback.R;

public class EditLocationNoteView extends LinearLayout {

    private TextView mLowerNote;

    public EditLocationNoteView(Context context) {
        super(context);
        initialize(context);
    }

    public EditLocationNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public EditLocationNoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public EditLocationNoteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    private void initialize(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setDividerDrawable(ContextCompat.getDrawable(context, R.drawable.edit_location_note_view_divider_drawable));
        setDividerPadding((int) context.getResources().getDimension(R.dimen.edit_location_note_view_divider_height));
        setShowDividers(SHOW_DIVIDER_MIDDLE);

        // The default locale decides the type: exactly Locale.CANADA gives the Canadian string,
        // and every other locale, for example French Canada, gives the US one.
        String type = EditLocationUtil.getLocalizedLocationType(context);

        TextView upperNote = new TextView(context);
        upperNote.setTypeface(ResourcesCompat.getFont(getContext(), R.font.common_body_font));
        upperNote.setText(context.getText(R.string.edit_location_note_first_phrase_text));
        upperNote.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        addView(upperNote);

        // Kept as a field because setCanUseCurrentLocation rewrites this note; the upper note is
        // never changed after this point.
        mLowerNote = new TextView(context);
        mLowerNote.setTypeface(ResourcesCompat.getFont(getContext(), R.font.common_body_font));
        // The starting text is the same one setCanUseCurrentLocation(true) would set.
        mLowerNote.setText(context.getString(R.string.edit_location_note_second_phrase_text, type));
        mLowerNote.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        addView(mLowerNote);
    }

    public void setCanUseCurrentLocation(boolean canUseCurrentLocation) {
        Context context = getContext();
        String type = EditLocationUtil.getLocalizedLocationType(context);

        if (canUseCurrentLocation) {
            mLowerNote.setText(context.getString(R.string.edit_location_note_second_phrase_text, type));
        } else {
            mLowerNote.setText(context.getString(R.string.edit_location_note_second_phrase_text_no_location_services, type));
        }
    }
}
