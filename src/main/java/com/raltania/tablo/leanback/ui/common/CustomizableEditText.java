/*
 * Lets a listener see each pre-IME key event first and consume it before the normal EditText
 * handling runs.
 */
package com.raltania.tablo.leanback.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An {@link AppCompatEditText} that lets a client intercept
 * {@link #onKeyPreIme(int, KeyEvent)} through a provided listener.
 */
public class CustomizableEditText extends AppCompatEditText {
    public CustomizableEditText(Context context) {
        super(context);
    }

    public CustomizableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface CustomizableEditTextListener {
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    private CustomizableEditTextListener mListener;
    public void setListener(CustomizableEditTextListener listener) {
        mListener = listener;
    }

    /**
     * Guards against re-entry: if the listener's callback leads back into onKeyPreIme on this same
     * view, an IllegalStateException is thrown instead of recursing.
     */
    private boolean mInPreIme = false;
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (mInPreIme) throw new IllegalStateException("Cycle detected in onKeyPreIme");
        mInPreIme = true;
        // A listener that returns true consumes the event, so super.onKeyPreIme is skipped; the
        // flag is cleared on both return paths.
        if (mListener != null && mListener.onKeyPreIme(keyCode, event)) {
            mInPreIme = false;
            return true;
        }
        mInPreIme = false;
        return super.onKeyPreIme(keyCode, event);
    }
}
