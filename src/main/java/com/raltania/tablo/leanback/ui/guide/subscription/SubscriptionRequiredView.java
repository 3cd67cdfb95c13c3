/*
 * A frame that holds the subscription-required layout and exposes its subscribe button and back
 * key to a controller. All four constructors call init, which inflates the layout and finds the
 * button. bindSubscribeNow wires a click action to that button. dispatchKeyEvent passes back key
 * events to an optional listener first, and lets it consume them.
 */
package com.raltania.tablo.leanback.ui.guide.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledButton;
import com.raltania.tablo.ui.common.OnBackPressListener;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.viewmodel.action.VMAction0;

import io.reactivex.rxjava3.disposables.Disposable;

public final class SubscriptionRequiredView extends FrameLayout {
    private static final String TAG = "SubscriptionRequiredVie";

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_subscription_required;

    @Nullable private OnBackPressListener mOnBackPressListener;
    private StyledButton mSubscribeNowButton;

    public SubscriptionRequiredView(Context context) {
        super(context);
        init();
    }

    public SubscriptionRequiredView(Context context,
                                    AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubscriptionRequiredView(Context context,
                                    AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SubscriptionRequiredView(Context context,
                                    AttributeSet attrs,
                                    int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Passing this as the root attaches the inflated children directly to the frame.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        // The button is looked up once and reused by bindSubscribeNow, so the layout must contain
        // a view with id subscribeNow.
        mSubscribeNowButton = findViewById(R.id.subscribeNow);
    }

    public Disposable bindSubscribeNow(VMAction0<Void> action) {
        // The returned Disposable ends the click binding, and the caller must dispose it.
        return VMActions.bindClickAction0(action, mSubscribeNowButton);
    }

    public void setOnBackPressListener(@Nullable OnBackPressListener onBackPressListener) {
        mOnBackPressListener = onBackPressListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no listener set, back events go straight to normal dispatch.
        if (mOnBackPressListener != null &&
                KeyEventUtil.isBack(event, 0)) {
            // The event is consumed only when the listener reports it handled the press. A false
            // result falls through to the default handling below.
            if (mOnBackPressListener.onBackPressed()) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
