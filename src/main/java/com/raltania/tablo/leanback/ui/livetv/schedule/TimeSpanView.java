/*
 * Draws one schedule cell for a TimeSpan: a title, a schedule-state colour strip, qualifier
 * content, and a bar whose width is the view width minus the pixels of time left in the span.
 * setTimeSpan pushes the span into a BehaviorSubject and rebuilds a set of Rx bindings. The span
 * maps to a ViewState (Ready, Loading, Error or Empty), which drives text, backgrounds and
 * visibility on the main thread, while a 250 ms timer keeps the bar current. Focus changes run a
 * ValueAnimator that grows the inner root container past this view's bounds and raises its
 * elevation. Bindings exist only while attached, and setConfiguration must be called before a span
 * is shown.
 */
package com.raltania.tablo.leanback.ui.livetv.schedule;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.raltania.common.utils.MathUtil;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.livetv.TimeSpanContentView;
import com.raltania.tablo.model.objects.guide.AiringScheduleState;
import com.raltania.tablo.ui.common.ScrollView2D;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.AiringData;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.TimeSpan;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class TimeSpanView extends FrameLayout {
    // region Constants

    private static final long ANIMATION_DURATION = 250L;

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_livetv_timespan;

    // Period of the timer that recomputes the current-time bar; a quarter second keeps it smooth
    // without a layout on every frame.
    private static final long TIME_INDICATOR_UPDATE_INTERVAL_MILLIS = 250L;

    // endregion Constants

    // region Fields

    private ScheduleViewLayout.Configuration mConfiguration;

    private View mCurrentTimeIndicator;

    private TextView mTitle;

    private View mTitleFader;

    private ViewGroup mTimeSpanContentContainer;

    private TimeSpanContentView mTimeSpanContent;

    private View mEmptyBackground;

    private View mScheduleStateIndicator;

    private boolean mHighPerformanceMode;

    // Holds the latest span; its synchronous getValue() is read by updateCurrentTimeIndicator
    // outside any subscription.
    private BehaviorSubject<TimeSpan> mSpan;

    // Starts as Empty, so the visibility bindings have a state to render before any span arrives.
    private BehaviorSubject<ViewState> mViewState;

    private ViewGroup mRootContainer;

    // Composite of all bindings from setupBindings; it is non-null only while bound and is
    // disposed before being replaced.
    private Disposable mSubscription;

    private ValueAnimator.AnimatorUpdateListener mUpdateListener;

    private ValueAnimator mAnimator;

    // endregion Fields

    // region Constructors

    public TimeSpanView(Context context) {
        super(context);
        init();
    }

    public TimeSpanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeSpanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TimeSpanView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    // endregion Constructors

    // region Init

    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        // Every child is looked up inside the root container, because that container is what the
        // focus animation resizes and lifts.
        mRootContainer = findViewById(R.id.rootContainer);

        mTitle = mRootContainer.findViewById(R.id.lblTitle);
        mTitleFader = mRootContainer.findViewById(TimeSpanContentView.R_TITLE_FADER);
        mTimeSpanContentContainer = mRootContainer.findViewById(R.id.timeSpanContentContainer);
        mTimeSpanContent = mRootContainer.findViewById(R.id.timeSpanContent);
        mEmptyBackground = mRootContainer.findViewById(R.id.emptyBackground);
        mScheduleStateIndicator = mRootContainer.findViewById(R.id.scheduleStateColor);
        mCurrentTimeIndicator = mRootContainer.findViewById(R.id.currentTimeIndicator);

        setFocusable(true);

        // Base elevation; applyFocusAnimation adds up to 2 dp on top of this same dimension.
        ViewCompat.setElevation(
                mRootContainer,
                getResources().getDimension(R.dimen.scheduleview_timespan_elevation));

        // When this branch runs, a native fading edge on the title replaces the separate fader
        // view, along with a different background.
        if (mHighPerformanceMode) {
            mTitleFader.setVisibility(GONE);
            mTitle.setFadingEdgeLength(
                    (int) getResources().getDimension(R.dimen.scheduleview_timespan_title_fader_width));
            mTitle.setHorizontalFadingEdgeEnabled(true);

            setBackground(ContextCompat.getDrawable(getContext(),
                    R.drawable.leanback_drawable_livetv_timespan_background_high_performance));
        }

        // No initial value, so bindings that read mSpan see nothing until setTimeSpan is called.
        mSpan = BehaviorSubject.create();

        mViewState = BehaviorSubject.createDefault(new TimeSpanView.ViewState.Empty());

        mAnimator = ValueAnimator.ofFloat(0F, 1F);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // The listener is kept in a field so onAttachedToWindow and onDetachedFromWindow can
        // attach and remove the same instance.
        mUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                final float animatedValue = (float) animation.getAnimatedValue();

                applyFocusAnimation(animatedValue);
            }
        };

        // The focused root container takes negative margins and a larger size, so clipping must be
        // off for it to draw outside this view.
        setClipChildren(false);
        setClipToPadding(false);
    }

    // endregion Init

    // region Overrides

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // A new size for this cell must reach the root container, because applyFocusAnimation
        // sizes the root from these layout params.
        super.setLayoutParams(layoutParams);

        // While animating, the next animation frame reapplies the size anyway, so the resting
        // value is not forced here.
        if (mAnimator.isRunning()) {
            return;
        }

        if (isFocused()) {
            applyFocusAnimation(1F);
        } else {
            applyFocusAnimation(0F);
        }
    }

    // endregion Overrides

    // region Bindings

    private Disposable setupBindings() {
        // Each call creates fresh subscriptions; because both subjects are BehaviorSubjects, each
        // one immediately receives the current span or state.
        CompositeDisposable bindings = new CompositeDisposable();

        bindings.add(bindViewStateProperty());
        bindings.add(bindViewState());
        bindings.add(bindCurrentTimeIndicator());
        bindings.add(bindCurrentTimeIndicatorUpdates());
        bindings.add(bindContentVisibility());
        bindings.add(bindLoadingBackgroundVisibility());
        bindings.add(bindEmptyBackgroundVisibility());

        return bindings;
    }

    private Disposable bindViewStateProperty() {
        // Maps every span to a ViewState via viewStateForTimeSpan and passes that stream and
        // mViewState to relayValues; the returned Disposable is stored with the other bindings.
        return ObservableExtensionsKt.relayValues(mSpan.map(this::viewStateForTimeSpan), mViewState);
    }

    private Disposable bindViewState() {
        return mViewState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ViewState>() {
                    @Override
                    public void onNext(ViewState viewState) {
                        updateViewState(viewState);
                    }
                });
    }

    private Disposable bindCurrentTimeIndicator() {
        return mSpan
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<TimeSpan>() {
                    @Override
                    public void onNext(TimeSpan timeSpan) {
                        final RelativeLayout.LayoutParams layoutParams =
                                (RelativeLayout.LayoutParams) mCurrentTimeIndicator.getLayoutParams();

                        // Zeroing the width first defeats the unchanged-width early return in
                        // updateCurrentTimeIndicator, so a new span always gets its bar
                        // recomputed.
                        layoutParams.width = 0;

                        updateCurrentTimeIndicator();

                        invalidate();
                        requestLayout();
                    }
                });
    }

    private Disposable bindContentVisibility() {
        return mViewState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ViewState>() {
                    @Override
                    public void onNext(ViewState viewState) {
                        // INVISIBLE rather than GONE keeps the content's layout space while the
                        // span is not Ready.
                        mTimeSpanContentContainer.setVisibility(viewState.isReady() ? View.VISIBLE : View.INVISIBLE);
                    }
                });
    }

    private Disposable bindLoadingBackgroundVisibility() {
        return mViewState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ViewState>() {
                    @Override
                    public void onNext(ViewState viewState) {
                        final Drawable background;

                        // The loading drawable is shown only for Loading; Ready, Error and Empty
                        // all use the normal background.
                        if (viewState.isLoading()) {
                            background =
                                    ContextCompat.getDrawable(getContext(),
                                            R.drawable.leanback_drawable_livetv_timespan_loading_background);

                        } else {
                            background =
                                    ContextCompat.getDrawable(getContext(),
                                            R.drawable.leanback_drawable_livetv_timespan_background);
                        }

                        mRootContainer.setBackground(background);
                    }
                });
    }

    private Disposable bindEmptyBackgroundVisibility() {
        return mViewState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ViewState>() {
                    @Override
                    public void onNext(ViewState viewState) {
                        // The empty background shows only for Empty and Error states.
                        mEmptyBackground.setVisibility(viewState.isReady() || viewState.isLoading() ?
                                View.INVISIBLE : View.VISIBLE);
                    }
                });
    }

    private Disposable bindCurrentTimeIndicatorUpdates() {
        // Ticks every 250 ms and recomputes the bar on the main thread; when the width has not
        // changed, the update returns without layout work.
        return Observable
                .interval(TIME_INDICATOR_UPDATE_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                .toFlowable(BackpressureStrategy.LATEST)
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        updateCurrentTimeIndicator();
                    }
                });
    }

    // endregion Bindings

    // region Helpers

    @NotNull
    private ViewState viewStateForTimeSpan(@Nullable TimeSpan span) {
        // Mapping: AIRING becomes Ready carrying the span, ERROR becomes Error, UNKNOWN becomes
        // Loading, and null or any other kind becomes Empty.
        if (span == null) {
            return new ViewState.Empty();
        }

        switch (span.getKind()) {
            case AIRING:
                return new ViewState.Ready(span);
            case ERROR:
                return new ViewState.Error();
            case UNKNOWN:
                return new ViewState.Loading();
            default:
                return new ViewState.Empty();
        }
    }

    private void updateViewState(@NotNull ViewState viewState) {
        // Loading matches neither branch, so the title and qualifiers from the previous state stay
        // as they were.
        if (viewState.isReady()) {
            updateReadyState(viewState);
        } else if (viewState.isEmpty() || viewState.isError()) {
            updateEmptyState(viewState);
        }
    }

    private void updateReadyState(@NotNull ViewState viewState) {
        if (!viewState.isReady()) {
            throw new IllegalStateException("Cannot update ready state for view state: " + viewState);
        }

        // Assumes a Ready span always carries airing data; the span comes from the Ready state
        // itself, not from mSpan.
        final AiringData airingData = viewState.<ViewState.Ready>cast().getTimeSpan().getAiringData().get();

        mTitle.setText(airingData.getShowTitle());

        setScheduleState(airingData.getAiringScheduleState());

        mTimeSpanContent.setQualifiers(airingData.getQualifiers());
        mTimeSpanContent.setOffsetsQualifier(airingData.getOffsets());
    }

    private void updateEmptyState(@NotNull ViewState viewState) {
        // Only the qualifiers are cleared; the title and schedule-state strip keep whatever they
        // last showed.
        mTimeSpanContent.setQualifiers(new Qualifiers());
    }

    private void updateCurrentTimeIndicator() {
        updateCurrentTimeIndicator(false);
    }

    // deferForLayout is true only when called from onLayout; posting the layout request then
    // avoids asking for layout in the middle of a layout pass.
    private void updateCurrentTimeIndicator(boolean deferForLayout) {
        int indicatorWidth;

        if (mSpan.getValue() != null) {
            final TimeSpan span = mSpan.getValue();

            // Time left can be negative once the span has ended; the bar then comes out wider than
            // the view.
            final long millisecondsLeftInSpan =
                    Math.round(span.getEnd().getTime() - System.currentTimeMillis());

            // Example: with 0.001 px/ms and 60,000 ms left, position is 60 px; a 300 px wide view
            // then gets a 240 px bar.
            int position = (int) Math.round(
                    mConfiguration.getMillisecondWidthPixels() * millisecondsLeftInSpan);

            final RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) mCurrentTimeIndicator.getLayoutParams();

            // Clamped at zero for spans still far in the future: a position of 400 px in a 300 px
            // view gives a width of 0, not -100.
            indicatorWidth = Math.max(0, Math.round(getMeasuredWidth() - position));

            // The layout param has not been changed, we should not force a layout pass.
            if (layoutParams.width == indicatorWidth) {
                return;
            }

            layoutParams.width = indicatorWidth;
        } else {
            // With no span, the bar collapses to zero width.
            final RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) mCurrentTimeIndicator.getLayoutParams();

            // The layout param has not been changed, we should not force a layout pass.
            if (layoutParams.width == 0) {
                return;
            }

            layoutParams.width = 0;
        }

        mCurrentTimeIndicator.invalidate();

        if (!deferForLayout) {
            mCurrentTimeIndicator.requestLayout();
        } else {
            post(mRequestCurrentTimeIndicatorLayout);
        }
    }

    // A single reusable Runnable, so repeated layouts post the same object instead of allocating a
    // new one each time.
    private final Runnable mRequestCurrentTimeIndicatorLayout = new Runnable() {
        @Override
        public void run() {
            mCurrentTimeIndicator.requestLayout();
        }
    };

    // endregion Helpers

    // region Logic

    public void setConfiguration(ScheduleViewLayout.Configuration configuration) {
        mConfiguration = configuration;
    }

    public void setTimeSpan(TimeSpan span) {
        // The span is pushed before the bindings are rebuilt, so the new subscriptions replay this
        // span rather than the old one.
        mSpan.onNext(span);

        if (mSubscription != null) {
            mSubscription.dispose();
            mSubscription = null;
        }

        mSubscription = setupBindings();

        // The bar stays hidden until the cell gains focus; onFocusChanged shows it.
        mCurrentTimeIndicator.setVisibility(View.INVISIBLE);
    }

    private void setScheduleState(@NotNull AiringScheduleState state) {
        final int resourceId;

        // Only SCHEDULED and CONFLICT get their own drawables; every other state uses the
        // no-schedule drawable.
        switch (state) {
            case SCHEDULED:
                resourceId = R.drawable.leanback_drawable_livetv_timespan_schedule_state_background_scheduled;
                break;
            case CONFLICT:
                resourceId = R.drawable.leanback_drawable_livetv_timespan_schedule_state_background_conflict;
                break;
            default:
                resourceId = R.drawable.leanback_drawable_livetv_timespan_schedule_state_background_no_schedule;
        }

        final Drawable drawable = ContextCompat.getDrawable(getContext(), resourceId);

        mScheduleStateIndicator.setBackground(drawable);
    }

    // endregion Logic

    // region View Implementation

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Removing all listeners before adding one prevents the listener from being registered
        // twice after repeated attaches.
        mAnimator.removeAllUpdateListeners();
        mAnimator.addUpdateListener(mUpdateListener);

        // Rebinds after a detach only if a span was already set; the first binding comes from
        // setTimeSpan.
        if (mSubscription == null && mSpan.getValue() != null) {
            mSubscription = setupBindings();
        }

        // A view that is already focused when attached runs the grow animation to reach its
        // focused size.
        if (hasFocus()) {
            animateFocus(true);
        }

        requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // cancelAnimation ends the animator, jumping it to its final value before the listener is
        // removed.
        cancelAnimation();

        mAnimator.removeUpdateListener(mUpdateListener);

        if (mSubscription != null) {
            mSubscription.dispose();
            mSubscription = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At rest, the root fills this view exactly; the focused and animating sizes are set by
        // applyFocusAnimation instead.
        if (!hasFocus() && !mAnimator.isRunning()) {
            // Reset the root container to fill this view when it is neither focused nor animating.
            final FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) mRootContainer.getLayoutParams();

            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs before super.onLayout, so the new bar width is in place and only its layout request
        // is posted for later.
        updateCurrentTimeIndicator(true);

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            mCurrentTimeIndicator.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the bar entirely while unfocused.
            mCurrentTimeIndicator.setVisibility(ViewGroup.GONE);
        }

        animateFocus(gainFocus);

        requestLayout();
    }

    private void applyFocusAnimation(float value) {
        // The border and the extra depth both scale with value and are truncated to whole dp
        // before conversion, so they grow in dp steps.
        final int borderWidthDp = 5;
        final int borderWidthPx = UiUtils.convertDpToPixel(getContext(),
                (int) MathUtil.lerp(0F, borderWidthDp, value));

        // Add some extra depth as it is selected
        final int extraDepthDp = 2;
        final float extraDepthPx = UiUtils.convertDpToPixel(getContext(),
                (int) MathUtil.lerp(0F, extraDepthDp, value));

        ViewCompat.setElevation(mRootContainer,
                getResources().getDimension(R.dimen.scheduleview_timespan_elevation) + extraDepthPx);

        // Requires the parent to be a ScrollView2D, since this cast is made on every animation
        // frame and layout-param change.
        ScrollView2D.LayoutParams layoutParams = (ScrollView2D.LayoutParams) getLayoutParams();

        final FrameLayout.LayoutParams rootLayoutParams =
                (FrameLayout.LayoutParams) mRootContainer.getLayoutParams();

        // Half the border goes on each side: a 6 px border gives margins of -3 and a size 6 px
        // larger, so the root grows evenly around the cell.
        rootLayoutParams.leftMargin = -Math.round(borderWidthPx / 2F);
        rootLayoutParams.topMargin = -Math.round(borderWidthPx / 2F);

        rootLayoutParams.width = layoutParams.width + borderWidthPx;
        rootLayoutParams.height = layoutParams.height + borderWidthPx;

        requestLayout();
    }

    private void animateFocus(boolean gainFocus) {
        // Ending any running animation first means each new one starts from the full opposite end
        // (0 or 1), not from its midpoint.
        cancelAnimation();

        if (gainFocus) {
            mAnimator.setFloatValues(0F, 1F);
        } else {
            mAnimator.setFloatValues(1F, 0F);
        }

        mAnimator.start();
    }

    private void cancelAnimation() {
        // end() jumps to the final value, so the listener applies the end size instead of leaving
        // a half-grown border.
        if (mAnimator.isStarted()) {
            mAnimator.end();
        }
    }

    // endregion View Implementation

    public void reset() {
        // Only the title is cleared; the span, state and bindings are left as they are.
        mTitle.setText("");
    }

    // region Types

    private abstract static class ViewState {
        public boolean isReady() {
            return this instanceof Ready;
        }

        public boolean isLoading() {
            return this instanceof Loading;
        }

        public boolean isError() {
            return this instanceof Error;
        }

        public boolean isEmpty() {
            return this instanceof Empty;
        }

        @SuppressWarnings("unchecked")
        public <T extends ViewState> T cast() {
            return (T) this;
        }

        public static final class Ready extends ViewState {
            final private TimeSpan mTimeSpan;

            public Ready(TimeSpan timeSpan) {
                mTimeSpan = timeSpan;
            }

            public TimeSpan getTimeSpan() {
                return mTimeSpan;
            }
        }

        public static final class Loading extends ViewState {

        }

        public static final class Error extends ViewState {

        }

        public static final class Empty extends ViewState {

        }
    }

    // endregion Types
}
