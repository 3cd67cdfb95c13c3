/*
 * A bar item pairing an icon with a name text and a value text. It is inflated from its layout and
 * offers setters and getters for its content and colors.
 */
package com.raltania.tablo.leanback.ui.common.options.show;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltania.tablo.leanback.R;

public class ShowOptionsBarItemView extends RelativeLayout {
    /**
     * Each constructor calls init, so the icon and text views exist before any setter runs.
     */
    public ShowOptionsBarItemView(Context context) {
        super(context);
        init();
    }

    public ShowOptionsBarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ShowOptionsBarItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShowOptionsBarItemView(Context context, AttributeSet attrs, int defStyle,
            int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private static final int LAYOUT_RESOURCE_ID = R.layout.show_options_bar_item_view;

    private ImageView mOptionImage;
    private TextView mOptionName;
    private TextView mOptionValue;

    /**
     * Records the color last passed to setImageColorFilter so that getCurrentImageColor can return
     * it. It is 0 until the first call, whatever tint the layout itself applies.
     */
    private int mCurrentImageColor;

    private void init() {
        // Inflates into this view first, so the lookups below find the icon and the two text
        // views.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        mOptionImage = findViewById(R.id.option_image);
        mOptionName = findViewById(R.id.option_name);
        mOptionValue = findViewById(R.id.option_value);
    }

    public void setImage(int resId) {
        mOptionImage.setImageResource(resId);
    }

    /**
     * The name comes from a string resource id, while setValue takes text that is already built.
     */
    public void setName(int resId) {
        mOptionName.setText(resId);
    }

    public void setValue(String value) {
        mOptionValue.setText(value);
    }

    public void setNameTextColor(int color) {
        mOptionName.setTextColor(color);
    }

    public int getNameTextColor() {
        // Reads the TextView's color for its current state, so the result also reflects a color
        // set in the layout when no setter has run.
        return mOptionName.getCurrentTextColor();
    }

    public void setValueTextColor(int color) {
        mOptionValue.setTextColor(color);
    }

    public int getValueTextColor() {
        return mOptionValue.getCurrentTextColor();
    }

    public void setImageColorFilter(int color, PorterDuff.Mode mode) {
        // The color is stored before it is applied, keeping getCurrentImageColor in step with the
        // filter on the icon.
        mCurrentImageColor = color;
        mOptionImage.setColorFilter(color, mode);
    }

    public int getCurrentImageColor() {
        return mCurrentImageColor;
    }
}
