/*
 * A composite settings row that inflates a label, a value text and a StyledActionButton into
 * itself, then fills the three texts from XML attributes when an AttributeSet is given. The button
 * is the row's only interactive part: click key codes reaching the row go to the button's key
 * handlers, enable state is copied to it, and a click listener set on the row is sent to the
 * button with a warning. Setters and getters act on the inner views directly, which init finds in
 * every constructor.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.rows;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;
import com.raltania.tablo.ui.util.KeyEventUtil;

import timber.log.Timber;

/**
 * Section row showing a label, a value and an action button. Click keys are forwarded to the button.
 */

public class ActionableStatusRowView extends FrameLayout implements SectionRow {

    /**
     * The layout must contain views with ids labelText, valueText and button, because init looks
     * them up by those ids.
     */
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_settings_actionable_status_row;

    private TextView mLabelText;
    private boolean mIsClickable = true;
    private TextView mValueText;
    private StyledActionButton mButtonView;
    private String mHintMessage;

    public ActionableStatusRowView(Context context) {
        super(context);

        init(context, null);
    }

    public ActionableStatusRowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public ActionableStatusRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    public ActionableStatusRowView(Context context, AttributeSet attrs, int defStyle, int styleRes) {
        super(context, attrs, defStyle, styleRes);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Passing this as root attaches the layout's views as children and returns this row, so
        // the lookups below search the row's own subtree.
        View root = inflate(context, LAYOUT_RESOURCE_ID, this);
        // Clipping is turned off so children may draw outside the row's bounds and padding.
        setClipChildren(false);
        setClipToPadding(false);

        mHintMessage = "";

        // Views
        mLabelText = root.findViewById(R.id.labelText);
        mValueText = root.findViewById(R.id.valueText);
        mButtonView = root.findViewById(R.id.button);

        // Apply the XML values
        if (attrs != null) {
            // Attributes are applied only after the views are found, because applyAttributes
            // writes into them.
            applyAttributes(attrs);
        }
    }

    private void applyAttributes(AttributeSet attrs) {
        // No default style attribute or resource is passed, so only the tag's attributes, its
        // style and the theme supply values.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ActionableStatusRowView, 0, 0);
        try {
            // getIndexCount and getIndex visit only the attributes actually present, so an unset
            // attribute leaves the layout's own text in place. A null string is skipped for the
            // same reason.
            for (int i = 0; i < typedArray.getIndexCount(); i++) {
                int attr = typedArray.getIndex(i);
                if (attr == R.styleable.ActionableStatusRowView_labelText) {
                    String text = typedArray.getString(attr);
                    if (text != null) {
                        mLabelText.setText(text);
                    }

                } else if (attr == R.styleable.ActionableStatusRowView_valueText) {
                    String text = typedArray.getString(attr);
                    if (text != null) {
                        mValueText.setText(text);
                    }

                } else if (attr == R.styleable.ActionableStatusRowView_buttonText) {
                    String text = typedArray.getString(attr);
                    if (text != null) {
                        mButtonView.setText(text);
                    }

                } else {
                    // Any other index from this styleable stops construction with an exception, so
                    // a new attribute added to the styleable needs its own branch here.
                    throw new IllegalStateException("Received unknown ModalButtonRowView: " + attr);
                }
            }

        } finally {
            // recycle runs in finally, so the array is released even when the unknown-attribute
            // exception is thrown.
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only keys that KeyEventUtil.isClick accepts are routed to the button, and the button's
        // return value decides whether the event counts as consumed. All other keys get the normal
        // FrameLayout handling.
        if (KeyEventUtil.isClick(keyCode)) {
            return mButtonView.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Up events are split the same way as in onKeyDown, so the button sees both halves of each
        // click.
        if (KeyEventUtil.isClick(keyCode)) {
            return mButtonView.onKeyUp(keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Records the flag and applies it to the row and to the button that handles its clicks.
        mIsClickable = enabled;
        super.setEnabled(enabled);
        mButtonView.setEnabled(enabled);
    }

    public void setLabelText(String text) {
        mLabelText.setText(text);
    }

    public String getLabelText() {
        return mLabelText.getText().toString();
    }

    public void setValueText(String text) {
        mValueText.setText(text);
    }

    /**
     * Reads the view's current text, so it reflects both setValueText and the XML valueText
     * attribute.
     */
    public String getValueText() {
        return mValueText.getText().toString();
    }

    public void setButtonText(String text) {
        mButtonView.setText(text);
    }

    public String getButtonText() {
        return mButtonView.getText().toString();
    }

    public void setHintMessage(String hintMessage) {
        mHintMessage = hintMessage;
    }

    /**
     * Returns the inner button as a plain View; it is the same object that receives the forwarded
     * click keys and the listener.
     */
    public View getButton() {
        return mButtonView;
    }

    public void setButtonClickListener(OnClickListener listener) {
        mButtonView.setOnClickListener(listener);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener goes to the button, where forwarded click keys end up; the row's own click
        // listener is not changed.
        Timber.w("Called ActionableStatusRow.setOnClickListener. This is usually an error. Listener will be applied to the Button instead.");
        setButtonClickListener(l);
    }

    // SectionRow interface
    @Override
    public String getHintMessage() {
        return mHintMessage;
    }
}
