/*
 * A focusable show grid cell that inflates a layout holding a background, a title and a status
 * indicator, and renders its show through two RxJava subjects. bindShow pushes the show into
 * mShow. The show is mapped through the subclass's onGetViewStateForShow and handed, together with
 * mViewState (which starts as Loading), to relayValues. A second subscription renders mViewState
 * on the main thread by dispatching to the subclass's loading, error or ready hook, and unbindShow
 * disposes both. Focus changes fade the title, scale the container and, where fast alpha
 * compositing is supported, animate elevation, while clicks and keys go to optional listeners with
 * the current show.
 */
package com.raltania.tablo.leanback.ui.showgrid.item;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.raltania.common.platform.Platform;
import com.raltania.common.platform.PlatformFeature;
import com.raltania.common.utils.MathUtil;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.viewmodel.showgrid.ShowElementViewData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Subclasses supply the show-to-ViewState mapping and the three rendering hooks; Show is the bound
 * data type passed to listeners and carried by Ready.
 */
public abstract class ShowGridItemView<Show extends ShowElementViewData> extends RelativeLayout {
    /**
     * The result is returned from the view's OnKeyListener, so returning true consumes the event
     * and stops the framework's default key handling for this view.
     */
    public interface OnShowCellViewKeyListener<Show extends ShowElementViewData> {
        boolean onShowKey(View view, Show show, KeyEvent keyEvent);
    }

    public interface OnShowCellViewClickedListener<Show extends ShowElementViewData> {
        void onShowClicked(View view, Show show);
    }

    /**
     * The set of render states is closed: the private constructor lets only classes nested in
     * ShowGridItemView extend it, and Loading, Error and Ready are the ones declared.
     */
    public static abstract class ViewState {
        private ViewState() {

        }

        public boolean isReady() {
            return this instanceof Ready;
        }

        public boolean isError() {
            return this instanceof Error;
        }

        public boolean isLoading() {
            return this instanceof Loading;
        }

        public static final class Loading extends ViewState {
            public Loading() {

            }
        }

        public static final class Error extends ViewState {
            public Error() {

            }
        }

        /**
         * Declares its own type parameter, independent of the outer Show because the class is
         * static; onUpdateReadyState receives it as Ready<Show>.
         */
        public static final class Ready<Show> extends ViewState {
            private final Show mShow;

            public Ready(Show show) {
                mShow = show;
            }

            public Show getShow() {
                return mShow;
            }
        }

        /**
         * The cast is unchecked, so a wrong target type only fails with ClassCastException where
         * the result is used; the update methods check isReady or isError before calling it.
         */
        @SuppressWarnings("unchecked")
        public <T extends ViewState> T cast() {
            return (T) this;
        }
    }

    /**
     * Milliseconds, shared by the title fade, the container scale and the elevation animation so
     * all three run in step.
     */
    private static final long CROSSFADE_DURATION = 250;
    /**
     * Density-independent values, converted to pixels on every use by the getters below.
     */
    private static final float NORMAL_ELEVATION_DIP = 2;
    private static final float FOCUSED_ELEVATION_DIP = 20;
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_show_grid_item;

    private RelativeLayout mRootContainer;
    private ShowGridItemBackgroundView mBackgroundView;
    private TextView mTitleView;
    private ShowGridItemStatusIndicator mStatusIndicator;

    /**
     * Both listeners may be null; the click and key handlers check before calling them.
     */
    private OnShowCellViewKeyListener<Show> mShowOnShowCellViewKeyListener;
    private OnShowCellViewClickedListener<Show> mOnShowCellViewClickedListener;

    /**
     * Created without a default, so getValue() is null until the first bindShow and the click and
     * key handlers pass null before then.
     */
    private BehaviorSubject<Show> mShow;
    /**
     * Starts as Loading and keeps its last value through unbindShow, so a new rendering
     * subscription immediately replays the last emitted state.
     */
    private BehaviorSubject<ViewState> mViewState;

    /**
     * Holds the bindings from the latest bindShow; unbindShow is what disposes them.
     */
    private Disposable mDisposable;

    public ShowGridItemView(Context context) {
        super(context);
        init();
    }

