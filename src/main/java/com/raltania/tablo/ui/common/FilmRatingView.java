/*
 * Text view that shows a film or TV rating as a short label on a fixed background with small
 * padding. setRating turns a FilmRating value into its label and requests layout only when the
 * value changes; null clears the text.
 */
package com.raltania.tablo.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.raltania.tablo.model.objects.shared.FilmRating;
import com.raltania.tablo.ui.R;
import com.raltania.tablo.ui.util.UiUtils;

public class FilmRatingView extends AppCompatTextView {

    /**
     * Padding sizes in dp, converted to pixels in init.
     */
    private static final int PADDING_X_DP = 3;
    private static final int PADDING_Y_DP = 2;
    private FilmRating mRating;

    public FilmRatingView(Context context) {
        super(context);
        init();
    }

    public FilmRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilmRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Set the background
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ui_film_rating_background));

        // Center text
        setTextAlignment(TEXT_ALIGNMENT_CENTER);

        // Set padding
        int paddingX = UiUtils.convertDpToPixel(getContext(), PADDING_X_DP);
        int paddingY = UiUtils.convertDpToPixel(getContext(), PADDING_Y_DP);
        setPadding(paddingX, paddingY, paddingX, paddingY);
    }


    public void setRating(FilmRating rating) {
        // Identity comparison is enough for enum values and null; an unchanged rating skips
        // setText and the layout pass.
        if (rating != mRating) {
            mRating = rating;

            setText(textForFilmRating(mRating));
            // Labels differ in length, such as G and NC-17, so the view's size may need to change.
            requestLayout();
        }
    }

    private static String textForFilmRating(FilmRating rating) {
        // Null gives null text, which TextView shows as empty.
        if (rating == null) {
            return null;
        }

        switch (rating) {
            case G:
                return "G";
            case PG:
                return "PG";
            case PG13:
                return "PG-13";
            case R:
                return "R";
            case NC17:
                return "NC-17";
            case TVY:
                return "TV-Y";
            case TVY7:
                return "TV-Y7";
            case TVG:
                return "TV-G";
            case TVPG:
                return "TV-PG";
            case TV14:
                return "TV-14";
            case TVMA:
                return "TV-MA";
        }

        // Reached only by a FilmRating constant that the switch does not handle.
        throw new IllegalArgumentException("Unknown FilmRating: " + rating);
    }
}
