package com.raltania.tablo.ui.common;

import android.view.View;

/**
 * Holds a view that a recycler hands out and takes back.
 */
public class ViewHolder {
    /**
     * The same view for the holder's whole life.
     */
    private final View mView;

    public ViewHolder(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }
}
