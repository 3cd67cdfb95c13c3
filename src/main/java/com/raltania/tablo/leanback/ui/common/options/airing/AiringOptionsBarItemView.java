/*
 * A row with an icon, a name label and a value label for one recording offset option. Each
 * constructor inflates the layout into this view and caches the three child views, so the setters
 * can be called right after construction.
 */
package com.raltania.tablo.leanback.ui.common.options.airing;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltania.tablo.leanback.R;

/**
 * Displays the image, name and value (start or end offset) of a recording option.
 */
public class AiringOptionsBarItemView extends RelativeLayout {

    /**
     * The layout must contain views with the ids option_image, option_name and option_value; if
     * one is missing, the matching setter fails with a NullPointerException.
     */
    private static final int LAYOUT_RESOURCE_ID = R.layout.airing_options_bar_item_view;

    private ImageView mOptionImage;
    private TextView mOptionName;
    private TextView mOptionValue;

    public AiringOptionsBarItemView(Context context) {
        super(context);
        init();
    }

    public AiringOptionsBarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AiringOptionsBarItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AiringOptionsBarItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor calls this. The layout is attached to this view before the lookups, which
     * is what lets findViewById find the children.
     */
    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        mOptionImage = findViewById(R.id.option_image);
        mOptionName = findViewById(R.id.option_name);
        mOptionValue = findViewById(R.id.option_value);
    }

    /**
     * resId is a drawable resource here, while setName takes a string resource and setValue takes
     * text that is already formatted.
     */
    public void setImage(int resId) {
        mOptionImage.setImageResource(resId);
    }

    public void setName(int resId) {
        mOptionName.setText(resId);
    }

    public void setValue(String value) {
        mOptionValue.setText(value);
    }
}
