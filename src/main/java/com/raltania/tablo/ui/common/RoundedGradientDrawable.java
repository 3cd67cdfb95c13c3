package com.raltania.tablo.ui.common;

import android.graphics.drawable.GradientDrawable;

// GradientDrawable that keeps its own copy of the last color set, readable through getHackedColor()
public class RoundedGradientDrawable extends GradientDrawable {
    private int mColor;

    @Override
    public void setColor(int argb) {
        mColor = argb;
        super.setColor(argb);
    }

    public void setHackedColor(int argb) {
        setColor(argb);
    }

    public int getHackedColor() {
        return mColor;
    }
}
