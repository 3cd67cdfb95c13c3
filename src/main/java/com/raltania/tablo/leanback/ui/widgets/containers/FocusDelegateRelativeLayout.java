/*
 * RelativeLayout whose focus search first asks an optional delegate and then falls back to the
 * normal RelativeLayout search; the fallback can be switched off so that only the delegate
 * decides.
 */
package com.raltania.tablo.leanback.ui.widgets.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout inheritor that allows to customize default focusSearch() behavior.
 */
public class FocusDelegateRelativeLayout extends RelativeLayout {
    private final static String TAG = FocusDelegateRelativeLayout.class.getSimpleName();
    private FocusSearchDelegate mFocusSearchDelegate;
    /**
     * When false and the delegate has no answer, focusSearch returns null instead of searching
     * normally.
     */
    private boolean mFocusSearchViaSuperEnabled = true;

    public FocusDelegateRelativeLayout(Context context) {
        super(context);
    }

    public FocusDelegateRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusDelegateRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FocusDelegateRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FocusSearchDelegate getFocusSearchDelegate() {
        return mFocusSearchDelegate;
    }

    public void setFocusSearchDelegate(FocusSearchDelegate focusSearchDelegate) {
        mFocusSearchDelegate = focusSearchDelegate;
    }

    public boolean isFocusSearchViaSuperEnabled() {
        return mFocusSearchViaSuperEnabled;
    }

    public void setFocusSearchViaSuperEnabled(boolean focusSearchViaSuperEnabled) {
        mFocusSearchViaSuperEnabled = focusSearchViaSuperEnabled;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // A non-null delegate result wins outright, while a null result or no delegate falls
        // through to the super search if it is enabled; with a delegate returning null and the
        // flag false, nothing is found.
        if (mFocusSearchDelegate != null) {
            View nextFocus = mFocusSearchDelegate.focusSearch(focused, direction);
            if (nextFocus != null) {
                return nextFocus;
            }
        }

        return mFocusSearchViaSuperEnabled ? super.focusSearch(focused, direction) : null;
    }

    /**
     * Returns the next view for a direction, or null to defer to the default search.
     */
    public interface FocusSearchDelegate {
        View focusSearch(View focused, int direction);
    }
}
