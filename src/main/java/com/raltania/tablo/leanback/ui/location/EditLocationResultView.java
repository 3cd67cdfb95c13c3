/*
 * Table that shows a location value and a time zone value beside their labels, with a spinner for
 * an action in progress. initialize inflates the layout into this table, applies fonts to the
 * labels and values, and keeps the two value labels and the spinner for the setters.
 * setIsExecuting meets ExecutingStateView by passing the flag on to the SpinnerLayout.
 */
package com.raltania.tablo.leanback.ui.location;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.SpinnerLayout;
import com.raltania.tablo.ui.rx.ExecutingStateView;

public class EditLocationResultView extends TableLayout implements ExecutingStateView {
    private static final String TAG = "EditLocationResultView";

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_edit_location_result;

    private SpinnerLayout mSpinnerLayout;
    private TextView mLocationValueLabel;
    private TextView mTimeZoneValueLabel;

    public EditLocationResultView(Context context) {
        super(context);
        initialize(context);
    }

    public EditLocationResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        // Initialize view from XML layout file
        // ---------------------------------------------------------------------------------------------
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root adds the layout's views to this table. Every id looked up
        // below must exist in that layout, otherwise findViewById returns null and the setters
        // would fail.
        inflater.inflate(LAYOUT_RESOURCE_ID, this);

        // Setup view
        // ---------------------------------------------------------------------------------------------
        ((TextView) findViewById(R.id.locationNameLabel)).setTypeface(ResourcesCompat.getFont(getContext(), R.font.common_body_font));
        ((TextView) findViewById(R.id.timeZoneNameLabel)).setTypeface(ResourcesCompat.getFont(getContext(), R.font.common_body_font));

        mLocationValueLabel = (TextView) findViewById(R.id.locationValueLabel);
        mLocationValueLabel.setTypeface(ResourcesCompat.getFont(getContext(), R.font.bentonsans_bold));

        mTimeZoneValueLabel = (TextView) findViewById(R.id.timeZoneValueLabel);
        mTimeZoneValueLabel.setTypeface(ResourcesCompat.getFont(getContext(), R.font.bentonsans_bold));

        mSpinnerLayout = (SpinnerLayout) findViewById(R.id.spinnerLayout);
    }

    public void setLocation(String value) {
        mLocationValueLabel.setText(value);
    }

    public void setTimeZone(String value) {
        mTimeZoneValueLabel.setText(value);
    }

    /**
     * The spinner alone shows the executing state, and the value labels keep their text while it
     * is shown.
     */
    public void setIsExecuting(boolean isExecuting) {
        mSpinnerLayout.setIsExecuting(isExecuting);
    }
}
