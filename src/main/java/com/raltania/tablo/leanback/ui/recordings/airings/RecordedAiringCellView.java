/*
 * Renders one recorded-airing tile in a leanback grid: it binds the title, play icon,
 * commercial-skip indicator and background state from view data, and animates scale, elevation,
 * dimming and title color. Two BehaviorSubjects, the activated flag and the details-view selected
 * state, are combined into a dim stream and a selected stream. Both are subscribed on attach and
 * disposed on detach. A caller must set the details-view state observable before the view is
 * attached. It must also call bindViewData before setTunedChannelAnimator, because that method
 * only keeps the animator when the bound airing is recording.
 */
package com.raltania.tablo.leanback.ui.recordings.airings;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.common.base.Optional;
import com.raltania.common.utils.MathUtil;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.viewmodel.recordings.RecordedAiringElementViewData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.URL;

public final class RecordedAiringCellView extends RelativeLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_recorded_airing_cell;
    private static final float FOCUS_SCALE = 1.15f;
    private static final long ANIMATION_DURATION_MILLIS = 250L;
    private static final float FOCUSED_ELEVATION_DIP = 4f;
    private static final float NORMAL_ELEVATION_DIP = 2f;
    /**
     * Alpha values used by showDimmer and hideDimmer: 1 makes the dimmer overlay fully opaque, 0
     * hides it.
     */
    private static final float DIMMED_ALPHA = 1f;
    private static final float UNDIMMED_ALPHA = 0f;

    private RecordedAiringCellBackgroundView mBackgroundView;
    private TextView mAiringTitle;
    private View mComSkipIndicator;
    /**
     * Replays the latest activated flag (default false), so combineLatest emits as soon as the
     * bindings subscribe.
     */
    private BehaviorSubject<Boolean> mIsActivated;
    /**
     * Replaced by setAiringDetailsViewSelectedState; the default false lets the bindings emit at
     * once when no caller supplies a stream.
     */
    private Observable<Boolean> mAiringDetailsViewSelectedState;
    private RelativeLayout mContentView;
    /**
     * Holds the CompositeDisposable from setupBindings between attach and detach; null while
     * detached.
     */
    private Disposable mDisposable;
    private int mTuneTextColor;
    private ValueAnimator mTunedChannelAnimator;
    /**
     * Set by bindViewData; decides whether setTunedChannelAnimator accepts an animator.
     */
    private boolean mIsRecording;
    private int mDimTextColor;
    private int mNotDimTextColor;
    /**
     * Created once in init so the same instance can later be removed from an animator; a freshly
     * built listener would not match the one added.
     */
    private ValueAnimator.AnimatorUpdateListener mTunedAnimatorListener;
    /**
     * Last dim result, read by onUpdateTunedChannelAppearance to pick the base title color.
     */
    private boolean mShouldDimmed;

    public RecordedAiringCellView(Context context) {
        super(context);
        init();
    }

    public RecordedAiringCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordedAiringCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordedAiringCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflation must come before the findViewById lookups below, which would otherwise find
        // nothing.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        mDimTextColor = ContextCompat.getColor(getContext(), R.color.tablo_button_text_disabled);
        mNotDimTextColor = ContextCompat.getColor(getContext(), R.color.tablo_text_light);
        mTuneTextColor = ContextCompat.getColor(getContext(), R.color.tablo_fill_red);
        mAiringDetailsViewSelectedState = BehaviorSubject.createDefault(false);
        mIsActivated = BehaviorSubject.createDefault(false);
        mContentView = findViewById(R.id.rootContainer);
        mBackgroundView = (RecordedAiringCellBackgroundView) findViewById(R.id.background_view);
        mAiringTitle = (TextView) findViewById(R.id.subtitleWrapper);
        mComSkipIndicator = findViewById(R.id.comskipIndicator);

        mContentView.setAlpha(DIMMED_ALPHA);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClipChildren(false);
        setClipToPadding(false);

        mTunedAnimatorListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                onUpdateTunedChannelAppearance(animation);
            }
        };

        // Starts at normal elevation so the first comparison in updateAppearance sees a known
        // value.
        setBackgroundViewElevation(getNormalElevationPixels());
    }

    /**
     * Both subscriptions share one container so unsubscribe disposes them together.
     */
    private CompositeDisposable setupBindings() {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(bindSelectedState());
        disposable.add(bindAiringDetailsViewSelectedState());
        return disposable;
    }

    /**
     * Emits true only when the cell is not activated while the details view reports selected. For
     * example (false, true) dims the cell, and (true, true), (false, false) or (true, false) undim
     * it.
     */
    private Disposable bindAiringDetailsViewSelectedState() {
        return Observable.combineLatest(
                mIsActivated,
                mAiringDetailsViewSelectedState,
                new BiFunction<Boolean, Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean isActivated, Boolean fromSeasonView) {
                        if (!isActivated && fromSeasonView) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean dimmed) {
                        if (dimmed) {
                            showDimmer();
                        } else {
                            hideDimmer();
                        }
                        // Stored before the color animation starts, so a tuned-channel animator
                        // update picks the matching base color.
                        mShouldDimmed = dimmed;
                        animateTitleTextColor(dimmed);
                    }
                });
    }

    /**
     * The combined value is ignored. Any emission from either source just re-runs
     * updateAppearance, which reads focus and activated state directly.
     */
    private Disposable bindSelectedState() {
        return Observable.combineLatest(
                mIsActivated,
                mAiringDetailsViewSelectedState,
                new BiFunction<Boolean, Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean isActivated, Boolean fromSeasonView) {
                        if (isActivated && fromSeasonView) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean selected) {
                        updateAppearance();
                    }
                });
    }

    private void unsubscribe() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Title and background are configured first. mIsRecording becomes true only if the loaded
     * properties say the airing is recording, and setTunedChannelAnimator depends on it.
     */
    public void bindViewData(RecordedAiringElementViewData viewData) {
        configureAiringTitleFor(viewData);
        configureBackgroundFor(viewData);

        if (viewData != null) {
            if (viewData.getLoadedProperty().isDone()) {
                mIsRecording = viewData.getLoadedProperty().getValue().getIsRecording();
            } else {
                mIsRecording = false;
            }
        }
    }

    /**
     * Only clears the background binding; the title, indicator and mIsRecording keep their last
     * values until the next bindViewData.
     */
    public void unbindViewData() {
        mBackgroundView.unbindBackgroundInfo();
    }

    /**
     * Takes effect only on the next attach, because setupBindings reads this field in
     * onAttachedToWindow. A view that is already attached keeps combining with the previous
     * observable.
     */
    public void setAiringDetailsViewSelectedState(Observable<Boolean> airingDetailsViewSelectedState) {
        mAiringDetailsViewSelectedState = airingDetailsViewSelectedState;
    }

    /**
     * Ignored unless the last bound airing was recording. Before swapping, the listener is removed
     * from any previous animator, so it is never left on two animators.
     */
    public void setTunedChannelAnimator(ValueAnimator animator) {
        if (mIsRecording) {
            removeAnimatorListener();
            mTunedChannelAnimator = animator;
            addAnimatorListener();
        }
    }

    /**
     * While the background is not playing, the title keeps its base color (dim or normal). While
     * playing, it blends from the base color toward the tune color; a fraction of 0.5 gives the
     * midpoint of the two.
     */
    private void onUpdateTunedChannelAppearance(ValueAnimator animation) {
        float fraction = animation.getAnimatedFraction();

        int collapsedColor = mShouldDimmed ? mDimTextColor : mNotDimTextColor;
        int expandedColor = mTuneTextColor;
        if (!mBackgroundView.isPlaying()) {
            mAiringTitle.setTextColor(collapsedColor);
        } else {
            mAiringTitle.setTextColor(UiUtils.interpolateColor(collapsedColor, expandedColor, fraction));
        }
    }

    private void addAnimatorListener() {
        if (mTunedChannelAnimator != null) {
            mTunedChannelAnimator.addUpdateListener(mTunedAnimatorListener);
        }
    }

    private void removeAnimatorListener() {
        if (mTunedChannelAnimator != null) {
            mTunedChannelAnimator.removeUpdateListener(mTunedAnimatorListener);
        }
    }

    /**
     * Until the loaded property is done, the title is INVISIBLE with empty text so it keeps its
     * layout space, and both the play icon and the commercial-skip indicator are hidden.
     */
    private void configureAiringTitleFor(RecordedAiringElementViewData viewData) {
        int titleVisibility = View.INVISIBLE;
        if (viewData.getLoadedProperty().isDone()) {
            titleVisibility = View.VISIBLE;
        }

        String title = "";
        if (viewData.getLoadedProperty().isDone()) {
            title = viewData.getLoadedProperty().getValue().getTitle();
        }
        mAiringTitle.setText(title);
        mAiringTitle.setVisibility(titleVisibility);

        boolean shouldShowPlayIcon = viewData.getLoadedProperty().isDone() && viewData.isUpNext();
        if (shouldShowPlayIcon) {
            mAiringTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow_white_10dp, 0, 0, 0);
            mAiringTitle.setCompoundDrawablePadding((int) getContext().getResources().getDimension(R.dimen.common_element_half_horizontal_margin));
        } else {
            // Clearing the icon and its padding matters because a recycled cell may have shown the
            // play icon for an earlier airing.
            mAiringTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mAiringTitle.setCompoundDrawablePadding(0);
        }

        boolean shouldShowComSkipIndicator = viewData.getLoadedProperty().isDone()
                && viewData.getLoadedProperty().getValue().isComSkipReady();
        // GONE rather than INVISIBLE, so a hidden indicator takes no layout space.
        int indicatorVisibility = shouldShowComSkipIndicator ? View.VISIBLE : View.GONE;
        mComSkipIndicator.setVisibility(indicatorVisibility);
    }

    /**
     * Picks one of three background states: loading, loaded with details, or error for any other
     * state of the loaded property.
     */
    private void configureBackgroundFor(RecordedAiringElementViewData viewData) {
        if (viewData.getLoadedProperty().isLoading()) {
            mBackgroundView.bindBackgroundInfo(RecordedAiringCellBackgroundView.BackgroundInfo.createLoadingInfo());
        } else if (viewData.getLoadedProperty().isDone()) {
            RecordedAiringElementViewData.Properties properties = viewData.getLoadedProperty().getValue();

            Optional<URL> backgroundUrl = properties.getSnapshotURL();

            boolean isWatched = properties.getWatchState().isWatched();
            boolean isProtected = properties.getProtected();
            boolean isRecording = properties.getIsRecording();
            boolean shouldDisplayCloudGraceWarning = properties.shouldDisplayCloudGraceWarning();
            // Progress stays 0 for airings that are not playable, whatever the watch state
            // reports.
            float progress = 0.0f;
            if (properties.getPlayable()) {
                progress = properties.getWatchState().getProgress();
            }

            RecordedAiringCellBackgroundView.BackgroundInfo info = new RecordedAiringCellBackgroundView.BackgroundInfo(backgroundUrl, progress, isWatched, isProtected, isRecording, shouldDisplayCloudGraceWarning);
            mBackgroundView.bindBackgroundInfo(info);
        } else {
            RecordedAiringCellBackgroundView.BackgroundInfo info = RecordedAiringCellBackgroundView.BackgroundInfo.createErrorInfo();
            mBackgroundView.bindBackgroundInfo(info);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With the BehaviorSubject defaults, subscribing here causes an immediate dim update and
        // appearance update.
        mDisposable = setupBindings();
        // Re-adds the listener removed on detach, so a reattached cell follows the tuned-channel
        // animator again.
        addAnimatorListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposes before calling super, so no subscription touches views after detach.
        unsubscribe();
        removeAnimatorListener();
        super.onDetachedFromWindow();
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // Pushes the new flag into both bindings, which recompute dimming and re-run
        // updateAppearance.
        mIsActivated.onNext(activated);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateAppearance();
    }

    /**
     * Selected means focused or activated. A selected cell scales to 1.15 and moves from normal (2
     * dp) to focused (4 dp) elevation over 250 ms; an unselected cell does the reverse.
     */
    private void updateAppearance() {
        boolean selected = hasFocus() || isActivated();
        float scale = selected ? FOCUS_SCALE : 1.0f;

        mContentView.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(ANIMATION_DURATION_MILLIS)
                .start();

        final float start = selected ? getNormalElevationPixels() : getFocusedElevationPixels();
        final float end = selected ? getFocusedElevationPixels() : getNormalElevationPixels();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Skips the animation when the background is already at the target, so repeated calls
            // from focus and activated emissions don't restart it.
            if (mBackgroundView.getElevation() != end) {
                final float startElevation = start;
                final float endElevation = end;
                // The property animator changes no property itself. It only supplies a 250 ms
                // timeline, and the listener lerps its fraction into elevation; for example, 0.5
                // between 2 dp and 4 dp gives 3 dp, in pixels.
                mBackgroundView.animate()
                        .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float value = animation.getAnimatedFraction();
                                float newElevation = MathUtil.lerp(startElevation, endElevation, value);
                                setBackgroundViewElevation(newElevation);
                            }
                        })
                        .setDuration(ANIMATION_DURATION_MILLIS)
                        .start();
            }
        }
    }

    /**
     * Fades the background's dimmer overlay in; hideDimmer fades it out, both over 250 ms.
     */
    private void showDimmer() {
        mBackgroundView.getDimmerView().animate().alpha(DIMMED_ALPHA)
                .setDuration(ANIMATION_DURATION_MILLIS)
                .start();
    }

    private void hideDimmer() {
        mBackgroundView.getDimmerView().animate().alpha(UNDIMMED_ALPHA)
                .setDuration(ANIMATION_DURATION_MILLIS)
                .start();
    }


    private void animateTitleTextColor(boolean dimmed) {

        // Starting from the current color lets a new animation continue from wherever an
        // interrupted one left the title.
        final int sourceColor = mAiringTitle.getCurrentTextColor();
        final int destColor =  dimmed ? mDimTextColor : mNotDimTextColor;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAiringTitle.animate().setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = animation.getAnimatedFraction();
                    int interpolateColor = UiUtils.interpolateColor(sourceColor, destColor, value);
                    // Tints compound drawables such as the play icon with SRC_IN, so the icon
                    // tracks the text color.
                    setTitleTextDrawableColor(interpolateColor);
                    setTitleTextColor(interpolateColor);
                }
            }).setDuration(ANIMATION_DURATION_MILLIS).start();
        }
    }

    private void setTitleTextColor(int color) {
        mAiringTitle.setTextColor(color);
    }

    private void setTitleTextDrawableColor(int color) {
        // getCompoundDrawables returns four slots (left, top, right, bottom); empty slots are null
        // and are skipped.
        for (Drawable drawable : mAiringTitle.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    private void setBackgroundViewElevation(float elevation) {
        mBackgroundView.setElevation(elevation);
    }

    /**
     * Converts dips to pixels on each call, so density comes from the current context.
     */
    private float getNormalElevationPixels() {
        return UiUtils.convertDpToPixel(getContext(), NORMAL_ELEVATION_DIP);
    }

    private float getFocusedElevationPixels() {
        return UiUtils.convertDpToPixel(getContext(), FOCUSED_ELEVATION_DIP);
    }

}
