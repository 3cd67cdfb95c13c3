/*
 * Shows a leanback screen with a grid of shows next to a letter quick-jump bar. The screen also
 * has a breadcrumb title, an empty-list label, an action button and a background image that
 * changes with a delay. Show lists and background URLs arrive through two BehaviorSubjects.
 * Bindings created on attach diff each new list off the main thread, dispatch it to the grid
 * adapter, and apply only the last background URL after a quiet period; detach disposes them. Grid
 * selection keeps the bar on the matching letter, and bar selection scrolls the grid, so each
 * listener checks which side holds focus. mShowAdapter must be set before a list reaches the
 * binding or the bar is used, because both dereference it.
 */
package com.raltania.tablo.leanback.ui.showgrid;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.raltania.tablo.leanback.ui.common.StyledButton;
import com.raltania.tablo.leanback.ui.guide.shows.GuideShowGridItemView;
import com.raltania.tablo.leanback.ui.quickjumpbar.QuickJumpBar;
import com.raltania.tablo.leanback.ui.quickjumpbar.QuickJumpBarAdapter;
import com.raltania.tablo.leanback.ui.quickjumpbar.item.QuickJumpBarItemViewHolder;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemViewHolder;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView;
import com.raltania.tablo.model.shared.types.LetterSection;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.quickjumpbar.QuickJumpBarItemViewData;
import com.raltania.tablo.viewmodel.showgrid.ShowElementViewData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ShowGridFragmentView<ShowViewDataType extends ShowElementViewData> extends RelativeLayout {
    /**
     * Quiet period before a background URL is applied. Each newer URL restarts the wait, so quick
     * focus moves load only the last one.
     */
    private static final long DEFAULT_BACKGROUND_UPDATE_DELAY_MS = 750L;

    /**
     * A jump of at least this many grid positions is split into an instant pre-selection near the
     * target, followed by a smooth scroll for the rest.
     */
    private static final int SCROLL_QUICK_LIMIT = 18;
    /**
     * Delay between the instant pre-selection and the start of the smooth scroll.
     */
    private static final long SCROLL_QUICK_DELAY_MS = 100L;

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_show_grid;

    /**
     * BehaviorSubject, so bindings created on a later attach still receive the most recent URL. An
     * absent Optional ends up as a null image URL.
     */
    private BehaviorSubject<Optional<URL>> mBackgroundUrl;
    /**
     * Replays the latest list on attach, so a list set while detached is still diffed into the
     * adapter.
     */
    private BehaviorSubject<List<ShowViewDataType>> mShowList;

    private BackgroundImageView mBackgroundImageView;

    private BreadcrumbView mTitleBreadcrumb;
    private TextView mEmptyListLabel;

    private int mNormalBreadcrumbTopMargin;
    private int mHiddenBreadcrumbTopMargin;
    /**
     * Negative pixel offset equal to a quarter of the poster height. It bounds how far the top
     * child may sit from its selected alignment before the breadcrumb can reappear.
     */
    private int mHideBreadcrumbThreshold;
    private ValueAnimator mBreadcrumbAnimator;
    /**
     * Holds the target state rather than animation progress. It flips as soon as an animation
     * starts, so repeated calls from every scroll event become no-ops.
     */
    private boolean mBreadcrumbHidden;

    private int mNormalGridViewTopPadding;
    private int mHiddenGridViewTopPadding;

    private ShowGridView mShowGridView;
    private ShowGridViewAdapter<ShowViewDataType> mShowAdapter;

    private StyledButton mActionButton;

    private QuickJumpBar mQuickJumpBar;
    private QuickJumpBarAdapter mQuickJumpBarAdapter;

    private ChildFocusHelper mChildFocusHelper;

    /**
     * Holds the bindings from setupBindings; they exist only between attach and detach.
     */
    private Disposable mDisposable;

    public ShowGridFragmentView(final Context context) {
        super(context);
        init();
    }

    public ShowGridFragmentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowGridFragmentView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ShowGridFragmentView(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr,
            final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflation must come first, because every findViewById below and both setup methods need
        // the inflated children.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        this.mShowList = BehaviorSubject.create();
        this.mBackgroundUrl = BehaviorSubject.create();

        this.mBackgroundImageView = findViewById(R.id.backgroundImageView);

        this.mShowGridView = findViewById(R.id.show_grid_view);
        this.mQuickJumpBar = findViewById(R.id.quick_jump_bar);
        this.mTitleBreadcrumb = findViewById(R.id.breadcrumb);
        this.mEmptyListLabel = findViewById(R.id.emptyListLabel);
        this.mActionButton = findViewById(R.id.actionButton);

        setupShowGridView();
        setupQuickJumpBar();

        // The grid and the jump bar are treated as horizontal siblings, so left and right moves
        // cross between them, and focus may also leave along that same axis.
        mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override
            public List<? extends View> getChildren() {
                return Lists.newArrayList(new VerticalRecyclerView[]{
                        mShowGridView,
                        mQuickJumpBar
                });
            }
        });
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.HORIZONTAL);
        mChildFocusHelper.setAllowSameOrientationExitNavigation(true);

        final Resources res = getContext().getResources();

        // Pixel sizes are rounded once here. The breadcrumb animations interpolate between the
        // normal and hidden values of each pair.
        mNormalBreadcrumbTopMargin =
                Math.round(res.getDimension(R.dimen.show_list_fragment_bread_crumb_top_margin));
        mHiddenBreadcrumbTopMargin =
                Math.round(res.getDimension(R.dimen.show_list_bread_crumb_top_margin_hidden));

        // For example, a 200 px poster gives -50. The breadcrumb may return only while the top
        // child's offset lies between -50 and 0.
        mHideBreadcrumbThreshold =
                -(Math.round(res.getDimension(R.dimen.show_cell_poster_height)) / 4);

        mNormalGridViewTopPadding =
                Math.round(res.getDimension(R.dimen.show_grid_view_padding_top_normal));
        mHiddenGridViewTopPadding =
                Math.round(res.getDimension(R.dimen.show_grid_view_padding_top_hidden));

        mShowGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                // This is the first attached child of the grid. It is null when the grid has no
                // children, so there is nothing to decide.
                final View topChild = lm.getChildAt(0);
                if (topChild == null) {
                    return;
                }

                final int[] offsets = new int[2];
                mShowGridView.getViewSelectedOffsets(topChild, offsets);

                final int targetTop = offsets[1];

                // Positions 0 to 5 count as the first row. bindShowList uses the same count of
                // six.
                final boolean firstRowSelected =
                        (mShowGridView.getSelectedPosition()) >= 0 && (mShowGridView.getSelectedPosition() < 6);

                final boolean topChildDisplay = (targetTop >= mHideBreadcrumbThreshold) && (targetTop <= 0);

                // Show when a first-row item is selected and the top child is near alignment. Hide
                // when a later item is selected and the top child is above alignment. Any other
                // case leaves the state unchanged, which avoids flicker at the edges.
                if (firstRowSelected && topChildDisplay) {
                    showBreadcrumb();
                }

                if (!firstRowSelected && (targetTop < 0)) {
                    hideBreadcrumb();
                }
            }
        });
    }

    private void setupShowGridView() {
        mShowGridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                // A null holder has nothing to read. While the jump bar holds focus, grid
                // selections are being driven by the bar, so echoing them back would make the two
                // lists fight.
                if(child == null || mQuickJumpBar.getFocusedChild() != null) {
                    return;
                }

                final ShowGridItemViewHolder showGridItem = (ShowGridItemViewHolder) child;
                final Optional<LetterSection> sectionOptional = showGridItem.getViewData().getLetterSection();
                if(!sectionOptional.isPresent()) {
                    return;
                }

                // Stays quiet while moving within a letter that is already selected; the
                // comparison ignores case.
                if(sectionOptional.get().getValue().equalsIgnoreCase(mQuickJumpBarAdapter.getSelectedLetter())) {
                    return;
                }

                // -1 means the bar has no item for this section's letter.
                final int itemPosition = mQuickJumpBarAdapter.getItemPositionFor(sectionOptional.get().getValue());
                if(itemPosition == -1) {
                    return;
                }

                // The bar is moved smoothly and the adapter's selected letter is updated too,
                // because the bar's own listener compares against that letter.
                if(mQuickJumpBar.getSelectedPosition() != itemPosition) {
                    mQuickJumpBar.setSelectedPositionSmooth(itemPosition);
                    mQuickJumpBarAdapter.selectItemFor(itemPosition);
                }
            }
        });

        mShowGridView.setOnItemFocusedListener(new ShowGridView.OnItemFocusedListener() {
            @Override
            public void onItemFocused(View view, ShowElementViewData showData) {
                // Every focus change pushes a URL; bindBackgroundUrl decides which one is actually
                // shown.
                mBackgroundUrl.onNext(showData.getBackgroundUrl());
            }
        });
    }

    private void setupQuickJumpBar() {
        final int quickJumpBarRowVerticalSpacing = Math.round(getResources().getDimension(R.dimen.quick_jump_bar_row_vertical_margin));
        mQuickJumpBar.setVerticalSpacing(quickJumpBarRowVerticalSpacing);

        mQuickJumpBarAdapter = new QuickJumpBarAdapter();
        mQuickJumpBar.setAdapter(mQuickJumpBarAdapter);

        mQuickJumpBarAdapter.setOnItemClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A letter click hands focus back to the grid, which the bar's selection has
                // already scrolled to that letter's section.
                mShowGridView.requestFocus();
            }
        });

        mQuickJumpBar.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent,
                                                  RecyclerView.ViewHolder child,
                                                  int position,
                                                  int subposition)
            {
                if(child == null) {
                    return;
                }

                final QuickJumpBarItemViewHolder quickJumpBarItem = (QuickJumpBarItemViewHolder) child;

                // Keeps the adapter's selected letter in step with whatever bar item is selected,
                // including selections reached by D-pad movement.
                if (!quickJumpBarItem.getViewData().areSameLetter(mQuickJumpBarAdapter.getSelectedLetter())) {
                    mQuickJumpBarAdapter.selectItemFor(quickJumpBarItem);
                }

                // scroll selected
                if(mShowGridView.getFocusedChild() != null) {
                    // If the grid holds focus, this bar selection came from the grid's own
                    // listener, so the grid is not scrolled back.
                    return;
                }

                final Optional<LetterSection> letterSection = quickJumpBarItem.getViewData().getLetterSection();
                final int itemPosition = mShowAdapter.getItemPositionFor(quickJumpBarItem.getViewData().getLetter());
                final ShowGridViewScrollTarget quickSelection = calculateSmoothScrollPosition(itemPosition);

                final int currentSelection = mShowGridView.getSelectedPosition();
                // The selected position can be -1 or beyond a shrunken list, so it is
                // range-checked before its section is looked up.
                if(currentSelection >= 0 && currentSelection < mShowAdapter.getItemCount()) {
                    final Optional<LetterSection> currentSection = mShowAdapter.getLetterSectionForPosition(currentSelection);
                    // If the current grid item already belongs to the chosen letter, the grid
                    // stays put instead of jumping to the start of that section.
                    if(currentSection.equals(letterSection)) {
                        return;
                    }
                }

                // The targeted position is itemPosition unchanged, so -1 from the adapter means no
                // scroll at all.
                if(quickSelection.getTargetedPosition() != -1) {
                    if(quickSelection.getPreSelectedPosition() != -1) {
                        // For long jumps, the grid selects a nearby position instantly, then
                        // smooth-scrolls the remaining distance after SCROLL_QUICK_DELAY_MS.
                        mShowGridView.setSelectedPosition(quickSelection.getPreSelectedPosition());
                    }

                    mShowGridView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mShowGridView.setSelectedPositionSmooth(quickSelection.getTargetedPosition());
                        }
                    }, SCROLL_QUICK_DELAY_MS);
                }
            }
        });
    }

    public void setShowGridAdapter(ShowGridViewAdapter<ShowViewDataType> showAdapter) {
        this.mShowAdapter = showAdapter;
        this.mShowGridView.setAdapter(showAdapter);
    }

    /**
     * Before anything is selected (position -1), the first show supplies the background, so the
     * screen has an image before any focus. An empty list only updates the subject.
     */
    public void setShowGridViewData(List<ShowViewDataType> showList) {
        mShowList.onNext(showList);

        if (!showList.isEmpty() && mShowGridView.getSelectedPosition() == -1) {
            mBackgroundUrl.onNext(showList.get(0).getBackgroundUrl());
        }
    }

    public void setQuickJumpBarViewData(List<QuickJumpBarItemViewData> viewDataList) {
        mQuickJumpBarAdapter.setViewDataLists(viewDataList);
    }

    public void setTitleBreadcrumb(List<LocalizedString> crumbs) {
        final List<String> localizedCrumbs = Lists.newArrayList();

        // Each crumb is localized with this view's context, keeping its order.
        for (LocalizedString crumb : crumbs) {
            localizedCrumbs.add(crumb.getLocalizedString(getContext()));
        }

        mTitleBreadcrumb.setCrumbs(localizedCrumbs);
    }

    public void setEmptyListMessage(String message) {
        mEmptyListLabel.setText(message);
    }

    public void setEmptyListMessage(Spanned message) {
        mEmptyListLabel.setText(message);
    }

    public void setBackgroundImageURL(URL uri) {
        mBackgroundImageView.setImageFromURL(uri);
    }

    @SuppressWarnings("unused")
    public void setBackgroundImageURL(String uri) {
        mBackgroundImageView.setImageFromURL(uri);
    }

    @SuppressWarnings("unused")
    public void setPlaceholderBackground() {
        mBackgroundImageView.setPlaceholder();
    }

    protected StyledButton getActionButton() {
        return mActionButton;
    }

    private Disposable setupBindings() {
        // Both subscriptions go into one container so unsubscribe stops them together.
        final CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(bindShowList());
        disposable.add(bindBackgroundUrl());

        return disposable;
    }

    private Disposable bindShowList() {
        // switchMap drops a pending diff when a newer list arrives. The second observeOn returns
        // the result to the main thread for the adapter.
        return mShowList
                .observeOn(AndroidSchedulers.mainThread())
                .switchMap(showElementViewDataList -> {
                    // The old list is read on the main thread when the new list arrives. A diff
                    // cancelled by switchMap was never dispatched, so this stays what the adapter
                    // actually shows.
                    final List<ShowViewDataType> oldList = mShowAdapter.getViewDataList();
                    final List<ShowViewDataType> newList = showElementViewDataList;

                    // defer makes the result object be built on the computation scheduler at
                    // subscription time, not on the main thread.
                    return Observable
                            .defer(() -> Observable.just(new ShowGridViewAdapterDiffUtilResult<>(oldList, newList)))
                            .subscribeOn(Schedulers.computation());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<ShowGridViewAdapterDiffUtilResult<ShowViewDataType>>() {
                    @Override
                    public void onNext(ShowGridViewAdapterDiffUtilResult<ShowViewDataType> diffUtilResult) {
                        mShowAdapter.dispatchViewDataUpdate(diffUtilResult);

                        // Focus centering is turned off when the new list has fewer than six
                        // items.
                        if (diffUtilResult.getNewListSize() < 6) {
                            mShowGridView.setFocusScrollCenter(false);
                        } else {
                            mShowGridView.setFocusScrollCenter(true);
                        }

                        // If the list is not empty hide the placeholder message
                        if (diffUtilResult.getNewListSize() > 0) {
                            ViewUtil.animateUpdateViewVisibility(mEmptyListLabel, View.GONE);
                        } else {
                            ViewUtil.animateUpdateViewVisibility(mEmptyListLabel, View.VISIBLE);
                        }
                    }
                });
    }

    private Disposable bindBackgroundUrl() {
        // Each URL waits 750 ms, and switchMap discards the wait when a newer URL arrives. For
        // example, focus on A at 0 ms and B at 300 ms drops A and applies B at 1050 ms.
        return mBackgroundUrl
                .switchMap(backgroundUrl -> Observable.timer(DEFAULT_BACKGROUND_UPDATE_DELAY_MS, TimeUnit.MILLISECONDS, Schedulers.computation())
                        .ignoreElements()
                        .andThen(Observable.just(backgroundUrl)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<Optional<URL>>() {
                    @Override
                    public void onNext(Optional<URL> backgroundUrl) {
                        // An absent Optional becomes a null URL for the image view.
                        setBackgroundImageURL(backgroundUrl.orNull());
                    }
                });
    }

    /**
     * Takes the current grid selection and a target position and returns where to pre-select, if
     * anywhere. For example, from 2 to 40 the gap is 38, which is at least 18; because the current
     * position is lower, the step is |40 - 18| = 22, bounded between 2 and 40. That gives a
     * pre-selection of 22 and a smooth scroll to 40. From 40 to 2 the step is |2 + 18| = 20. A gap
     * under 18 returns -1, meaning no pre-selection.
     */
    private ShowGridViewScrollTarget calculateSmoothScrollPosition(int targetPosition) {
        final int currentPosition = mShowGridView.getSelectedPosition();

        if(Math.abs(currentPosition - targetPosition) >= SCROLL_QUICK_LIMIT) {
            final int maxDiff = Math.max(currentPosition, targetPosition);
            final int minDiff = Math.min(currentPosition, targetPosition);

            final int time = (currentPosition > targetPosition) ? Math.abs(targetPosition + SCROLL_QUICK_LIMIT) : Math.abs(targetPosition - SCROLL_QUICK_LIMIT);
            final int targetSmoothPosition = MathUtil.valueWithBounds(minDiff, maxDiff, time);
            return new ShowGridViewScrollTarget(targetSmoothPosition, targetPosition);
        }

        return new ShowGridViewScrollTarget(-1, targetPosition);
    }

    private void unsubscribe() {
        // Clearing the field after disposing allows repeated detach calls.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mChildFocusHelper.onAttachedToWindow();
        // Fresh bindings are created on every attach. The subjects replay the latest list and URL
        // into them.
        mDisposable = setupBindings();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mChildFocusHelper.onDetachedFromWindow();
        unsubscribe();
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // The focus helper gets first say; only when it finds nothing does the default search run.
        final View result = mChildFocusHelper.focusSearch(focused, direction);
        if (result != null) {
            return result;
        }

        final View actionButton = getActionButton();

        // Moving up from the action button finds nothing within this view.
        if (focused == actionButton && direction == FOCUS_UP) {
            return null;
        }

        final View superResult = super.focusSearch(focused, direction);
        if (superResult == null) {
            return superResult;
        }

        // This is true when an upward search from a grid item lands on the item itself or on
        // focusHolder while the action button is visible.
        final boolean exitActionButton =
                (superResult == focused || superResult.getId() == R.id.focusHolder) &&
                        (focused instanceof GuideShowGridItemView) &&
                        direction == FOCUS_UP && actionButton.getVisibility() == VISIBLE;

        if (exitActionButton) {
            // Don't focus on FocusHolder from a GuideShowGridItemView when action button should display
            return actionButton;
        } else if (direction == FOCUS_UP && focused instanceof GuideShowGridItemView && superResult.getId() == R.id.focusHolder) {
            // Don't allow focus to move up from a grid item to the focus holder.
            return null;
        } else {
            return superResult;
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(final int direction, final Rect previouslyFocused) {
        // delegate
        if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocused)) {
            return true;
        }

        // default
        return super.onRequestFocusInDescendants(direction, previouslyFocused);
    }

    private void hideBreadcrumb() {
        // Called on every scroll event, so it returns early once already hidden.
        if (mBreadcrumbHidden) {
            return;
        }
        cancelBreadcrumbAnimation();

        final RelativeLayout.LayoutParams breadcrumbLayoutParams = (RelativeLayout.LayoutParams) mTitleBreadcrumb.getLayoutParams();
        // Start values come from the current margin and padding, not the normal constants, so
        // interrupting a running show animation continues from where it stopped.
        final float startBreadcrumbMargin = breadcrumbLayoutParams.topMargin;
        final float endBreadcrumbMargin = mHiddenBreadcrumbTopMargin;

        final float startPadding = mShowGridView.getPaddingTop();
        final float endPadding = mHiddenGridViewTopPadding;

        mBreadcrumbAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // Hiding runs in 150 ms, half the 300 ms used to show.
        mBreadcrumbAnimator.setDuration(150);
        mBreadcrumbAnimator.setInterpolator(new FastOutSlowInInterpolator());
        mBreadcrumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                final float fraction = animator.getAnimatedFraction();

                final int verticalPadding = Math.round(MathUtil.lerp(startPadding, endPadding, fraction));
                mShowGridView.setPaddingRelative(
                        mShowGridView.getPaddingStart(),
                        verticalPadding,
                        mShowGridView.getPaddingEnd(),
                        mShowGridView.getPaddingBottom()
                );

                float breadcrumbMargin = MathUtil.lerp(startBreadcrumbMargin, endBreadcrumbMargin, fraction);
                // The layout params are fetched again each frame. requestLayout is needed because
                // changing topMargin alone does not re-run layout.
                final RelativeLayout.LayoutParams breadcrumbLayoutParams = (RelativeLayout.LayoutParams) mTitleBreadcrumb.getLayoutParams();
                breadcrumbLayoutParams.topMargin = Math.round(breadcrumbMargin);
                mTitleBreadcrumb.requestLayout();
            }
        });
        mBreadcrumbAnimator.start();
        // Set as soon as the animation starts, so a later showBreadcrumb can reverse it
        // mid-flight.
        mBreadcrumbHidden = true;
    }

    private void showBreadcrumb() {
        // Returns early when the breadcrumb is already visible or is already animating back.
        if (!mBreadcrumbHidden) {
            return;
        }

        cancelBreadcrumbAnimation();

        final RelativeLayout.LayoutParams breadcrumbLayoutParams = (RelativeLayout.LayoutParams) mTitleBreadcrumb.getLayoutParams();
        // Starts from the current values, so an interrupted hide reverses smoothly.
        final float startBreadcrumbMargin = breadcrumbLayoutParams.topMargin;
        final float endBreadcrumbMargin = mNormalBreadcrumbTopMargin;

        final float startPadding = mShowGridView.getPaddingTop();
        final float endPadding = mNormalGridViewTopPadding;

        mBreadcrumbAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mBreadcrumbAnimator.setDuration(300);
        mBreadcrumbAnimator.setInterpolator(new FastOutSlowInInterpolator());
        mBreadcrumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animator) {
                final float fraction = animator.getAnimatedFraction();
                final int verticalPadding = Math.round(MathUtil.lerp(startPadding, endPadding, fraction));
                mShowGridView.setPaddingRelative(
                        mShowGridView.getPaddingStart(),
                        verticalPadding,
                        mShowGridView.getPaddingEnd(),
                        mShowGridView.getPaddingBottom()
                );

                float breadcrumbMargin = MathUtil.lerp(startBreadcrumbMargin, endBreadcrumbMargin, fraction);
                final RelativeLayout.LayoutParams breadcrumbLayoutParams = (RelativeLayout.LayoutParams) mTitleBreadcrumb.getLayoutParams();
                breadcrumbLayoutParams.topMargin = Math.round(breadcrumbMargin);
                mTitleBreadcrumb.requestLayout();
            }
        });
        mBreadcrumbAnimator.start();
        mBreadcrumbHidden = false;
    }

    private void cancelBreadcrumbAnimation() {
        if (mBreadcrumbAnimator != null) {
            // cancel leaves the margin and padding at their current frame, which the next
            // animation reads as its start.
            mBreadcrumbAnimator.cancel();
            mBreadcrumbAnimator = null;
        }
    }
}
