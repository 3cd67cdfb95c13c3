/*
 * A focusable channel cell that shows the call sign and channel number twice: a plain pair of
 * labels and a tuned pair. setTuned relays a boolean stream into mIsTuned. On each tick of the
 * shared animator, the cell reads the latest value and either fades the tuned labels in with the
 * animated fraction or hides them. The update listener is registered only while the view is
 * attached, and the tuned labels reset to alpha 0 on attach and on detach.
 */
package com.raltania.tablo.leanback.ui.livetv.schedule;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltania.common.utils.MathUtil;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.tablo.leanback.R;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public final class GutterView extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Focus enlarges the cell by 5% on both axes, and a scale of 1 restores it on focus loss.
     */
    private static final float FOCUSED_SCALE = 1.05f;

    private View mView;

    private TextView mCallSign;
    private TextView mCallSignTuned;
    private TextView mChannelNumber;
    private TextView mChannelNumberTuned;

    /**
     * Holds the latest tuned state that animation ticks read. Because it starts at false, the
     * tuned labels stay hidden until setTuned supplies a value.
     */
    private BehaviorSubject<Boolean> mIsTuned;

    private CompositeDisposable mDisposable;

    private ValueAnimator mAnimator;

    public GutterView(Context context) {
        super(context);
        init();
    }

    public GutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GutterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GutterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // With attachToRoot true, inflate returns this view itself, so the later focus animation
        // scales the whole cell.
        mView = LayoutInflater.from(getContext()).inflate(R.layout.leanback_view_livetv_gutter, this, true);

        mCallSign = mView.findViewById(R.id.callSign);
        mChannelNumber = mView.findViewById(R.id.channelNumber);
        mCallSignTuned = mView.findViewById(R.id.callSignTuned);
        mChannelNumberTuned = mView.findViewById(R.id.channelNumberTuned);

        mIsTuned = BehaviorSubject.createDefault(false);

        setClipChildren(false);

        setFocusable(true);
    }

    public void setCallSign(String callSign) {
        mCallSign.setText(callSign);
        mCallSignTuned.setText(callSign);
    }

    public void setChannelNumber(String channelNumber) {
        mChannelNumber.setText(channelNumber);
        mChannelNumberTuned.setText(channelNumber);
    }

    /**
     * Disposes the previous subscriptions first so that an earlier observable stops writing into
     * mIsTuned. The new relay is kept in mDisposable so the next call can cancel it.
     */
    public void setTuned(Observable<Boolean> tunedObservable) {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }

        mDisposable = new CompositeDisposable();
        mDisposable.add(setupBindings());

        mDisposable.add(ObservableExtensionsKt.relayValues(tunedObservable, mIsTuned));

        requestLayout();
    }

    /**
     * Detaches from the previous animator first so this view never receives updates from two
     * animators. The animator must not be null. A cell not yet attached is registered on attach.
     */
    public void setTunerAnimator(ValueAnimator animator) {
        if (mAnimator != null) {
            mAnimator.removeUpdateListener(this);
        }

        mAnimator = animator;
        // When the view is detached, onAttachedToWindow adds the listener later, so it is never
        // registered twice.
        if (isAttachedToWindow()) {
            mAnimator.addUpdateListener(this);
        }
    }

    private Disposable setupBindings() {
        CompositeDisposable disposable = new CompositeDisposable();
        return disposable;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mAnimator != null) {
            mAnimator.addUpdateListener(this);
        }

        // The tuned labels start fully transparent and become visible only through animator
        // updates.
        setTunedLabelsAlpha(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mAnimator != null) {
            mAnimator.removeUpdateListener(this);
        }

        setTunedLabelsAlpha(0);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        if (gainFocus) {
            mView.animate().scaleX(FOCUSED_SCALE).scaleY(FOCUSED_SCALE).start();
        } else {
            mView.animate().scaleX(1).scaleY(1).start();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // Alpha stays 0 unless the cell is tuned, so untuned cells end each tick with hidden,
        // transparent tuned labels.
        float alpha = 0;
        float fraction = animator.getAnimatedFraction();

        float lerp = MathUtil.lerp(0, 1, fraction);

        // Unboxing getValue relies on the subject having a default value, which
        // createDefault(false) provides.
        if (!mIsTuned.getValue()) {
            hideTunedLabels();
        } else {
            showTunedLabels();
            alpha = lerp;
        }

        setTunedLabelsAlpha(alpha);

        invalidate();
    }

    private void setTunedLabelsAlpha(float alpha) {
        mCallSignTuned.setAlpha(alpha);
        mChannelNumberTuned.setAlpha(alpha);
    }

    private void hideTunedLabels() {
        mCallSignTuned.setVisibility(View.GONE);
        mChannelNumberTuned.setVisibility(View.GONE);
    }

    private void showTunedLabels() {
        mCallSignTuned.setVisibility(View.VISIBLE);
        mChannelNumberTuned.setVisibility(View.VISIBLE);
    }

}
