/*
 * Provides the loading screen's view: a frame holding an inflated title and a progress spinner.
 * The owner sets the title text and may register a back-press listener that gets first claim on
 * back key events. Requests for initial focus land on the spinner when it can take them.
 */
package com.raltania.tablo.leanback.ui.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.OnBackPressListener;
import com.raltania.tablo.ui.util.KeyEventUtil;

public class LoadingFragmentView extends FrameLayout
{
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_loading;

    private TextView mTitle;
    private ProgressBar mProgressBar;

    private OnBackPressListener mOnBackPressListener;

    @SuppressWarnings("unused")
    public LoadingFragmentView(final Context context)
    {
        super(context);

        init();
    }

    @SuppressWarnings("unused")
    public LoadingFragmentView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    @SuppressWarnings("unused")
    public LoadingFragmentView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("unused")
	public LoadingFragmentView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init()
    {
        // Inflates into this frame, so the layout must supply the title and spinner ids looked up
        // below.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        mTitle = findViewById(R.id.title);
        mProgressBar = findViewById(R.id.spinner);
    }

    public void setTitle(@NonNull final String title)
    {
        mTitle.setText(title);
    }

    public void setOnBackPressListener(final OnBackPressListener onBackPressListener)
    {
        mOnBackPressListener = onBackPressListener;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event)
    {
        // A back event is consumed only when a listener is set and reports it handled; otherwise,
        // including when no listener is set, it passes to normal dispatch.
        if (KeyEventUtil.isBack(event, 0))
        {
            if (mOnBackPressListener != null && mOnBackPressListener.onBackPressed())
            {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected boolean onRequestFocusInDescendants(final int direction, final Rect previouslyFocusedRect)
    {
        // Focus goes to the spinner when it accepts it; if it refuses, for example when it is not
        // focusable, the default descendant search runs.
        if (mProgressBar.requestFocus())
        {
            return true;
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
