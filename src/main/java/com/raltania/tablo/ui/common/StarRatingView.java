package com.raltania.tablo.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shows a star rating as star glyphs, one per whole star and a half glyph for a half star.
 */
public class StarRatingView extends AppCompatTextView {
    private static final String STAR = "\u2605";
    private static final String HALF_STAR = "\u00bd";

    /**
     * Starts below any real rating, so the first call with a rating of zero or more always sets
     * the text.
     */
    private float mRating = -1f;

    public StarRatingView(Context context) {
        super(context);
    }

    public StarRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StarRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param rating number of stars, in halves (3.5 shows three and a half stars).
     */
    public void setRating(float rating) {
        if (rating == mRating) {
            return;
        }
        mRating = rating;

        // Rounds to the nearest half star: 3.3 gives 7 halves, shown as three stars and a half
        // glyph. Negative ratings show no glyphs.
        int halfStars = Math.max(0, Math.round(rating * 2f));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < halfStars / 2; i++) {
            text.append(STAR);
        }
        if (halfStars % 2 != 0) {
            text.append(HALF_STAR);
        }
        setText(text);
        setContentDescription(rating + " stars");
    }
}
