/*
 * Horizontal list of recorded airings that accepts only a RecordedAiringListAdapter and hooks two
 * optional callbacks into the view lifecycle. A TunerAnimationController set here is started each
 * time the view attaches to a window and stopped when it detaches, and an OnMeasureChangeListener
 * hears every measure pass.
 */
package com.raltania.tablo.leanback.ui.recordings.airings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.leanback.ui.widgets.list.HorizontalRecyclerView;

/**
 * Horizontal list of recorded airings.  Only accepts a {@link RecordedAiringListAdapter}.
 */
public final class RecordedAiringRecyclerView extends HorizontalRecyclerView {

    public interface TunerAnimationController {
        void startTunerAnimator();
        void stopTunerAnimator();
    }

    public interface OnMeasureChangeListener{
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);
    }

    /**
     * Both fields are optional; while one is null, the matching lifecycle hook below skips its
     * callback.
     */
    private TunerAnimationController mTunerAnimationController;
    private OnMeasureChangeListener mOnMeasureChangeListener;

    public RecordedAiringRecyclerView(Context context) {
        super(context);
        init();
    }

    public RecordedAiringRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public RecordedAiringRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor path; the two-argument constructor reaches it twice, once
     * through the three-argument constructor and then directly, so its work must stay harmless to
     * repeat.
     */
    private void init() {
        setWindowAlignmentPreferKeyLineOverLowEdge(false);
    }

    // The controller starts the tuner icon animation in onAttachedToWindow
    // and stops it in onDetachedFromWindow.
    public void setTunerAnimationController(TunerAnimationController tunerAnimationController) {
        mTunerAnimationController = tunerAnimationController;
    }

    public void setOnMeasureChangeListener(OnMeasureChangeListener onMeasureChangeListener) {
        mOnMeasureChangeListener = onMeasureChangeListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mTunerAnimationController != null) {
            mTunerAnimationController.startTunerAnimator();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTunerAnimationController != null) {
            mTunerAnimationController.stopTunerAnimator() ;
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Any other adapter, including null, ends in an exception, so the adapter cannot be
        // cleared through this method.
        if (!(adapter instanceof RecordedAiringListAdapter)) {
            throw new IllegalArgumentException("This HorizontalRecyclerView doesn't supports ["
                    + adapter.getClass().getName() + "].");
        }

        super.setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The listener runs after super has set the measured size, but it receives only the
        // incoming specs, not the measured result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mOnMeasureChangeListener != null) {
            mOnMeasureChangeListener.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
