/*
 * Shows a vertical airings list under a title breadcrumb, over a background image that follows the
 * selected item. Selecting an item pushes its background URL into a BehaviorSubject. While bound,
 * that URL is applied on the main thread after 750 ms, and each newer selection restarts the wait.
 * Scrolling slides the breadcrumb out or back in by animating its top margin together with the
 * list's top padding, and it reverses from wherever the last animation stopped. Callers set the
 * adapter before any data, and pair bindView with unbindView. Focus handling is routed through a
 * helper that knows only the list.
 */
package com.raltania.tablo.leanback.ui.flattenedairingslist;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.common.utils.MathUtil;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.BackgroundImageView;
import com.raltania.tablo.leanback.ui.common.BreadcrumbView;
import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemViewHolder;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView;
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerViewHeaderDecoration;
import com.raltania.tablo.viewmodel.common.airings.FlattenedAiringViewData;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.recordings.recent.DateSectionViewData;
import com.raltania.tablo.viewmodel.types.SectionedList;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * A view which presents a vertical list of flattened airings with a background image and
 * crumb title
 *
 * @param <FlattenedAiring> The type of flattened airing this view will display vertically.
 */
public final class FlattenedAiringsFragmentView<FlattenedAiring extends FlattenedAiringViewData>
    extends RelativeLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_flattened_airings;
    /**
     * With selections at 0, 300 and 1200 ms, the first wait is dropped at 300, the second URL
     * applies at 1050 and the third at 1950.
     */
    private static final long DEFAULT_BACKGROUND_UPDATE_DELAY_MS = 750;
    /**
     * Shared with the header decoration built in setAiringsAdapter, and null until that method
     * runs.
     */
    private FlattenedAiringsListAdapter<FlattenedAiring> mAdapter;

    /**
     * Only one animator may drive the margin and padding at a time; a new hide or show cancels
     * this one first.
     */
    private ValueAnimator mBreadcrumbAnimator;
    /**
     * Non-null and not disposed means the view is bound; bindView uses this to ignore repeat
     * calls.
     */
    private Disposable mDisposable;
    /**
     * Being a BehaviorSubject, it keeps the latest selection, so a bindView after selections still
     * applies the most recent URL.
     */
    private BehaviorSubject<Optional<URL>> mBackgroundUrl;
    private VerticalRecyclerViewHeaderDecoration mRecyclerViewHeaderDecoration;
    private BreadcrumbView mTitleBreadcrumb;
    private BackgroundImageView mBackgroundImageView;
    /**
     * Set when an animation starts, not when it ends, so the stream of scroll callbacks triggers
     * at most one hide or show per change of state.
     */
    private boolean mBreadcrumbHidden;
    private VerticalRecyclerView mAiringsRecyclerView;
    private int mNormalBreadcrumbTopMargin;
    private int mHiddenBreadcrumbTopMargin;
    private int mNormalListTopPadding;
    private int mHiddenListTopPadding;
    /**
     * Half of a rounded dimension, using integer division: a dimension of 61.4 rounds to 61 and
     * gives 30.
     */
    private int mHideBreadcrumbThreshold;
    /**
     * Its only child is the list, and it needs the attach and detach callbacks forwarded below.
     */
    private final ChildFocusHelper mChildFocusHelper = new ChildFocusHelper(this,
        new ChildFocusHelper.Delegate() {
            @Override
            public List<? extends View> getChildren() {
                return Lists.newArrayList(mAiringsRecyclerView);
            }
        });

    public FlattenedAiringsFragmentView(Context context) {
        super(context);
        init();
    }

    public FlattenedAiringsFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlattenedAiringsFragmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FlattenedAiringsFragmentView(
        Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * The view lookups must precede both setup calls, since they read mAiringsRecyclerView. The
     * subject is created before any selection listener can fire.
     */
    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        mBackgroundUrl = BehaviorSubject.create();
        mBackgroundImageView = findViewById(R.id.backgroundImageView);
        mAiringsRecyclerView = findViewById(R.id.recent_airings_list);
        mTitleBreadcrumb = findViewById(R.id.breadcrumb);
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);
        setupAiringsRecyclerView();
        setupBreadcrumbAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mChildFocusHelper.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mChildFocusHelper.onDetachedFromWindow();
    }

    public void setAiringsAdapter(FlattenedAiringsListAdapter<FlattenedAiring> adapter) {
        mAdapter = adapter;
        mAiringsRecyclerView.setAdapter(adapter);
        // Built around the adapter's header id and binding methods, so the adapter must be the
        // header-aware subclass passed in here.
        mRecyclerViewHeaderDecoration = new VerticalRecyclerViewHeaderDecoration(mAdapter);
        mAiringsRecyclerView.addItemDecoration(mRecyclerViewHeaderDecoration);
    }

    /**
     * Both fields are null until setAiringsAdapter runs. The decoration is invalidated before the
     * adapter dispatches its diff, so the new list is not drawn with headers cached from the old
     * one.
     */
    public void setAiringsViewData(SectionedList<DateSectionViewData, FlattenedAiring> airings) {
        mRecyclerViewHeaderDecoration.invalidate();
        mAdapter.setViewDataList(airings);
    }

    /**
     * Each crumb is resolved with this view's context, keeping the given order.
     */
    public void setTitleBreadcrumb(List<LocalizedString> crumbs) {
        List<String> stringList = Lists.newArrayList();
        for (LocalizedString crumb : crumbs) {
            stringList.add(crumb.getLocalizedString(getContext()));
        }
        mTitleBreadcrumb.setCrumbs(stringList);
    }

    private void setBackgroundImageURL(URL backgroundImageURL) {
        mBackgroundImageView.setImageFromURL(backgroundImageURL);
    }

    private void setupAiringsRecyclerView() {
        int paddingVertical = Math.round(
            getResources().getDimension(R.dimen.flattened_airings_list_view_item_vertical_spacing));
        mAiringsRecyclerView.setVerticalSpacing(paddingVertical);

        // Drives the background image: each selected item publishes its own background URL.
        mAiringsRecyclerView.setOnChildViewHolderSelectedListener(
            new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(
                    RecyclerView parent, RecyclerView.ViewHolder child, int position,
                    int subposition) {
                    super.onChildViewHolderSelected(parent, child, position, subposition);
                    // The holder is null when there is no selected child; keep the current
                    // background.
                    if (child == null) {
                        return;
                    }
                    // Every holder comes from FlattenedAiringsListAdapter, whose holder type
                    // matches this cast.
                    FlattenedAiringsItemViewHolder<FlattenedAiring> vh =
                        (FlattenedAiringsItemViewHolder<FlattenedAiring>) child;
                    // Published even while unbound; the subject keeps it for the next bindView.
                    mBackgroundUrl.onNext(vh.getViewData().getBackgroundImageUrl());
                }
            });
    }

    private void setupBreadcrumbAnimation() {
        Resources resources = getResources();

        mNormalBreadcrumbTopMargin = Math.round(
            resources.getDimension(R.dimen.flattened_airings_view_breadcrumb_top_margin));

        mHiddenBreadcrumbTopMargin = Math.round(
            resources.getDimension(R.dimen.flattened_airings_view_breadcrumb_hidden_top_margin));

        mHideBreadcrumbThreshold = Math.round(
            resources.getDimension(R.dimen.flattened_airings_view_breadcrumb_hide_threshold)) / 2;

        mNormalListTopPadding = Math.round(
            resources.getDimension(R.dimen.flattened_airings_list_view_padding_top_normal));

        mHiddenListTopPadding = Math.round(
            resources.getDimension(R.dimen.flattened_airings_list_view_padding_top_hidden));

        mAiringsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                                     @Override
                                                     public void onScrollStateChanged(RecyclerView recyclerView,
                                                                                      int newState) {
                                                         super.onScrollStateChanged(recyclerView, newState);
                                                     }

                                                     // Reads the vertical offset of the first attached
                                                     // child from its selected-alignment position.
                                                     // Positions 0 and 1 count as the first section. With
                                                     // selection 5 and offset -40 the breadcrumb hides.
                                                     // With selection 1 and an offset between the
                                                     // threshold and 0 it shows. With no selection (-1),
                                                     // any negative offset hides it.
                                                     @Override
                                                     public void onScrolled(RecyclerView recyclerView,
                                                                            int dx, int dy) {
                                                         RecyclerView.LayoutManager lm =
                                                             recyclerView.getLayoutManager();
                                                         // Child 0 is the first attached view, not
                                                         // necessarily adapter position 0; an empty list has
                                                         // none.
                                                         View topChild = lm.getChildAt(0);
                                                         if (topChild == null) {
                                                             return;
                                                         }
                                                         int[] offsets = new int[2];
                                                         mAiringsRecyclerView.getViewSelectedOffsets(
                                                             topChild, offsets);

                                                         int offset = offsets[1];

                                                         int curSelectedPosition =
                                                             mAiringsRecyclerView.getSelectedPosition();

                                                         boolean isPreviouslyInFirstSection = curSelectedPosition >= 0 && curSelectedPosition < 2;

                                                         boolean currentlyInBreadcrumbRange =
                                                             offset >= mHideBreadcrumbThreshold
                                                                 && offset <= 0;

                                                         if (isPreviouslyInFirstSection
                                                             && currentlyInBreadcrumbRange) {
                                                             showBreadcrumb();
                                                         }

                                                         if (!isPreviouslyInFirstSection
                                                             && offset < 0) {
                                                             hideBreadcrumb();
                                                         }
                                                     }
                                                 }

        );
    }

    /**
     * Starts from the current margin and padding rather than the normal values, so a hide that
     * interrupts a show continues smoothly. It takes 150 ms, half as long as showing.
     */
    private void hideBreadcrumb() {
        if (mBreadcrumbHidden) {
            return;
        }

        cancelBreadcrumbAnimation();

        final float initialMarginY =
            ((LayoutParams) mTitleBreadcrumb.getLayoutParams()).topMargin;
        final float targetMarginY = mHiddenBreadcrumbTopMargin;

        final float initialPaddingTop = mAiringsRecyclerView.getPaddingTop();
        final float targetedPaddingTop = mHiddenListTopPadding;

        mBreadcrumbAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mBreadcrumbAnimator.setDuration(150);
        mBreadcrumbAnimator.setInterpolator(new FastOutSlowInInterpolator());
        mBreadcrumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The interpolated fraction, running from 0 to 1 and eased by
                // FastOutSlowInInterpolator, blends each start value toward its target.
                float animatedValue = animation.getAnimatedFraction();

                float currentMarginY = MathUtil.lerp(
                    initialMarginY,
                    targetMarginY,
                    animatedValue);

                ((LayoutParams) mTitleBreadcrumb.getLayoutParams()).topMargin =
                    Math.round(currentMarginY);
                // Changing topMargin in place on the existing LayoutParams does not relayout by
                // itself.
                mTitleBreadcrumb.requestLayout();

                int currentPaddingTop =
                    Math.round(MathUtil.lerp(
                        initialPaddingTop,
                        targetedPaddingTop,
                        animatedValue));

                // Only the top padding animates; the other three are read back on every frame so
                // that changes made elsewhere are kept.
                int paddingStart = mAiringsRecyclerView.getPaddingStart();
                int paddingEnd = mAiringsRecyclerView.getPaddingEnd();
                int paddingBottom = mAiringsRecyclerView.getPaddingBottom();

                mAiringsRecyclerView.setPaddingRelative(
                    paddingStart,
                    currentPaddingTop,
                    paddingEnd,
                    paddingBottom);

            }
        });
        mBreadcrumbAnimator.start();
        mBreadcrumbHidden = true;
    }

    /**
     * Mirrors hideBreadcrumb, restoring the normal margin and padding over 300 ms from wherever
     * the values currently are.
     */
    private void showBreadcrumb() {
        if (!mBreadcrumbHidden) {
            return;
        }

        cancelBreadcrumbAnimation();

        final float initialMarginY =
            ((LayoutParams) mTitleBreadcrumb.getLayoutParams()).topMargin;
        final float targetMarginY = mNormalBreadcrumbTopMargin;

        final float initialPaddingTop = mAiringsRecyclerView.getPaddingTop();
        final float targetedPaddingTop = mNormalListTopPadding;

        mBreadcrumbAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mBreadcrumbAnimator.setDuration(300);
        mBreadcrumbAnimator.setInterpolator(new FastOutSlowInInterpolator());
        mBreadcrumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = animation.getAnimatedFraction();

                int currentPaddingTop =
                    Math.round(MathUtil.lerp(
                        initialPaddingTop,
                        targetedPaddingTop,
                        animatedValue));

                int paddingStart = mAiringsRecyclerView.getPaddingStart();
                int paddingEnd = mAiringsRecyclerView.getPaddingEnd();
                int paddingBottom = mAiringsRecyclerView.getPaddingBottom();

                mAiringsRecyclerView.setPaddingRelative(
                    paddingStart,
                    currentPaddingTop,
                    paddingEnd,
                    paddingBottom);


                float currentMarginY = MathUtil.lerp(
                    initialMarginY,
                    targetMarginY,
                    animatedValue);

                ((LayoutParams) mTitleBreadcrumb.getLayoutParams()).topMargin =
                    Math.round(currentMarginY);
                mTitleBreadcrumb.requestLayout();
            }
        });
        mBreadcrumbAnimator.start();
        mBreadcrumbHidden = false;
    }

    /**
     * cancel leaves the values where they stopped, and the next animation then starts from them.
     */
    private void cancelBreadcrumbAnimation() {
        if (mBreadcrumbAnimator != null) {
            mBreadcrumbAnimator.cancel();
            mBreadcrumbAnimator = null;
        }
    }

    /**
     * A repeat call while bound returns the existing disposable. Once it has been disposed, either
     * here or by the caller, a new binding is made.
     */
    public Disposable bindView() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            Timber.w("View already bound. Ignoring bindView request.");
            return mDisposable;
        }

        CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(bindBackgroundUrl());

        mDisposable = disposable;
        return disposable;
    }

    /**
     * Each URL starts a 750 ms timer on the computation scheduler. switchMap drops a pending timer
     * when a newer URL arrives, and the URL is re-emitted only when its own timer completes.
     * Delivery switches to the main thread before the image view is touched.
     */
    private Disposable bindBackgroundUrl() {
        return mBackgroundUrl
            .switchMap(
                url ->
                    Observable
                        .timer(DEFAULT_BACKGROUND_UPDATE_DELAY_MS, TimeUnit.MILLISECONDS,
                            Schedulers.computation())
                        .toFlowable(BackpressureStrategy.LATEST)
                        .toObservable()
                        .ignoreElements()
                        .andThen(Observable.just(url))
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new safeDisposableObserver<Optional<URL>>() {
                @Override
                public void onNext(Optional<URL> urlOrNull) {
                    // An absent Optional is passed on as null.
                    setBackgroundImageURL(urlOrNull.orNull());
                }
            });
    }

    /**
     * Disposing also cancels a pending timer. The subject still holds the last URL, so binding
     * again reapplies it after the delay.
     */
    public void unbindView() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View next = mChildFocusHelper.focusSearch(focused, direction);
        if (next != null) {
            return next;
        }

        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
