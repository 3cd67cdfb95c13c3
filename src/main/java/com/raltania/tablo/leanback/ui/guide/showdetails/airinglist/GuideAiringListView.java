/*
 * Shows a vertical list of guide airings in which one airing can be expanded to show a details
 * view beneath its cell, and that details view can then be switched into an action mode.
 * setExpandedAiring and clearExpandedDetails move the current DetailsViewState into
 * mPrevDetailsState and run the expansion animation. selectExpandedAiring and
 * deselectExpandedAiring instead stage mPendingState, which the selection animation promotes when
 * it starts. Measure, layout and onApplyAttributesToView read the animators' fractions on each
 * pass to size the details views and push the cells below them, and each animation frame calls
 * requestLayout to drive those passes. Subclasses create and bind the details views, which are
 * reused through a ViewRecycler.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airinglist;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.common.base.Optional;
import com.raltania.common.IndexPath;
import com.raltania.common.Pair;
import com.raltania.common.utils.HashUtil;
import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsView;
import com.raltania.tablo.leanback.ui.guide.showdetails.airingdetails.GuideAiringDetailsView;
import com.raltania.tablo.leanback.ui.widgets.list.VerticalListView;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.collection.CollectionView;
import com.raltania.tablo.ui.collection.layout.CollectionViewLayout;
import com.raltania.tablo.ui.collection.layout.ViewAttributes;
import com.raltania.tablo.ui.common.ScrollView2D;
import com.raltania.tablo.ui.common.ViewHolder;
import com.raltania.tablo.ui.common.ViewRecycler;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.leanback.guide.GuideAiringElementViewData;
import com.raltania.tablo.viewmodel.leanback.guide.airingdetails.GuideAiringDetailsVM;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.util.Map;

import timber.log.Timber;

public abstract class GuideAiringListView extends VerticalListView<GuideAiringElementViewData, Optional<LocalizedString>, Void> {

    /**
     * Durations are in milliseconds, the unit ValueAnimator.setDuration and postDelayed take.
     */
    private static final long    EXPANSION_ANIMATION_DURATION        = 250L;
    private static final long    SELECTION_ANIMATION_DURATION        = 250L;
    /**
     * Delay for the posted Runnable that starts a waiting selection animation once the expansion
     * animation reaches its end.
     */
    private static final long    SELECTION_ANIMATION_START_DELAY     = 0L;
    /**
     * The incoming details view fades in on an accelerating curve and the outgoing one fades out
     * on a decelerating curve. The fade-in changes fastest near the end of the expansion, and the
     * fade-out changes fastest near its start.
     */
    private static final Interpolator EXPANSION_FADE_IN_INTERPOLATOR  = new AccelerateInterpolator(2f);
    private static final Interpolator EXPANSION_FADE_OUT_INTERPOLATOR = new DecelerateInterpolator(2f);

    private GuideAiringListLayout.Configuration mConfiguration;
    private GuideAiringListLayout mLayout;
    private OnFocusedAiringClickedListener mOnFocusedAiringClickedListener;
    /**
     * Its fraction is read back during measure and layout. Only a restart replaces it, so after it
     * finishes its final fraction of 1 stays readable.
     */
    private ValueAnimator mExpansionAnimator;

    /**
     * Created by startSelectAnimation and possibly left unstarted until the expansion animation
     * ends. Measure and layout read its fraction while the field is set.
     */
    private ValueAnimator         mSelectAnimator;
    /**
     * Lets the posted selection start do nothing once the view has left the window.
     */
    private boolean mAttachedToWindow;
    /**
     * The details state being faded out and collapsed. releasePrevDetailsState removes and
     * recycles its view.
     */
    private DetailsViewState mPrevDetailsState;
    /**
     * The expanded airing, or null when nothing is expanded.
     */
    private DetailsViewState mDetailsState;
    /**
     * Staged by select and deselect, and moved into mDetailsState only when the selection animator
     * starts.
     */
    private DetailsViewState mPendingState;
    /**
     * Hands out views made by onCreateAiringDetailsView. A holder goes back to it only through
     * releasePrevDetailsState.
     */
    private ViewRecycler mAiringDetailsRecycler;

    public GuideAiringListView(Context context) { super(context); }

    public GuideAiringListView(Context context, AttributeSet attrs) { super(context, attrs); }

    public GuideAiringListView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public GuideAiringListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

    @Override
    protected void init() {
        // mConfiguration is created before super.init(), and onCreateLayout reads it to build the
        // layout.
        mConfiguration = new GuideAiringListLayout.Configuration(getContext());
        mAiringDetailsRecycler = new ViewRecycler(new ViewRecycler.ViewProvider() {
            @Override
            public ViewHolder createViewHolder() {
                return onCreateAiringDetailsView();
            }
        });
        // Overscroll room is twice the list margin plus half the details height. With a margin of
        // 40 and a details height of 300, that is 80 + 150 = 230.
        setAllowedContentOverscrollY(mConfiguration.getListVerticalMargin() * 2 + mConfiguration.getAiringDetailsHeight() / 2);
        setAdjustZIndexOnLayout(false);
        super.init();
    }

    /**
     * May be left null, in which case onHandleKeyDown skips the callback.
     */
    public void setOnFocusedAiringClickedListener(OnFocusedAiringClickedListener mOnFocusedAiringClickedListener) {
        this.mOnFocusedAiringClickedListener = mOnFocusedAiringClickedListener;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Horizontal searches return null, so focus never leaves the list sideways. Vertical
        // searches go to the superclass.
        if (ViewUtil.isHorizontalFocusDirection(direction)) {
            return null;
        }
        return super.focusSearch(focused, direction);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttachedToWindow = false;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In action mode, Back leaves action mode instead of navigating back, and the event is
        // consumed. This also happens when deselectExpandedAiring refuses because a selection
        // animation is still running.
        if (KeyEventUtil.isBack(event, 0) && isDetailsInActionMode()) {
            deselectExpandedAiring();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected boolean performNavigationKeyPress(View v, int keyCode) {
        // Horizontal presses, and any press while in action mode, are reported unhandled, so the
        // list does not move its focus.
        if (KeyEventUtil.isHorizontalNavPress(keyCode)) {
            return false;
        }
        if (isDetailsInActionMode()) {
            return false;
        }
        return super.performNavigationKeyPress(v, keyCode);
    }

    public void selectExpandedAiring(boolean focus) {
        // Selecting requires an expanded airing that is still in preview mode; otherwise the call
        // logs and returns.
        if (mDetailsState == null) {
            Timber.w("selectExpandedAiring: No expanded airing to select.");
            return;
        } else if (isDetailsInActionMode()) {
            Timber.w("selectExpandedAiring: Already selected");
            return;
        }

        GuideAiringDetailsVM vm = mDetailsState.getViewModel();

        // A new holder is requested instead of reusing the preview one, so the preview and action
        // views both exist while one fades into the other.
        ViewHolder holder = mAiringDetailsRecycler.request();
        GuideAiringDetailsView airingDetailsView = (GuideAiringDetailsView) holder.getView();
        // Brought to the front so it draws above the preview view it replaces.
        airingDetailsView.bringToFront();
        airingDetailsView.setActionsVisible(true);

        // Initialize the airing details view.
        onBindAiringDetailsView(holder, vm);
        // Starts invisible; the selection animation raises its alpha to 1.
        holder.getView().setAlpha(0);
        addView(holder.getView());

        // Only staged here. When the animator starts, onAnimationStart makes this the current
        // state and turns the preview state into mPrevDetailsState, which then fades out and is
        // released.
        mPendingState = mDetailsState.toMode(DetailsViewState.Mode.ACTION, holder);
        if (focus) {
            setFocusedItem(mPendingState.mIndexPath);
        }

        // Animate the view in.
        startSelectAnimation();
    }

    public void deselectExpandedAiring() {
        if (mDetailsState == null) {
            Timber.w("deselectExpandedAiring: No selected airing");
            return;
        } else if (!isDetailsInActionMode()) {
            Timber.w("deselectExpandedAiring: Nothing selected");
            return;
        } else if (mSelectAnimator != null && mSelectAnimator.getAnimatedFraction() < 1f) {
            Timber.w("deselectExpandedAiring: Selection animation not complete. Returning without deselecting.");
            return;
        }

        GuideAiringDetailsVM vm = mDetailsState.getViewModel();

        // The same hand-off as selection, run the other way: a new holder with its actions hidden
        // fades in while the action view becomes the previous state.
        ViewHolder holder = mAiringDetailsRecycler.request();
        GuideAiringDetailsView airingDetailsView = (GuideAiringDetailsView) holder.getView();
        airingDetailsView.setActionsVisible(false);

        // Initialize the airing details view.
        onBindAiringDetailsView(holder, vm);
        holder.getView().setAlpha(0);
        addView(holder.getView());

        // Transition to normal view
        mPendingState = mDetailsState.toMode(DetailsViewState.Mode.PREVIEW, holder);

        // Animate the view in.
        startSelectAnimation();
    }

    public void setExpandedAiring(Optional<GuideAiringDetailsVM> vm) {

        // While in action mode the expanded airing is frozen, and every request is ignored,
        // including an absent one.
        if (isDetailsInActionMode()) {
            Timber.d("setExpandedAiring: Cannot set an expanded airing while already in action mode");
            return;
        }

        if (!vm.isPresent()) {
            clearExpandedDetails();
            return;
        } else if (mDetailsState != null && mDetailsState.getViewModel().getGuideAiringPath().equals(vm.get().getGuideAiringPath())) {
            Timber.d("setExpandedAiring: Already showing expanded details for airing: " + vm.get());
            return;
        }

        // The outgoing view model is unloaded before the incoming one is loaded.
        if (mDetailsState != null && mDetailsState.getViewModel() != null) {
            mDetailsState.getViewModel().unload();
        }

        GuideAiringDetailsVM aiVm = vm.get();
        aiVm.load();

        // The lambda matches the view model's airing path against each item's path. The layout
        // attributes at the found index path then anchor the details view.
        IndexPath index = findIndexPathForItem(aiVm, (detailsVm, data) -> {
            return detailsVm.getGuideAiringPath().equals(data.getPath());
        });
        ViewHolder holder = mAiringDetailsRecycler.request();
        GuideAiringDetailsView airingDetailsView = (GuideAiringDetailsView) holder.getView();
        airingDetailsView.setActionsVisible(false);

        // Initialize the airing details view.
        onBindAiringDetailsView(holder, aiVm);
        addView(holder.getView());

        getScrollView().bringToFront(); // Ensure the scroll view is on top.

        // Show the new view
        DetailsViewState state = DetailsViewState.createPreviewState(holder,
                getLayout().attributesForIndexPath(index), aiVm);
        // A previous state that is still fading is removed and recycled at once. This leaves only
        // the current state and the one just replaced for the animation to cross-fade.
        if (mDetailsState != null) {
            releasePrevDetailsState();
            mPrevDetailsState = mDetailsState;
        }
        mDetailsState = state;

        // Animate the view transition
        startExpansionAnimation();

    }

    private void clearExpandedDetails() {
        if (mDetailsState != null && mDetailsState.getViewModel() != null) {
            mDetailsState.getViewModel().unload();
        }
        // The cleared airing becomes the previous state, so it fades out and is removed.
        if (mDetailsState != null) {
            releasePrevDetailsState();
            mPrevDetailsState = mDetailsState;
            mDetailsState = null;
        }
        // Runs even when nothing was expanded, in which case it only restarts the expansion
        // animator.
        startExpansionAnimation();
    }

    private void releasePrevDetailsState() {
        // The view is removed before being recycled so that a later request can hand the holder
        // out again.
        if (mPrevDetailsState != null) {
            ViewHolder holder = mPrevDetailsState.getViewHolder();
            removeView(holder.getView());
            mAiringDetailsRecycler.recycle(holder);
            mPrevDetailsState = null;
        }
    }

    @Override
    public boolean hasFocus() {
        // If the airing details view has focus, then "this" does not.
        if (mDetailsState != null && mDetailsState.getViewHolder().getView().hasFocus()) {
            return false;
        }
        return super.hasFocus();
    }

    private void startSelectAnimation() {

        // Cancelling does not undo a state swap that onAnimationStart has already made; a pending
        // state that was never promoted is overwritten by the caller.
        cancelSelectAnimation();

        mSelectAnimator = ValueAnimator.ofFloat(0f, 1f);
        mSelectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame the current view fades in linearly. If the enclosing
                // GuideShowDetailsView holds focus but the details view does not, focus is pulled
                // into the details view.
                float fraction = animation.getAnimatedFraction();
                if (mDetailsState != null) {
                    View view = mDetailsState.getViewHolder().getView();
                    view.setAlpha(fraction);
                    View showDetailsView = ViewUtil.findFirstParentWithType(GuideAiringListView.this, GuideShowDetailsView.class);
                    if (showDetailsView != null && showDetailsView.hasFocus() && !view.hasFocus()) {
                        view.requestFocus();
                    }
                }
                if (mPrevDetailsState != null) {
                    View view = mPrevDetailsState.getViewHolder().getView();
                    // Linear fade-out, clamped at 0.
                    view.setAlpha(Math.max(0f, 1f - fraction));
                }
                // On the last frame the previous view is released and the animator cleared.
                // Without a previous state the frame returns before requestLayout, and
                // mSelectAnimator stays set at fraction 1 for later passes.
                if (animation.getAnimatedFraction() >= 1f) {
                    if (mPrevDetailsState == null)
                        return;
                    releasePrevDetailsState();
                    mSelectAnimator = null;
                }
                requestLayout();
            }
        });
        mSelectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The swap waits for the start, so layout passes before then still see the old
                // state while the new view sits at alpha 0.
                if (mPendingState != null) {
                    mPrevDetailsState = mDetailsState;
                    mDetailsState = mPendingState;
                    mPendingState = null;
                }
            }
            @Override
            public void onAnimationEnd(Animator animation) {
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        mSelectAnimator.setDuration(SELECTION_ANIMATION_DURATION);
        // Starts at once only if an expansion animation has already reached its end. Otherwise the
        // expansion update listener starts it when its own fraction reaches 1.
        if (mExpansionAnimator != null && mExpansionAnimator.getAnimatedFraction() >= 1f)
            mSelectAnimator.start();
    }

    private void cancelSelectAnimation() {
        if (mSelectAnimator != null) {
            mSelectAnimator.cancel();
            mSelectAnimator = null;
        }
    }

    public boolean isDetailsInActionMode() {
        // Action mode in the current, previous or pending state all count. A selection or
        // deselection still in flight therefore blocks new expansions, vertical navigation and
        // Back.
        if ((mDetailsState != null && mDetailsState.getMode() == DetailsViewState.Mode.ACTION)
            || (mPrevDetailsState != null && mPrevDetailsState.getMode() == DetailsViewState.Mode.ACTION)
            || (mPendingState != null && mPendingState.getMode() == DetailsViewState.Mode.ACTION)) {
            return true;
        }
        return false;
    }

    private void startExpansionAnimation() {

        // Expansion is refused in action mode, so selecting or deselecting never re-runs the
        // expansion animation.
        if (isDetailsInActionMode()) {
            Timber.w("startExpansionAnimation: Cannot expand details while another airing is in action mode.");
            return;
        }

        cancelExpansionAnimation();

        mExpansionAnimator = ValueAnimator.ofFloat(0f, 1f);
        mExpansionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float fraction = animation.getAnimatedFraction();

                if (mDetailsState != null) {
                    View view = mDetailsState.getViewHolder().getView();
                    // The interpolated curve drives alpha, while measure and layout use the raw
                    // fraction for sizes and offsets.
                    view.setAlpha(EXPANSION_FADE_IN_INTERPOLATOR.getInterpolation(fraction));
                }

                if (mPrevDetailsState != null) {
                    View view = mPrevDetailsState.getViewHolder().getView();
                    view.setAlpha(Math.max(0f, 1f - EXPANSION_FADE_OUT_INTERPOLATOR.getInterpolation(fraction)));
                }

                if (animation.getAnimatedFraction() >= 1f) {

                    // A selection animator created while this expansion was running is started
                    // here. It is posted after SELECTION_ANIMATION_START_DELAY and skipped if the
                    // view is detached by then.
                    if (mSelectAnimator != null && !mSelectAnimator.isStarted()) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mAttachedToWindow) {
                                    mSelectAnimator.start();
                                }
                            }
                        }, SELECTION_ANIMATION_START_DELAY);
                    }

                    // As in the selection listener, the last frame returns before requestLayout
                    // when there is no previous state.
                    if (mPrevDetailsState == null)
                        return;

                    releasePrevDetailsState();
                }
                requestLayout();
            }
        });
        mExpansionAnimator.setDuration(EXPANSION_ANIMATION_DURATION);
        mExpansionAnimator.start();
    }

    private void cancelExpansionAnimation() {
        if (mExpansionAnimator != null) {
            mExpansionAnimator.cancel();
            mExpansionAnimator = null;
        }
    }

    @Override
    public void setElevation(float elevation) {
        // Elevation goes to the inner scroll view rather than to this view.
        getScrollView().setElevation(elevation);
    }

    @Override
    protected CollectionViewLayout<GuideAiringElementViewData, Optional<LocalizedString>, Void> onCreateLayout() {
        // Kept in mLayout for the section and item counts that findNextVerticalItem reads.
        mLayout = new GuideAiringListLayout(this, mConfiguration);
        return mLayout;
    }

    @Override
    protected boolean onHandleKeyDown(KeyEvent event) {
        // A click reports the focused cell's view data to the listener and still passes the event
        // to the superclass. Horizontal presses are consumed here.
        if (KeyEventUtil.isClick(event, 0)) {
            ViewAttributes focusedAttr = getFocusedCell();
            if (focusedAttr != null) {
                if (mOnFocusedAiringClickedListener != null) {
                    mOnFocusedAiringClickedListener.onFocusedAiringClicked(((GuideAiringElementViewData) focusedAttr.getViewData()));
                }
            }
        } else if (KeyEventUtil.isHorizontalNavPress(event.getKeyCode())) {
            return true;
        }
        return super.onHandleKeyDown(event);
    }

    @Override
    protected int getMinVisibleYForAttributes(ViewAttributes attr, boolean postAnimation) {
        // Clamps the visible range to the view's vertical centre. With height 1080 and scroll
        // offset 200, the centre is 740, so a cell spanning 700 to 800 gets a minimum of 740.
        int offset = postAnimation ? getPostAnimationScrollOffsetY() : getScrollOffsetY();
        offset += Math.round((getMeasuredHeight() / 2f));
        return Math.max(attr.getY(), offset);
    }

    @Override
    protected int getMaxVisibleYForAttributes(ViewAttributes attr, boolean postAnimation) {
        int offset = postAnimation ? getPostAnimationScrollOffsetY() : getScrollOffsetY();
        // Subtracting the rounded half keeps this equal to the same centre line for odd heights.
        offset += getMeasuredHeight() - Math.round((getMeasuredHeight() / 2f));
        return Math.min(attr.getEndY(), offset);
    }

    @Override
    protected int getMinScrollOffsetYForAttributes(ViewAttributes attr) {
        // Offset of current item (top) + the lower portion of details expansion should align with center of the view.
        return Math.round((attr.getY() - getMeasuredHeight() / 2f + attr.getHeight() / 2f + mConfiguration.getAiringDetailsHeight() / 2f));
    }

    @Override
    protected int getMaxScrollOffsetYForAttributes(ViewAttributes attr) {
        // Offset of current item (bottom) - the bottom portion of the details expansion should align with the center of the view.
        return Math.round((attr.getEndY() - getMeasuredHeight() / 2f - attr.getHeight() / 2f - mConfiguration.getAiringDetailsHeight() / 2f));
    }

    @Override
    protected boolean shouldLoadViewForAttributes(ViewAttributes attr) {
        // Headers always load, so none of the checks below reach them.
        if (attr.getType() == ViewAttributes.Type.HEADER) {
            return true;
        }

        // Because we care about the details expansion rect, adjust the y bounds if this view is affected by the details expansion.
        int expansionAdjustmentTop = 0;
        int expansionAdjustmentBottom = 0;

        // Cells below the expanded or fading airing, and the first item of every section, have
        // their bounds widened by the expansion height on both sides. They then load before the
        // expansion slides them into view.
        if ((attributesAreAffectedByDetailsExpansion(attr, true) || attr.getIndexPath().getItem() == 0)) {
            expansionAdjustmentTop = mConfiguration.getAiringDetailsExpansionY();
            expansionAdjustmentBottom = mConfiguration.getAiringDetailsExpansionY();
        }

        int left = attr.getX();
        int right = attr.getEndX();
        int top = attr.getY() - expansionAdjustmentTop;
        int bottom = attr.getEndY() + expansionAdjustmentBottom;

        int viewportMinX = getMinVisibleX();
        int viewportMaxX = getMaxVisibleX();
        // The viewport is widened by 20% on each side. A viewport from 0 to 1000 gets a buffer of
        // 200 and accepts cells overlapping -200 to 1200.
        int horizontalBuffer = (int) Math.floor((viewportMaxX - viewportMinX) * 0.2f);
        boolean horizontallyVisible = right >= viewportMinX - horizontalBuffer && left <= viewportMaxX + horizontalBuffer;

        int viewportMinY = getMinVisibleY();
        int viewportMaxY = getMaxVisibleY();
        int verticalBuffer = (int) Math.floor((viewportMaxY - viewportMinY) * 0.2f);
        viewportMinY -= verticalBuffer;
        viewportMaxY += verticalBuffer;
        boolean verticallyVisible = bottom >= viewportMinY && top <= viewportMaxY;

        // Gutters need only vertical overlap; content cells need both.
        switch (attr.getType()) {
            case HEADER:
                return horizontallyVisible;
            case GUTTER:
                return verticallyVisible;
            case CONTENT:
                return horizontallyVisible && verticallyVisible;
            default:
                throw new IllegalArgumentException("Unknown ViewAttributes.Type: " + attr.getType());
        }
    }

    @Override
    protected boolean startLongScroll(CollectionView.ScrollDirection direction) {
        // Long scrolling is disabled vertically; horizontal directions defer to the superclass.
        switch (direction) {
            case UP:
            case DOWN:
                return false;
        }
        return super.startLongScroll(direction);
    }

    @Override
    protected boolean isLongScrolling(CollectionView.ScrollDirection direction) {
        // Never true for UP or DOWN, whatever the superclass reports.
        return super.isLongScrolling(direction) && direction != CollectionView.ScrollDirection.UP && direction != CollectionView.ScrollDirection.DOWN;
    }

    @Override
    protected Pair<ViewAttributes, ViewHolder> onLongScrollRefocus(CollectionView.ScrollDirection direction) {
        // Begins from the focused cell. When that cell has no normal view, its attributes come
        // back with a null holder.
        ViewAttributes newFocusedAttr = getFocusedCell();

        ViewHolder oldViewHolder = (ViewHolder) getNormalViews().get(newFocusedAttr);
        if (oldViewHolder == null) {
            return new Pair<>(newFocusedAttr, null);
        }

        View view = oldViewHolder.getView();

        // Find the nearest cell to the focused view that is mostly visible.
        ViewAttributes focusedAttr = (ViewAttributes) ((ScrollView2D.LayoutParams) view.getLayoutParams()).tag;
        // When the focused cell is not fully visible, a neighbour is taken from
        // findNextHorizontalItem, which in this class returns null for both directions.
        if (!attributesAreFullyVisible(focusedAttr)) {
            // Focused is hidden, so find the first partially/fully visible cell nearest the hidden focused
            switch (direction) {
                case LEFT:
                    newFocusedAttr = findNextHorizontalItem(view, -1);
                    break;
                case RIGHT:
                    newFocusedAttr = findNextHorizontalItem(view, 1);
                    break;
            }
        }

        ViewHolder newViewHolder = (ViewHolder) getNormalViews().get(newFocusedAttr);
        return new Pair<>(newFocusedAttr, newViewHolder);
    }

    @Override
    protected boolean childAffectsContentSize(View view) {
        ViewAttributes attr = (ViewAttributes) ((ScrollView2D.LayoutParams) view.getLayoutParams()).tag;
        // Only content cells in the normal state count toward content size. Headers, gutters and
        // cells in any other state do not enlarge the scrollable area.
        return attr.getType() == ViewAttributes.Type.CONTENT && attr.getState().isNormal();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // After the superclass measures the cells, the current and previous details views are
        // sized from the animation fractions.
        if (mDetailsState != null) {
            measureAiringDetails(mDetailsState);
        }
        if (mPrevDetailsState != null) {
            measureAiringDetails(mPrevDetailsState);
        }
    }

    private void measureAiringDetails(DetailsViewState state) {
        // A null expansion animator gives a height of 0, before any selection extra is added.
        float fraction = mExpansionAnimator != null ? mExpansionAnimator.getAnimatedFraction() : 0f;
        final boolean prevSelected = (mDetailsState == null || mDetailsState.getMode() != DetailsViewState.Mode.ACTION)
                && (mPrevDetailsState == null || mPrevDetailsState.getMode() != DetailsViewState.Mode.ACTION);
        // When neither state is in action mode, the previous view shrinks as the current one
        // grows. With a details height of 300 at fraction 0.4, the current view is 120 and the
        // previous 180.
        if (state == mPrevDetailsState && prevSelected) {
            fraction = 1f - fraction;
        }
        int w = mConfiguration.getItemWidth();
        int h = Math.round(mConfiguration.getAiringDetailsHeight() * fraction);
        boolean selected = mDetailsState != null && mDetailsState.getMode() == DetailsViewState.Mode.ACTION;
        boolean wasSelected = mPrevDetailsState != null && mPrevDetailsState.getMode() == DetailsViewState.Mode.ACTION;
        // Entering or leaving action mode adds part of the selection expansion. It uses the
        // selector's fraction when entering, one minus it when leaving, and the full amount when
        // selected with no animator.
        if (selected || wasSelected) {
            float selectFraction = 0f;
            if (mSelectAnimator != null && selected) {
                selectFraction = mSelectAnimator.getAnimatedFraction();
            }
            else if (mSelectAnimator != null && wasSelected) {
                selectFraction = 1f - mSelectAnimator.getAnimatedFraction();
            }
            else if (selected) {
                selectFraction = 1f;
            }
            h += MathUtil.lerp(0, mConfiguration.getAiringDetailsSelectionExpansionY(), selectFraction);
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        GuideAiringDetailsView view = (GuideAiringDetailsView) state.getViewHolder().getView();
        // Forced visible before measuring, so a recycled view that was hidden still shows.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(VISIBLE);
        }
        view.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mDetailsState != null) {
            layoutAiringDetails(mDetailsState);
        }
        if (mPrevDetailsState != null) {
            layoutAiringDetails(mPrevDetailsState);
        }
    }

    private void layoutAiringDetails(DetailsViewState state) {
        ViewAttributes attr = state.getAttributes();
        int scrollOffsetY = getScrollOffsetY();
        // x lines up with the centred cells. y starts below the displayed cell and is turned into
        // view coordinates by subtracting the scroll offset.
        int x = attr.getX() + itemXOffset();
        int y = airingDetailsYForAttributes(attr) - scrollOffsetY;
        int w = state.getViewHolder().getView().getMeasuredWidth();
        int h = state.getViewHolder().getView().getMeasuredHeight();
        state.getViewHolder().getView().layout(x, y, x + w, y + h);
    }

    private int airingDetailsYForAttributes(ViewAttributes attr) {
        // Figure out the y that the current element is displayed at (it might not be the normal view).
        ViewHolder holder = (ViewHolder) getNormalViews().get(attr);
        ViewAttributes foundAttr = attr;
        if (holder == null) {
            // Find the first view associated with this index path.
            for (Map.Entry<ViewAttributes, ViewHolder> entry : getNormalViews().entrySet()) {
                if (entry.getKey().getIndexPath().equals(attr.getIndexPath())) {
                    foundAttr = entry.getKey();
                    holder = entry.getValue();
                    break;
                }
            }
        }

        int displayedAttrEndY = foundAttr.getEndY();

        // A displayed cell's bottom is taken from its layout params, which already include any
        // expansion shifts.
        if (holder != null) {
            ScrollView2D.LayoutParams lp = (ScrollView2D.LayoutParams) holder.getView().getLayoutParams();
            displayedAttrEndY = lp.y + lp.height;
        } else {
            // Find the position the cell would have been at when not expanded.
            ScrollView2D.LayoutParams lp = new ScrollView2D.LayoutParams(foundAttr.getWidth(), foundAttr.getHeight());
            lp.x = foundAttr.getX();
            lp.y = foundAttr.getY();
            lp.width = foundAttr.getWidth();
            lp.height = foundAttr.getHeight();
            transformLayoutParamsForExpansion(foundAttr, lp);
            displayedAttrEndY = lp.y + lp.height;
        }

        // The details view starts one item margin below the cell.
        return displayedAttrEndY + mConfiguration.getItemVerticalMargin();
    }

    private int itemXOffset() {
        // Centres the fixed-width column: a width of 1920 with items 1200 wide gives (1920 - 1200)
        // / 2 = 360.
        return Math.round((getMeasuredWidth() - mConfiguration.getItemWidth()) / 2f);
    }

    @Override
    protected void onApplyAttributesToView(ViewAttributes attr, ViewHolder holder) {
        super.onApplyAttributesToView(attr, holder);

        ScrollView2D.LayoutParams lp = (ScrollView2D.LayoutParams) holder.getView().getLayoutParams();

        if (attr.getType() == ViewAttributes.Type.HEADER) {
            // Headers follow vertical scrolling like the cells.
            lp.ignoreScrollingY = false;
        }

        transformLayoutParamsForExpansion(attr, lp);

        boolean selected = mDetailsState != null
                && mDetailsState.getMode() == DetailsViewState.Mode.ACTION
                && mDetailsState.getIndexPath().equals(attr.getIndexPath());

        // While the selection animation runs, every cell except the expanded airing's dims toward
        // 0.25 when entering action mode and brightens back to 1 when leaving.
        if (mSelectAnimator != null && mSelectAnimator.isStarted()) {
            float fraction = mSelectAnimator.getAnimatedFraction();
            if (mDetailsState == null || !mDetailsState.getIndexPath().equals(attr.getIndexPath())) {
                float minAlpha = 0.25f;
                float a = mDetailsState != null && mDetailsState.getMode() == DetailsViewState.Mode.ACTION ? MathUtil.lerp(1f, minAlpha, fraction) : MathUtil.lerp(minAlpha, 1f, fraction);
                holder.getView().setAlpha(a);
            }
        }

        // Only the content cell of the airing in action mode is marked selected; every other
        // content cell is cleared.
        if (attr.getType() == ViewAttributes.Type.CONTENT) {
            GuideAiringCellView guideAiringCellView = (GuideAiringCellView) holder.getView();
            guideAiringCellView.setSelected(selected);
        }
    }

    private void transformLayoutParamsForExpansion(ViewAttributes attr, ScrollView2D.LayoutParams lp) {
        // Every cell is shifted right by itemXOffset, which centres the column.
        lp.x += itemXOffset();

        // Cells below the current airing slide down from 0 to the expansion height as the fraction
        // goes from 0 to 1. Cells below the previous airing slide back from that height to 0. A
        // cell below both gets both shifts.
        if (mExpansionAnimator != null) {
            if (attributesAreAffectedByDetailsExpansion(attr, mDetailsState)) {
                float fraction = mExpansionAnimator.getAnimatedFraction();
                adjustParamsForExpansion(lp, 0, mConfiguration.getAiringDetailsExpansionY(), fraction);
            }
            if (attributesAreAffectedByDetailsExpansion(attr, mPrevDetailsState)) {
                float fraction = mExpansionAnimator.getAnimatedFraction();
                adjustParamsForExpansion(lp, mConfiguration.getAiringDetailsExpansionY(), 0, fraction);
            }
        }

        // In action mode, cells below the current airing move down by half the selection expansion
        // and all others move up by half. The fraction defaults to 1, or to 0 when only the
        // previous state was selected and no animator remains.
        boolean selected = mDetailsState != null && mDetailsState.getMode() == DetailsViewState.Mode.ACTION;
        boolean wasSelected = mPrevDetailsState != null && mPrevDetailsState.getMode() == DetailsViewState.Mode.ACTION;
        if (selected || wasSelected) {
            float selectFraction = 1f;
            if (mSelectAnimator != null && selected) {
                selectFraction = mSelectAnimator.getAnimatedFraction();
            }
            else if (mSelectAnimator != null && wasSelected) {
                selectFraction = 1f - mSelectAnimator.getAnimatedFraction();
            }
            else if (!selected) {
                selectFraction = 0f;
            }
            if (attributesAreAffectedByDetailsExpansion(attr, mDetailsState)) {
                adjustParamsForExpansion(lp, 0, mConfiguration.getAiringDetailsSelectionExpansionY() / 2, selectFraction);
            }
            else {
                adjustParamsForExpansion(lp, 0,-mConfiguration.getAiringDetailsSelectionExpansionY() / 2, selectFraction);
            }
        }
    }

    protected boolean attributesAreAffectedByDetailsExpansion(ViewAttributes attr) {
        return attributesAreAffectedByDetailsExpansion(attr, false);
    }

    /**
     * With animating true, cells below the fading previous airing also count.
     */
    protected boolean attributesAreAffectedByDetailsExpansion(ViewAttributes attr, boolean animating) {
        boolean affectedByDetails = attributesAreAffectedByDetailsExpansion(attr, mDetailsState);
        if (animating) {
            affectedByDetails |= attributesAreAffectedByDetailsExpansion(attr, mPrevDetailsState);
        }
        return affectedByDetails;
    }

    private boolean attributesAreAffectedByDetailsExpansion(ViewAttributes attr, DetailsViewState state) {
        if (state == null) {
            // No details to apply expansion for.
            return false;
        }

        // A cell counts when it comes after the state's airing. For state (1,3), (1,4) and (2,0)
        // count, but (1,3) and (0,9) do not.
        boolean section = attr.getIndexPath().getSection() >= state.getIndexPath().getSection();
        boolean item = attr.getIndexPath().getSection() > state.getIndexPath().getSection() || attr.getIndexPath().getItem() > state.getIndexPath().getItem();
        return section && item;
    }

    private void adjustParamsForExpansion(ScrollView2D.LayoutParams params, int startY, int endY, float fraction) {
        // The shift is added to whatever offset the params already carry, so successive
        // adjustments stack.
        int expansionY = MathUtil.lerp(startY, endY, fraction);
        params.y += expansionY;
    }

    @Override
    protected ViewAttributes findNextVerticalItem(View cellView, int offset) {
        if (cellView == null) {
            return null;
        }

        // The index path comes from the attributes stored as the cell's layout tag.
        IndexPath currentIndexPath = ((ViewAttributes) ((ScrollView2D.LayoutParams) cellView.getLayoutParams()).tag).getIndexPath();

        int maxItemIndex = mLayout.getItemCountForSection(currentIndexPath.getSection()) - 1;
        int maxSectionIndex = mLayout.getSectionCount() - 1;

        // Stepping past a section's end jumps to the adjacent non-empty section. From (0,2) in a
        // three-item section, offset +1 goes to (1,0), and offset -1 from (1,0) goes to the last
        // item of section 0.
        int nextItem = currentIndexPath.getItem() + offset;
        int nextSection = currentIndexPath.getSection();
        if (nextItem > maxItemIndex || nextItem < 0) {
            int adjacentSection = currentIndexPath.getSection() + offset;
            if (adjacentSection <= maxSectionIndex && adjacentSection >= 0 && mLayout.getItemCountForSection(adjacentSection) > 0) {
                nextSection = adjacentSection;
                // Move to the first or last item of the adjacent section.
                maxItemIndex = mLayout.getItemCountForSection(nextSection) - 1;
                nextItem = offset > 0 ? 0 : maxItemIndex;
            }
        }

        // With no adjacent section, clamping keeps focus in place: (0,2) with offset +1 stays
        // (0,2) in a three-item section.
        nextItem = MathUtil.valueWithBounds(0, maxItemIndex, nextItem);
        nextSection = MathUtil.valueWithBounds(0, maxSectionIndex, nextSection);

        IndexPath nextIndexPath = new IndexPath(nextSection, nextItem);

        return mLayout.attributesForIndexPath(nextIndexPath);
    }

    @Override
    protected ViewAttributes findNextHorizontalItem(View cellView, int offset) {
        // No horizontal movement in this view.
        return null;
    }

    /**
     * The views these hooks make are cast to GuideAiringDetailsView throughout this class, so the
     * holder's view must be one.
     */
    protected abstract ViewHolder onCreateAiringDetailsView();
    protected abstract void onBindAiringDetailsView(ViewHolder holder, GuideAiringDetailsVM vm);

    /**
     * An immutable snapshot of one details view: its holder, the airing's attributes, its view
     * model and its mode. Changing mode means building a new instance with toMode.
     */
    private static final class DetailsViewState {

        public enum Mode {
            PREVIEW,
            ACTION
        }

        private final ViewHolder mViewHolder;
        private final ViewAttributes mAttributes;
        private final ObjectPath mAiringPath;
        private final IndexPath mIndexPath;
        private final GuideAiringDetailsVM mViewModel;
        private final Mode mMode;

        private DetailsViewState(Mode mode, ViewHolder viewHolder, ViewAttributes attributes, GuideAiringDetailsVM viewModel) {
            mMode = mode;
            mViewHolder = viewHolder;
            mAttributes = attributes;
            mViewModel = viewModel;

            // The attributes' view data must be a GuideAiringElementViewData; the index path and
            // airing path are copied from it once.
            mIndexPath = attributes.getIndexPath();
            mAiringPath = ((GuideAiringElementViewData)attributes.getViewData()).getPath();
        }

        public ViewHolder getViewHolder() {
            return mViewHolder;
        }

        public ViewAttributes getAttributes() {
            return mAttributes;
        }

        public ObjectPath getAiringPath() {
            return mAiringPath;
        }

        public IndexPath getIndexPath() {
            return mIndexPath;
        }

        public GuideAiringDetailsVM getViewModel() {
            return mViewModel;
        }

        public DetailsViewState.Mode getMode() {
            return mMode;
        }

        /**
         * Keeps the attributes and view model, replacing only the mode and the holder.
         */
        public DetailsViewState toMode(Mode mode, ViewHolder holder) {
            return new DetailsViewState(mode, holder, mAttributes, mViewModel);
        }

        public static DetailsViewState createPreviewState(ViewHolder viewHolder, ViewAttributes attributes, GuideAiringDetailsVM viewModel) {
            return new DetailsViewState(Mode.PREVIEW, viewHolder, attributes, viewModel);
        }

        public static DetailsViewState createActionState(ViewHolder viewHolder, ViewAttributes attributes, GuideAiringDetailsVM viewModel) {
            return new DetailsViewState(Mode.ACTION, viewHolder, attributes, viewModel);
        }

        /**
         * Compares all six fields, and hashCode combines the same six, so equal states hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DetailsViewState that = (DetailsViewState) o;

            if (mViewHolder != null ? !mViewHolder.equals(that.mViewHolder) : that.mViewHolder != null) return false;
            if (mAttributes != null ? !mAttributes.equals(that.mAttributes) : that.mAttributes != null) return false;
            if (mAiringPath != null ? !mAiringPath.equals(that.mAiringPath) : that.mAiringPath != null) return false;
            if (mIndexPath != null ? !mIndexPath.equals(that.mIndexPath) : that.mIndexPath != null) return false;
            if (mViewModel != null ? !mViewModel.equals(that.mViewModel) : that.mViewModel != null) return false;
            return mMode == that.mMode;
        }

        @Override
        public int hashCode() {
            return HashUtil.combine(new int[] {
                                    mViewHolder != null ? mViewHolder.hashCode() : 0,
                                    mAttributes != null ? mAttributes.hashCode() : 0,
                                    mAiringPath != null ? mAiringPath.hashCode() : 0,
                                    mIndexPath != null ? mIndexPath.hashCode() : 0,
                                    mViewModel != null ? mViewModel.hashCode() : 0,
                                    mMode != null ? mMode.hashCode() : 0 });
        }

        @Override
        public String toString() {
            return "DetailsViewState{" +
                    "mViewHolder=" + mViewHolder +
                    ", mAttributes=" + mAttributes +
                    ", mAiringPath=" + mAiringPath +
                    ", mIndexPath=" + mIndexPath +
                    ", mViewModel=" + mViewModel +
                    ", mMode=" + mMode +
                    '}';
        }
    }

    /**
     * Called from onHandleKeyDown on a click, with the focused cell's view data.
     */
    public interface OnFocusedAiringClickedListener {
        void onFocusedAiringClicked(GuideAiringElementViewData listItemViewData);
    }
}
