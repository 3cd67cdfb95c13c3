/*
 * Collects a postal code from a single centred text field and reports the outcome to an optional
 * listener. Editing is capped at ten characters and upper-cased as it is typed. Submitting, by the
 * IME done action or a click key, checks the code with LocationUtil: an invalid code shows the tip
 * text, and a valid one calls onSubmit and hides the keyboard. The tip is hidden again as soon as
 * the typed text becomes valid. Back pressed while the keyboard has the key event dismisses the
 * keyboard and calls onCancel. Focus search is pinned to the field, so directional navigation
 * never leaves it.
 */
package com.raltania.tablo.leanback.ui.location;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.raltania.common.utils.LocationUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.CustomizableEditText;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.ui.util.UiUtils;

public class PostalCodeInputView extends LinearLayout {
    private static final String TAG = "EditLocPostalCodeView";
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_edit_location_postal;

    private TextView mTitleView;
    private CustomizableEditText mPostalCodeInput;
    private TextView mTipText;
    private InputMethodManager mInputMethodManager;
    /**
     * May be null; every callback checks it before use.
     */
    private PostalCodeInputViewListener mListener;

    public interface PostalCodeInputViewListener {
        void onSubmit(String postalCode);
        void onCancel();
    }

    public PostalCodeInputView(Context context) {
        super(context);
        initialize(context);
    }

    public PostalCodeInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PostalCodeInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public PostalCodeInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    /**
     * Inflates the layout and sets up the title, tip and input field, attaching text,
     * editor-action, focus and pre-IME key listeners to the field.
     */
    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LAYOUT_RESOURCE_ID, this);

        String locationType = EditLocationUtil.getLocalizedLocationType(context);

        mTipText = findViewById(R.id.tipText);
        mTipText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        mTitleView = findViewById(R.id.titleView);
        mTitleView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.common_body_font));
        mTitleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mTitleView.setText(context.getString(R.string.edit_location_postal_code_dialog_title, locationType));

        mPostalCodeInput = findViewById(R.id.postalCodeInput);
        mPostalCodeInput.setTypeface(ResourcesCompat.getFont(getContext(), R.font.common_body_font));
        mPostalCodeInput.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mPostalCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                PostalCodeInputView.this.onTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mPostalCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is null for pure IME actions, so it is null-checked before its key
                // code is read; only the key-down of a click key counts, so one press submits
                // once.
                boolean isClickToSubmit = event != null && KeyEventUtil.isClick(event.getKeyCode()) && KeyEventUtil.isKeyDown(event);
                boolean isImeAction = actionId == EditorInfo.IME_ACTION_DONE;
                boolean isSubmit = isClickToSubmit || isImeAction;

                if (!isSubmit) {
                    return false;
                }

                // Invalid input consumes the action and leaves the keyboard open so the user can
                // correct it.
                String postalCode = mPostalCodeInput.getText().toString();
                if (!LocationUtil.postalCodeIsValid(postalCode)) {
                    mTipText.setVisibility(View.VISIBLE);
                    return true;
                }

                if (mListener != null) {
                    mListener.onSubmit(postalCode);
                }

                // The keyboard is hidden only after a valid submit has been reported to the
                // listener.
                mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
        mPostalCodeInput.setSingleLine();
        mPostalCodeInput.setImeOptions(4102);
        // The length filter runs first, then AllCaps, so typed "ab12" is stored as "AB12" and
        // anything past ten characters is dropped.
        mPostalCodeInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(10),
                new InputFilter.AllCaps()
        });
        mPostalCodeInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Opens the keyboard whenever the field gains focus; nothing here closes it
                    // when focus is lost.
                    mInputMethodManager.showSoftInput(v, 0);
                }
            }
        });
        mPostalCodeInput.setListener(new CustomizableEditText.CustomizableEditTextListener() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Catches back before the IME handles it; only the key-down counts, so one back
                // press cancels once, and returning true consumes the event.
                if (KeyEventUtil.isBack(event.getKeyCode()) && KeyEventUtil.isKeyDown(event)) {
                    UiUtils.dismissInputMethodIfNeeded(mPostalCodeInput);

                    if (mListener != null) {
                        mListener.onCancel();
                    }

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Only hides the tip; it is shown again only by a failed submit, not while the user is typing.
     */
    private void onTextChanged(CharSequence text) {
        String postalCode = text.toString();
        boolean isValid = LocationUtil.postalCodeIsValid(postalCode);

        if (isValid) {
            mTipText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ignores the focused view and direction and always returns the input field, so D-pad moves
     * never take focus out of it.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        return mPostalCodeInput;
    }

    /**
     * Replaces any earlier listener; passing null turns off both callbacks.
     */
    public void setListener(PostalCodeInputViewListener listener) {
        mListener = listener;
    }
}
