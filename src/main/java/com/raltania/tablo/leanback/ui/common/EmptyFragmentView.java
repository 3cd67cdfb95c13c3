/*
 * Inflates a title and message layout into itself and makes itself focusable, so key events can
 * reach it. Back key-down events go to an optional listener before normal dispatch. The title is
 * set as plain text, while the message is parsed as HTML.
 */
package com.raltania.tablo.leanback.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.common.HtmlCompat;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.OnBackPressListener;
import com.raltania.tablo.ui.util.KeyEventUtil;

public class EmptyFragmentView extends FrameLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.fragment_empty;
    private TextView mTitleView;
    private TextView mMessageView;

    private OnBackPressListener mOnBackPressListener;

    public EmptyFragmentView(@NonNull Context context) {
        super(context);
        initialize(context);
    }

    public EmptyFragmentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public EmptyFragmentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public EmptyFragmentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    /**
     * Each constructor calls this, so the text views are bound before any setter can run.
     */
    public void initialize(Context context) {
        inflate(context, LAYOUT_RESOURCE_ID, this);
        // Focusability lets the view itself sit on the focus path, so dispatchKeyEvent can receive
        // keys even if the layout has no focusable child.
        setFocusable(true);

        mTitleView = findViewById(R.id.emptyFragmentTitleView);
        mMessageView = findViewById(R.id.emptyFragmentMessageView);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only events that KeyEventUtil.isBack matches with ACTION_DOWN are offered to the
        // listener; everything else, and any Back event the listener declines, goes to super.
        if (KeyEventUtil.isBack(event, KeyEvent.ACTION_DOWN)) {
            if (mOnBackPressListener != null && mOnBackPressListener.onBackPressed()) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void setOnBackPressListener(OnBackPressListener onBackPressListener) {
        mOnBackPressListener = onBackPressListener;
    }

    public void setTitleText(String title) {
        mTitleView.setText(title);
    }

    public void setMessageText(String message) {
        // HtmlCompat.fromHtml parses the message, so markup in the text is rendered as styled text
        // rather than shown literally.
        mMessageView.setText(HtmlCompat.fromHtml(message));
    }
}
