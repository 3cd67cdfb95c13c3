/*
 * Shows a UserException as text: the view inflates an error layout into itself and writes the
 * exception's localized message into a label. Every constructor runs init, so the label is bound
 * whichever constructor the framework or caller uses. After that, setError may be called any
 * number of times; each call replaces the text.
 */
package com.raltania.tablo.leanback.ui.recordings.showdetails.airingdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;

public final class RecordedAiringDetailsErrorView extends FrameLayout {
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_recorded_airing_details_error;

    private TextView mErrorLabel;

    public RecordedAiringDetailsErrorView(Context context) {
        super(context);
        init();
    }

    public RecordedAiringDetailsErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordedAiringDetailsErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordedAiringDetailsErrorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        // The lookup must come after inflate, since the label only exists once the layout has been
        // added to this view.
        mErrorLabel = findViewById(R.id.errorLabel);
    }

    public void setError(final UserException e) {
        // The message is resolved with this view's Context, so it follows that context's locale
        // and resources.
        final String error = e.getLocalizedMessage(getContext());
        mErrorLabel.setText(error);
    }
}
