/*
 * Hosts popup content over a blurred copy of another view. initialize inflates the popup layout
 * into this view and keeps its blurring layout and content frame. setUnderlyingView passes the
 * view to blur to the blurring layout, and setContentView puts the content in the frame. Key
 * events are offered to an optional delegate before normal dispatch.
 */
package com.raltania.tablo.leanback.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.DispatchKeyDelegate;

/**
 * Base class which provides a popup with a blurred snapshot of the underlying view in its
 * background.
 *
 * Subclasses need to call {@link #setContentView(View)} themselves to set the content.
 */
public class PopupView extends RelativeLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.popup_layout;
    private BlurringLayout mBlurringLayout;
    private FrameLayout mFrameLayout;
    private View mContentView;

    private DispatchKeyDelegate mKeyDelegate;

    public PopupView(Context context) {
        super(context);
        initialize(context);
    }

    public PopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public PopupView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing this as the root attaches the inflated views as children, so the lookups below
        // search inside them.
        inflater.inflate(LAYOUT_RESOURCE_ID, this);

        mBlurringLayout = findViewById(R.id.blurringLayout);
        mFrameLayout = findViewById(R.id.contentLayout);
    }

    public void setDispatchKeyDelegate(DispatchKeyDelegate dispatchKeyDelegate) {
        mKeyDelegate = dispatchKeyDelegate;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The delegate sees every key event first; when it returns true the event is consumed and
        // the children never receive it.
        if (mKeyDelegate != null && mKeyDelegate.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setUnderlyingView(View underlyingView) {
        mBlurringLayout.setBlurredView(underlyingView);
    }

    public void setContentView(View contentView) {
        // Removing the previous view first keeps at most one view set through this method in the
        // frame at a time.
        if(mContentView != null) {
            mFrameLayout.removeView(mContentView);
            mContentView = null;
        }

        mContentView = contentView;
        // addView throws if the view already has a parent, so a view must be detached before it is
        // passed here.
        mFrameLayout.addView(mContentView);
    }
}