    public ShowGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowGridItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ShowGridItemView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * Shared by every constructor; the layout must be inflated before the findViewById calls, and
     * the subjects exist before any listener can read them.
     */
    private void init() {
        // Inflate the layout
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        mShow = BehaviorSubject.create();
        mViewState = BehaviorSubject.createDefault(new ViewState.Loading());

        // Get references to the views in the layout
        mRootContainer = findViewById(R.id.root_container);
        mBackgroundView = findViewById(R.id.show_item_background);
        mTitleView = findViewById(R.id.show_item_title);
        mStatusIndicator = findViewById(R.id.show_item_status);

        // Setup focusability
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Disable clipping for shadow rendering
        setClipChildren(false);
        // Also lets the 1.2x scaled root container draw past this view's bounds.
        setClipToPadding(false);

        // Setup click listener
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnShowCellViewClickedListener != null) {
                    // Passes the current value of mShow, so the click reports the most recently
                    // bound show.
                    mOnShowCellViewClickedListener.onShowClicked(view, mShow.getValue());
                }
            }
        });

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (mShowOnShowCellViewKeyListener != null) {
                    return mShowOnShowCellViewKeyListener.onShowKey(view, mShow.getValue(), keyEvent);
                }

                // Not consumed, so the framework continues its normal key handling.
                return false;
            }
        });

        // Customize for platform and update UI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && supportFastAlphaComposition()) {
            // View.setElevation exists only from Lollipop, and elevation is set only when the
            // platform reports fast alpha compositing.
            setCellElevation(getNormalElevationPixels());
        }

        // Single-line text is what lets the marquee or end ellipsis below take effect.
        mTitleView.setSingleLine();

        if (supportFastAlphaComposition()) {
            // Customize the shadow for the title view
            float shadowRadius = getResources().getDimension(R.dimen.show_cell_title_shadow_radius);
            float shadowOffsetX = getResources().getDimension(R.dimen.show_cell_title_shadow_offset_x);
            float shadowOffsetY = getResources().getDimension(R.dimen.show_cell_title_shadow_offset_y);
            int shadowColor = ContextCompat.getColor(getContext(), R.color.black_alpha75);
            mTitleView.setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor);
            mTitleView.setHorizontalFadingEdgeEnabled(true);
            mTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A limit of -1 repeats the marquee indefinitely; it only scrolls while the title is
            // selected, which onFocusChanged toggles.
            mTitleView.setMarqueeRepeatLimit(-1);
        } else {
            // Plain ellipsis instead of marquee
            mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * The show is emitted before subscribing; mShow replays it, so the new bindings map and render
     * it right away.
     */
    public void bindShow(Show show) {
        mShow.onNext(show);
        mDisposable = setupBindings();
    }

    /**
     * Resets the background and the status to BLANK with progress 0 and then disposes the
     * bindings; mShow and mViewState keep their values for the next bindShow.
     */
    public void unbindShow() {
        mBackgroundView.unbindBackgroundInfo();
        mStatusIndicator.update(ShowGridItemStatusIndicator.State.BLANK, 0);
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    public void setOnShowCellViewClickedListener(OnShowCellViewClickedListener<Show> showCellViewClickedListener) {
        mOnShowCellViewClickedListener = showCellViewClickedListener;
    }

    public void setShowOnShowCellViewKeyListener(OnShowCellViewKeyListener<Show> showOnShowCellViewKeyListener) {
        mShowOnShowCellViewKeyListener = showOnShowCellViewKeyListener;
    }

    /**
     * Grouping both subscriptions lets one dispose in unbindShow stop the mapping and the
     * rendering together.
     */
    private Disposable setupBindings() {
        CompositeDisposable compositeDisposable = new CompositeDisposable();

        compositeDisposable.add(bindViewStateProperty());
        compositeDisposable.add(bindViewState());

        return compositeDisposable;
    }

    /**
     * Maps every emitted show through the subclass hook and hands that stream, together with
     * mViewState, to the relayValues extension; mViewState is the subject that bindViewState
     * renders from.
     */
    private Disposable bindViewStateProperty() {
        return ObservableExtensionsKt.relayValues(
                mShow.map(this::viewStateForShow),
                mViewState
        );
    }

    private Disposable bindViewState() {
        // View changes must run on the UI thread, so states emitted on any thread are moved to the
        // main thread before rendering.
        return mViewState.observeOn(AndroidSchedulers.mainThread()).subscribeWith(new safeDisposableObserver<ViewState>() {
            @Override
            public void onNext(ViewState viewState) {
                updateViewState(viewState);
            }
        });
    }

    protected ViewState viewStateForShow(Show show) {
        return onGetViewStateForShow(show);
    }

    /**
     * Anything neither Ready nor Loading takes the error path, and that path throws unless the
     * state is Error.
     */
    private void updateViewState(ViewState viewState) {
        if (viewState.isReady()) {
            updateReadyState(viewState);
        } else if (viewState.isLoading()) {
            updateLoadingState(viewState);
        } else {
            updateErrorState(viewState);
        }
    }

    /**
     * The isReady check repeats the caller's so the unchecked cast to Ready is only reached with a
     * Ready instance.
     */
    private void updateReadyState(ViewState viewState) {
        if (viewState.isReady()) {
            onUpdateReadyState(viewState.cast());
        } else {
            throw new IllegalStateException("Cannot update ready state for view state: " + viewState);
        }
    }

    private void updateErrorState(ViewState viewState) {
        if (viewState.isError()) {
            onUpdateErrorState(viewState.cast());
        } else {
            throw new IllegalStateException("Cannot update error state for view state: " + viewState);
        }
    }

    /**
     * Passes the state on uncast, unlike the ready and error paths.
     */
    private void updateLoadingState(ViewState viewState) {
        onUpdateLoadingState(viewState);
    }

    /**
     * Writes the background and the title directly, outside the ViewState pipeline.
     */
    public void setShowInfo(String title, ShowGridItemBackgroundView.BackgroundInfo backgroundInfo) {
        mBackgroundView.bindBackgroundInfo(backgroundInfo);
        mTitleView.setText(title);
    }

    /**
     * Same as the two-argument form with a progress of 0.
     */
    public void setShowState(ShowGridItemStatusIndicator.State state) {
        mStatusIndicator.update(state, 0);
    }

    public void setShowState(ShowGridItemStatusIndicator.State state, int progress) {
        mStatusIndicator.update(state, progress);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Fade the title in / out
        mTitleView.animate()
                .alpha(gainFocus ? 1.0f : 0.0f)
                .setDuration(CROSSFADE_DURATION)
                .start();

        // Select the title so the marquee runs while focused
        mTitleView.setSelected(gainFocus);

        // Scale the root container in / out
        mRootContainer.animate()
                .scaleX(gainFocus ? 1.20f : 1)
                .scaleY(gainFocus ? 1.20f : 1)
                .setDuration(CROSSFADE_DURATION)
                .start();

        // Update the elevation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && supportFastAlphaComposition()) {
            // Endpoints are fixed by direction: gaining focus goes from normal to focused and
            // losing focus goes back, whatever the elevation is when the animation starts.
            float startingElevation = gainFocus ? getNormalElevationPixels() : getFocusedElevationPixels();
            float targetElevation = gainFocus ? getFocusedElevationPixels() : getNormalElevationPixels();

            // The background's animator is used for its timing; on each frame the listener applies
            // the interpolated elevation to both the background and the status indicator.
            mBackgroundView.animate()
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            // The fraction runs from 0 to 1 over CROSSFADE_DURATION; at 0.5 while
                            // gaining focus the elevation sits midway between the 2dp and 20dp
                            // pixel values, the equivalent of 11dp.
                            float alpha = valueAnimator.getAnimatedFraction();
                            float updatedElevation = MathUtil.lerp(
                                    startingElevation,
                                    targetElevation,
                                    alpha
                            );

                            // Set the updated elevation
                            ShowGridItemView.this.setCellElevation(updatedElevation);
                        }
                    })
                    .setDuration(CROSSFADE_DURATION)
                    .start();
        }
    }

    /**
     * The background and the status indicator always get the same value; setElevation needs API
     * 21, which is why both callers check for Lollipop first.
     */
    private void setCellElevation(float elevation) {
        mBackgroundView.setElevation(elevation);
        mStatusIndicator.setElevation(elevation);
    }

    private float getNormalElevationPixels() {
        return UiUtils.convertDpToPixel(getContext(), NORMAL_ELEVATION_DIP);
    }

    private float getFocusedElevationPixels() {
        return UiUtils.convertDpToPixel(getContext(), FOCUSED_ELEVATION_DIP);
    }

    /**
     * Evaluated on every call rather than cached; it gates the elevation, the title shadow and the
     * marquee.
     */
    private boolean supportFastAlphaComposition() {
        return Platform.currentPlatform().supportsFeature(PlatformFeature.FAST_ALPHA_COMPOSITING);
    }

    /**
     * Called through viewStateForShow for each show that mShow emits after bindShow.
     */
    protected abstract ViewState onGetViewStateForShow(Show show);

    /**
     * These rendering hooks run on the main thread for each state that mViewState emits while
     * bound.
     */
    protected abstract void onUpdateLoadingState(ViewState loading);

    protected abstract void onUpdateErrorState(ViewState error);

    protected abstract void onUpdateReadyState(ViewState.Ready<Show> ready);
}
