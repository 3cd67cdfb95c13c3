package com.raltania.tablo.ui.collection;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.raltania.common.IndexPath;
import com.raltania.common.Pair;
import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.ui.R;
import com.raltania.tablo.ui.collection.layout.CollectionViewLayout;
import com.raltania.tablo.ui.collection.layout.EmptyLayout;
import com.raltania.tablo.ui.collection.layout.LayoutUpdateTransaction;
import com.raltania.tablo.ui.collection.layout.ViewAttributes;
import com.raltania.tablo.ui.common.ScrollView2D;
import com.raltania.tablo.ui.common.ViewHolder;
import com.raltania.tablo.ui.common.ViewRecycler;
import com.raltania.tablo.ui.exceptions.CalledFromWrongThreadException;
import com.raltania.tablo.ui.input.KeyStateManager;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.ui.util.PointUtil;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.ui.util.ViewUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CollectionView<Item, Header, Gutter> extends FrameLayout {

    private static final long DEFAULT_UPDATE_ANIMATION_DURATION = 650;
    private static final float DEFAULT_QUICK_SCROLL_SPEED = 3;
    private static final long DEFAULT_SCROLL_ANIMATION_DURATION = 650;
    protected static final float VIEW_LOAD_VISIBILITY_PADDING_PERCENT = 0.20f;

    /**
     * How relevant items are found when the user holds down a navigation arrow
     * NAVIGATE behavior will navigate to the next item in the direction of the held arrow key
     * SCROLL behavior will scroll all the way to the edge of content in the direction of the held arrow key
     */
    public enum LongPressBehavior {
        NAVIGATE,
        SCROLL
    }
    // Default behavior is to start a long-scroll
    private LongPressBehavior mLongPressBehavior = LongPressBehavior.SCROLL;

    /**
     * Creates and binds the views of the CollectionView
     */
    private CollectionViewAdapter<Item, Header, Gutter> mAdapter;

    /**
     * How we get data into the CollectionView
     */
    private ContentProvider<Item, Header, Gutter> mContentProvider;

    /**
     * Where we get measurement info from
     */
    private CollectionViewLayout<Item, Header, Gutter> mLayout;

    /**
     * Backward/forward scrolling
     */
    private ScrollView2D mScrollView;

    /**
     * Listener called when the scrollview's scroll position changes.
     */
    private ScrollListener mScrollListener;
    public interface ScrollListener extends ScrollView2D.ScrollListener {}

    private boolean mNeedsReload;
    private float mQuickScrollSpeed;

    /**
     * Simulated cursor where the user is currently focused
     */
    private FocusCursor mFocusCursor;

    /**
     * The currently focused cell
     */
    private ViewAttributes mFocusedCell;

    /**
     * Gets updates on the currently focused cell
     */
    private BehaviorSubject<Optional<Item>> mFocusedItem;

    /**
     * Gets updates on the current focused IndexPath
     */
    private BehaviorSubject<Optional<IndexPath>> mFocusedIndexPath;

    /**
     * Gets notifications when the view has ready content for display
     */
    private BehaviorSubject<Boolean> mDisplayReady;

    /**
     * Elevation for the three different types of views in the CollectionView
     */
    private float mHeaderElevationDp;
    private float mGutterElevationDp;
    private float mContentElevationDp;

    /**
     * Recyclers for three types of views so we don't create too many
     */
    private ViewRecycler mGutterRecycler;
    private ViewRecycler mHeaderRecycler;
    private ViewRecycler mContentRecycler;

    /**
     * Keeps track of our layout attributes so views can easily get culled
     */
    private List<ViewAttributes> mCulledAttributes;
    private Map<ViewAttributes, ViewHolder> mNormalViews;
    private Map<ViewAttributes, ViewHolder> mDeletedViews;
    private Map<ViewAttributes, ViewHolder> mInsertedViews;

    /**
     * Content attributes for the current clipping window
     */
    private List<ViewAttributes> mContentAttributesForCurrentRect;

    /**
     * Listener for focused cell changes so others can manage it too
     */
    private OnFocusedCellChangedListener mOnFocusedCellChangedListener;
    public interface OnFocusedCellChangedListener {
        void onFocusedCellChanged(ViewAttributes oldCell, ViewAttributes newCell);
    }

    /**
     * When TRUE, loaded views are brought to the front in layout order when the z-ordering is corrected.
     */
    private boolean mReorderOnLayout;

    private KeyStateManager mKeyManager;

    /**
     * When TRUE, we are ready to display as soon as we have content, even when the layout has no attributes
     * When FALSE, we are ready to display only once the layout has attributes
     */
    private boolean mReadyWhenEmpty;

    /**
     * When TRUE, we've got onAttachedToWindow()
     * When FALSE, we've not (or we got onDetachedFromWindow())
     */
    private boolean mAttachedToWindow;

    public CollectionView(Context context) {
        super(context);
        init();
    }

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CollectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CollectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The scroll view is created before the listener is set and made to fill this view. The
     * recyclers create views lazily through mAdapter, so an adapter must be set before the first
     * layout loads any views.
     */
    private void init() {
        mNeedsReload = true;
        mQuickScrollSpeed = DEFAULT_QUICK_SCROLL_SPEED;
        mReorderOnLayout = true;
        mReadyWhenEmpty = true;
        mKeyManager = onCreateKeyStateManager();
        mKeyManager.setOnKeyDown(this::handleKeyDown);
        mKeyManager.setOnKeyUp(this::handleKeyUp);
        mFocusCursor = new FocusCursor();
        mLayout = new EmptyLayout<>(this);
        mDisplayReady = BehaviorSubject.createDefault(false);
        mFocusedItem = BehaviorSubject.createDefault(Optional.absent());
        mFocusedIndexPath = BehaviorSubject.createDefault(Optional.absent());
        mCulledAttributes = Lists.newArrayList();
        mNormalViews = Maps.newHashMap();
        mDeletedViews = Maps.newHashMap();
        mInsertedViews = Maps.newHashMap();
        mHeaderElevationDp = getResources().getDimension(R.dimen.collectionview_header_elevation);
        mGutterElevationDp = getResources().getDimension(R.dimen.collectionview_gutter_elevation);
        mContentElevationDp = getResources().getDimension(R.dimen.collectionview_content_elevation);
        mGutterRecycler = new ViewRecycler(new ViewRecycler.ViewProvider() {
            @Override
            public ViewHolder createViewHolder() {
                return mAdapter.createGutterView();
            }
        });
        mHeaderRecycler = new ViewRecycler(new ViewRecycler.ViewProvider() {
            @Override
            public ViewHolder createViewHolder() {
                return mAdapter.createHeaderView();
            }
        });
        mContentRecycler = new ViewRecycler(new ViewRecycler.ViewProvider() {
            @Override
            public ViewHolder createViewHolder() {
                return mAdapter.createContentView();
            }
        });
        addView(mScrollView = new ScrollView2D(getContext()) {
            @Override
            protected boolean childAffectsContentSize(View child) {
                return CollectionView.this.childAffectsContentSize(child);
            }
        });
        mScrollView.setScrollListener(new ScrollView2D.ScrollListener() {
            @Override
            public void onScrollStarted() {
                if (mScrollListener != null) {
                    mScrollListener.onScrollStarted();
                }
            }

            @Override
            public void onScrollUpdate(float fraction, int newX, int newY) {
                if (mScrollListener != null) {
                    mScrollListener.onScrollUpdate(fraction, newX, newY);
                }

                // TODO: this might be a property that needs to be configurable
                requestLayout();
                invalidate();
            }

            @Override
            public void onScrollFinished() {
                if (mScrollListener != null) {
                    mScrollListener.onScrollFinished();
                }
            }

            @Override
            public void onScrollCancelled() {
                if (mScrollListener != null) {
                    mScrollListener.onScrollCancelled();
                }
            }
        });
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mScrollView.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        mScrollView.setLayoutParams(params);
        setFocusable(true);
    }

    protected KeyStateManager onCreateKeyStateManager() {
        return new KeyStateManager(200);
    }

    public LongPressBehavior getLongPressBehavior() {
        return mLongPressBehavior;
    }

    public void setLongPressBehavior(LongPressBehavior longPressBehavior) {
        if (longPressBehavior == null) throw new IllegalArgumentException("longPressBehavior must be non-null");
        mLongPressBehavior = longPressBehavior;
    }

    public OnFocusedCellChangedListener getOnFocusedCellChangedListener() {
        return mOnFocusedCellChangedListener;
    }

    public void setOnFocusedCellChangedListener(OnFocusedCellChangedListener listener) {
        mOnFocusedCellChangedListener = listener;
    }

    public void setAdjustZIndexOnLayout(boolean reorderOnLayout) {
        mReorderOnLayout = reorderOnLayout;
    }

    /**
     * Whether or not the view is ready when it has nothing to display.
     *
     * If true, marks itself as ready even though the layout has no attributes
     * If false, waits for the layout to have attributes before it marks itself as ready
     */
    public boolean isReadyWhenEmpty() {
        return mReadyWhenEmpty;
    }

    public void setReadyWhenEmpty(boolean readyWhenEmpty) {
        mReadyWhenEmpty = readyWhenEmpty;
    }

    public void setFocusedItem(IndexPath indexPath) {
        setFocusedItem(indexPath, true);
    }

    public void setFocusedItem(IndexPath indexPath, boolean shouldRequestFocus) {
        setFocusedItem(indexPath, shouldRequestFocus, false);
    }

    /**
     * The item's attributes must exist in the layout. An immediate scroll jumps straight to the
     * cell's x and keeps the current y.
     */
    public void setFocusedItem(IndexPath indexPath, boolean shouldRequestFocus, boolean shouldScrollImmediately) {
        ViewAttributes viewAttributes = mLayout.contentAttributesForIndexPath(indexPath);
        setFocusedCell(viewAttributes, shouldRequestFocus);
        if (shouldScrollImmediately) {
            scrollToPosition(getMinScrollOffsetXForAttributes(viewAttributes), getScrollOffsetY());
        } else {
            scrollToCell(viewAttributes);
        }
    }

    /**
     * Finds index path for a given item using .equals comparison
     */
    public <T> IndexPath findIndexPathForItem(T item) {
        return findIndexPathForItem(item, Object::equals);
    }

    /**
     * Finds index path for a given item using provided matcher
     */
    public <T> IndexPath findIndexPathForItem(T item, BiFunction<T, Item, Boolean> matcher) {
        for (int s = 0; s < mLayout.getSectionCount(); s++) {
            for (int i = 0; i < mLayout.getItemCountForSection(s); i++) {
                IndexPath idx = new IndexPath(s, i);
                try {
                    if (matcher.apply(item, (Item) mLayout.attributesForIndexPath(idx).getViewData())) {
                        return idx;
                    }
                } catch (Throwable t) {
                    // Something happened with a cast or with an unexpected index in the layout
                    // that made it impossible to match items. Ignore.
                }
            }
        }
        return null;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        mScrollListener = scrollListener;
    }

    @Override
    public void setClipChildren(boolean clipChildren) {
        super.setClipChildren(clipChildren);
        mScrollView.setClipChildren(clipChildren);
    }

    @Override
    public void setClipToPadding(boolean clipToPadding) {
        super.setClipToPadding(clipToPadding);
        mScrollView.setClipToPadding(clipToPadding);
    }

    /**
     * Returns an observable that emits new items when focus changes
     */
    public Observable<Optional<Item>> getFocusedItem() {
        return mFocusedItem;
    }

    /**
     * Returns an observable that emits new index paths when focus changes
     */
    public Observable<Optional<IndexPath>> subscribeFocusedIndexPath() {
        return mFocusedIndexPath;
    }

    public Optional<IndexPath> getFocusedIndexPath() {
        return mFocusedIndexPath.getValue();
    }

    /**
     * Returns an observable that emits when the collection view is prepared enough to be displayed
     */
    public Observable<Boolean> getDisplayReady() {
        return mDisplayReady;
    }

    public boolean isDisplayReady() {
        return mDisplayReady.getValue();
    }

    /**
     * A null provider becomes an empty provider; display readiness then never turns true, because
     * readiness requires real content.
     */
    public void setContentProvider(ContentProvider<Item, Header, Gutter> provider) {
        mContentProvider = provider == null ? new EmptyContentProvider<>() : provider;
        reloadData();
    }

    public ContentProvider<Item, Header, Gutter> getContentProvider() {
        return mContentProvider;
    }

    /**
     * The adapter must be non-null. Existing views are recycled because they came from the
     * previous adapter.
     */
    public void setAdapter(CollectionViewAdapter<Item, Header, Gutter> adapter) {
        if (adapter == null) throw new IllegalArgumentException("CollectionViewAdapter cannot be null");
        mAdapter = adapter;
        removeAndRecycleAllViews();
        reloadData();
    }

    public CollectionViewAdapter<Item, Header, Gutter> getAdapter() {
        return mAdapter;
    }

    public void setLayout(CollectionViewLayout<Item, Header, Gutter> layout) {
        mLayout = layout;
        reloadData();
    }

    public CollectionViewLayout<Item, Header, Gutter> getLayout() {
        return mLayout;
    }

    /**
     * Reset content positions and dimensions
     */
    public void reloadData() {
        if (!UiUtils.isMainThread()) throw new CalledFromWrongThreadException("reloadData() must only be called from the main thread.");
        mLayout.prepareLayout();
        requestLayout();
        removeAndRecycleAllViews();
        mNeedsReload = false;
    }

    /**
     * Posted work runs only while the view still has a parent, is attached to a window and belongs
     * to an activity. This keeps late callbacks from touching views after teardown.
     */
    private void postOnlyRunIfAttached(Runnable runnable) {
        post(new Runnable() {
            @Override
            public void run() {
                if (getParent() != null) {
                    if (mAttachedToWindow && UiUtils.isAttachedToActivity(CollectionView.this)) {
                        runnable.run();
                    }
                }
            }
        });
    }

    protected ScrollView2D getScrollView() {
        return mScrollView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
    }

    /**
     * If no descendant accepts focus, the view scrolls back to the origin.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (!super.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            // Reset to 0x0 if we don't end up picking up focus
            // It will send us to the start of the scrollview again
            scrollToPosition(0, 0);
            return false;
        }
        return true;
    }

    /**
     * The inner scroll view is re-laid out together with this view; the null check covers calls
     * made during super's constructor, before init runs.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        if (mScrollView != null) {
            mScrollView.requestLayout();
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (mScrollView != null) {
            mScrollView.invalidate();
        }
    }

    protected KeyStateManager getKeyManager() {
        return mKeyManager;
    }

    private void removeDeletedViews() {
        for (Map.Entry<ViewAttributes, ViewHolder> pair : Maps.newHashMap(mDeletedViews).entrySet()) {
            ViewAttributes viewAttributes = pair.getKey();
            removeAndRecycle(mDeletedViews, viewAttributes);
        }
        mDeletedViews.clear();
    }

    private void applyDeleteAnimation(View view, float fraction) {
        onApplyDeleteAnimation(view, fraction);
    }

    protected void onApplyDeleteAnimation(View view, float fraction) {
        double alpha = MathUtil.lerp(1.0, 0, fraction);
        view.setAlpha((float)alpha);
    }

    private void applyInsertAnimation(View view, float fraction) {
        onApplyInsertAnimation(view, fraction);
    }

    protected void onApplyInsertAnimation(View view, float fraction) {
        double alpha = MathUtil.lerp(0, 1.0, fraction);
        view.setAlpha((float)alpha);
    }

    protected Map<ViewAttributes, ViewHolder> getNormalViews() {
        return mNormalViews;
    }

    protected Map<ViewAttributes, ViewHolder> getDeletedViews() {
        return mDeletedViews;
    }

    protected Map<ViewAttributes, ViewHolder> getInsertedViews() {
        return mInsertedViews;
    }

    /**
     * Returns the horizontal center of the cell view for the given index path
     * Will return 0 if no view is currently loaded for the requested view attributes
     */
    public int getCellViewCenterOffsetForIndexPath(IndexPath idx) {
        ViewAttributes viewAttributes = mLayout.attributesForIndexPath(idx);
        if (mNormalViews.containsKey(viewAttributes)) {
            View focusedView = mNormalViews.get(viewAttributes).getView();
            if (focusedView != null) {
                return ((int) focusedView.getX()) + focusedView.getWidth() / 2;
            }
        }
        return 0;
    }

    protected ViewAttributes getFocusedCell() {
        return mFocusedCell;
    }

    /**
     * Returns the view that currently has focus
     */
    protected View getFocusedCellView() {
        return mScrollView.getFocusedChild();
    }

    protected FocusCursor getFocusCursor() {
        return mFocusCursor;
    }

    /**
     * Moves the focused cell without stealing focus. A view is only focused when this view has
     * focus and the chosen cell has a loaded view.
     */
    protected final void longScrollRefocus(ScrollDirection direction) {
        Pair<ViewAttributes, ViewHolder> pair = onLongScrollRefocus(direction);
        if (pair != null && pair.getFirst() != null) {
            setFocusedCell(pair.getFirst(), false);
            if (hasFocus() && pair.getSecond() != null) {
                pair.getSecond().getView().requestFocus(focusDirectionForScrollDirection(direction));
            }
        }
    }

    /**
     * Returns which cell should currently be focused during a long-scroll operation
     */
    protected Pair<ViewAttributes, ViewHolder> onLongScrollRefocus(ScrollDirection direction) {
        ViewAttributes currentViewAttributes = getFocusedCell();

        if (currentViewAttributes == null) {
            Timber.w("longScrollRefocus(): Can't refocus, focused cell is null");
            return new Pair<>(null, null);
        }

        ViewAttributes closestViewAttributes = findClosestAttributesTo(currentViewAttributes);
        if (closestViewAttributes != null) {
            return new Pair<>(closestViewAttributes, mNormalViews.get(closestViewAttributes));
        }

        return new Pair<>(null, null);
    }

    /**
     * Finds ViewAttributes which are closest to the given ViewAttributes
     */
    protected ViewAttributes findClosestAttributesTo(ViewAttributes targetAttributes) {
        if (targetAttributes == null) {
            Timber.w("findClosestAttributesTo(): given null attributes");
            return null;
        }

        ViewAttributes closestViewAttributes = null;

        if (targetAttributes.getType() == ViewAttributes.Type.CONTENT) {
            double closestDistance = Double.MAX_VALUE;
            int minItem = targetAttributes.getIndexPath().getItem();
            int minSection = targetAttributes.getIndexPath().getSection();
            List<ViewAttributes> candidateList = mContentAttributesForCurrentRect;
            int cursorX = getFocusCursor().getCursorX();
            int cursorY = getFocusCursor().getCursorY();
            Point cursorPoint = new Point(cursorX, cursorY);
            for (ViewAttributes candidateViewAttributes : candidateList) {
                if ((isScrollingHorizontally() && !isScrollingVertically() && candidateViewAttributes.getIndexPath().getSection() != minSection) ||
                        (isScrollingVertically() && !isScrollingHorizontally() && candidateViewAttributes.getIndexPath().getItem() != minItem)) {
                    continue;
                }
                Point candidatePoint = new Point(candidateViewAttributes.getX(), candidateViewAttributes.getY());
                double distance = PointUtil.distanceBetween(candidatePoint, cursorPoint);
                if (attributesArePartiallyVisible(candidateViewAttributes) && distance < closestDistance && getNormalViews().containsKey(candidateViewAttributes)) {
                    closestViewAttributes = candidateViewAttributes;
                    closestDistance = distance;
                }
            }
        }

        if (closestViewAttributes == null) {
            try {
                closestViewAttributes = mLayout.attributesForIndexPath(IndexPath.ZERO);
            } catch (IndexOutOfBoundsException t) {
                // Nothing available
            }
        }

        return closestViewAttributes;
    }

    /**
     * Refocuses the focus cursor
     */
    protected final void refocus() {
        Pair<ViewAttributes, ViewHolder> pair = onRefocus();
        if (pair != null && pair.getFirst() != null) {
            setFocusedCell(pair.getFirst());
            if (pair.getSecond() != null) {
                pair.getSecond().getView().requestFocus();
            } else {
                // Ask for the scroll if it hasn't been done yet
                scrollToCell(pair.getFirst());
            }
        }
    }

    /**
     * Returns which ViewAttributes + ViewHolder should have focus after refocusing happens
     */
    protected Pair<ViewAttributes, ViewHolder> onRefocus() {
        return new Pair<>(null, null);
    }

    private void setFocusedCell(ViewAttributes viewAttributes) {
        setFocusedCell(viewAttributes, true);
    }

    /**
     * This publishes the new item and index path before the listeners run, so subscribers and the
     * cell listener see the same cell. A layout pass is then posted so z-ordering and loaded views
     * follow the focus. The parameter must be non-null, because its data is read directly.
     */
    private void setFocusedCell(ViewAttributes viewAttributes, boolean shouldRequestFocus) {
        ViewAttributes oldFocusedCell = mFocusedCell;
        mFocusedCell = viewAttributes;
        mFocusedItem.onNext(Optional.of((Item) viewAttributes.getViewData()));
        mFocusedIndexPath.onNext(Optional.of(viewAttributes.getIndexPath()));

        // Any time we have focus then try to mirror that focus to our focused cell
        if (shouldRequestFocus && mNormalViews.containsKey(viewAttributes)) {
            View cellView = mNormalViews.get(viewAttributes).getView();
            // Child focus is only mirrored while this view already holds focus. Otherwise setting
            // the cell would pull focus into the collection.
            if (hasFocus() && !cellView.hasFocus()) {
                cellView.requestFocus();
            }
        }

        onFocusedCellChanged(oldFocusedCell, viewAttributes);
        onUpdateCursorForFocusChange(oldFocusedCell, viewAttributes);
        postOnlyRunIfAttached(mPostLayoutAndInvalidate);
    }

    /**
     * Called whenever a new cell is focused
     */
    protected void onFocusedCellChanged(ViewAttributes oldCell, ViewAttributes newCell) {
        if (mOnFocusedCellChangedListener != null) {
            mOnFocusedCellChangedListener.onFocusedCellChanged(oldCell, newCell);
        }
    }

    /**
     * Called whenever a new cell is focused
     */
    protected void onUpdateCursorForFocusChange(ViewAttributes oldCell, ViewAttributes newCell) {

        // Only update our cursor position when we didn't do any continuous keypresses.
        // Continuous keypresses mean the cursor moved with the scroll.
        // So when that next scroll finishes the current cursor is where it needs to be.
        if (!mKeyManager.isContinuouslyDown()) {
            // Attempt to preserve the cursor's relative position within the visible
            // boundary
            int cursorOffsetX = Math.max(getMinVisibleX(), newCell.getX());
            int cursorOffsetY = Math.max(getMinVisibleY(), newCell.getY());
            mFocusCursor.setCursorX(cursorOffsetX);
            mFocusCursor.setCursorY(cursorOffsetY);
            int offsetX = cursorOffsetX - getMinVisibleX();
            int offsetY = cursorOffsetY - getMinVisibleY();
            mFocusCursor.setFixedOffsetFromStartX(offsetX);
            mFocusCursor.setFixedOffsetFromStartY(offsetY);
        }
    }

    /**
     * Gets long scroll speed
     */
    public float getQuickScrollSpeed() {
        return mQuickScrollSpeed;
    }

    /**
     * Sets long scroll speed
     */
    public void setQuickScrollSpeed(float quickScrollSpeed) {
        mQuickScrollSpeed = quickScrollSpeed;
    }

    /**
     * Returns if scroll view is currently scrolling horizontally
     */
    protected boolean isScrollingHorizontally() {
        return mScrollView.isScrollingHorizontally();
    }

    /**
     * Returns if scroll view is currently scrolling vertically
     */
    protected boolean isScrollingVertically() {
        return mScrollView.isScrollingVertically();
    }

    /**
     * Returns if scroll view is currently scrolling
     */
    protected boolean isScrolling() {
        return mScrollView.isScrolling();
    }

    /**
     * Returns the scroll offset of the scroll view
     */
    public int getScrollOffsetX() {
        return mScrollView.getScrollOffsetX();
    }

    /**
     * Returns the scroll offset of the scroll view
     */
    public int getScrollOffsetY() {
        return mScrollView.getScrollOffsetY();
    }

    /**
     * Returns the final scroll position of the scroll view.
     * Takes scroll animations into effect.
     */
    public int getPostAnimationScrollOffsetX() {
        return mScrollView.getPostAnimationScrollOffsetX();
    }

    /**
     * Returns the final scroll position of the scroll view.
     * Takes scroll animations into effect.
     */
    public int getPostAnimationScrollOffsetY() {
        return mScrollView.getPostAnimationScrollOffsetY();
    }

    /**
     * Returns the final scroll position of the scroll view.
     * Ignoring scroll animations currently in play.
     */
    public int getPreAnimationScrollOffsetX() {
        return mScrollView.getPreAnimationScrollOffsetX();
    }

    /**
     * Returns the final scroll position of the scroll view.
     * Ignoring scroll animations currently in play.
     */
    public int getPreAnimationScrollOffsetY() {
        return mScrollView.getPreAnimationScrollOffsetY();
    }

    /**
     * Begins an animation to scroll to the given x, y pixel offsets
     */
    protected void scrollToPosition(int x, int y) {
        scrollToPosition(x, y, getScrollAnimationDuration());
    }

    /**
     * Begins an animation to scroll to the given x, y pixel offsets
     */
    protected void scrollToPosition(int x, int y, long duration) {
        mScrollView.scrollToPosition(x, y, duration);
    }

    /**
     * Begins an animation to scroll to the given x, y pixel offsets
     */
    protected void scrollToPosition(int x, int y, long duration, ScrollView2D.InterpolationStyle style) {
        mScrollView.scrollToPosition(x, y, duration, style);
    }

    /**
     * Attributes outside the section range are logged and ignored.
     */
    private void scrollToCell(ViewAttributes viewAttributes) {
        IndexPath indexPath = viewAttributes.getIndexPath();
        if (indexPath.getSection() < 0 || indexPath.getSection() >= mLayout.getSectionCount()) {
            Timber.w("scrollToCell(): Attempt to scroll to out-of-bounds section: " + indexPath);
            return;
        }

        onScrollToCell(viewAttributes);
    }

    private void onScrollToCell(ViewAttributes viewAttributes) {
        onScrollToCell(viewAttributes, false);
    }

    /**
     * Scrolls to the given cell.
     * Allows subclasses to override and scroll to whatever spot they need
     *
     * @param forceScrollToView when true, force a scroll to the view even though it's fully visible
     */
    protected void onScrollToCell(ViewAttributes viewAttributes, boolean forceScrollToView) {
        if (forceScrollToView || !attributesAreFullyVisible(viewAttributes, true)) {
            Point scrollTarget = scrollTargetForAttributes(viewAttributes);
            scrollToPosition(scrollTarget.x, scrollTarget.y);
        }
    }

    /**
     * Gets the scroll point to move to to focus the target view attribute
     */
    protected Point scrollTargetForAttributes(ViewAttributes viewAttributes) {

        int anticipatedScrollOffsetX = getPostAnimationScrollOffsetX();
        int anticipatedScrollOffsetY = getPostAnimationScrollOffsetY();

        if (!attributesAreFullyVisibleX(viewAttributes)) {
            int viewWidth = getMeasuredWidth();
            int minVisibleX = getMinVisibleXForAttributes(viewAttributes);
            int maxVisibleX = getMaxVisibleXForAttributes(viewAttributes);
            int minScrollOffsetX = getMinScrollOffsetXForAttributes(viewAttributes);
            int maxScrollOffsetX = getMaxScrollOffsetXForAttributes(viewAttributes);
            anticipatedScrollOffsetX = scrollTargetForAttributes(viewAttributes.getX(), viewAttributes.getEndX(), viewWidth, minVisibleX, maxVisibleX, getScrollOffsetX(), minScrollOffsetX, maxScrollOffsetX);
        }

        if (!attributesAreFullyVisibleY(viewAttributes)) {
            int viewHeight = getMeasuredHeight();
            int minVisibleY = getMinVisibleYForAttributes(viewAttributes);
            int maxVisibleY = getMaxVisibleYForAttributes(viewAttributes);
            int minScrollOffsetY = getMinScrollOffsetYForAttributes(viewAttributes);
            int maxScrollOffsetY = getMaxScrollOffsetYForAttributes(viewAttributes);
            anticipatedScrollOffsetY = scrollTargetForAttributes(viewAttributes.getY(), viewAttributes.getEndY(), viewHeight, minVisibleY, maxVisibleY, getScrollOffsetY(), minScrollOffsetY, maxScrollOffsetY);
        }

        return new Point(anticipatedScrollOffsetX, anticipatedScrollOffsetY);
    }

    protected boolean attributesAreFullyVisible(ViewAttributes viewAttributes) {
        return attributesAreFullyVisible(viewAttributes, false);
    }

    /**
     * Returns TRUE if the view attributes provided are visible in the current clipping area
     *
     * @param checkPostAnimationTarget if true, look at attributes with the intent of using the post-animation scroll position
     */
    protected boolean attributesAreFullyVisible(ViewAttributes viewAttributes, boolean checkPostAnimationTarget) {
        return attributesAreFullyVisibleX(viewAttributes, checkPostAnimationTarget) && attributesAreFullyVisibleY(viewAttributes, checkPostAnimationTarget);
    }

    protected boolean attributesAreFullyVisibleX(ViewAttributes viewAttributes) {
        return attributesAreFullyVisibleX(viewAttributes, false);
    }

    /**
     * Returns TRUE if the view attributes provided are visible in the current clipping area
     *
     * @param checkPostAnimationTarget if true, look at attributes with the intent of using the post-animation scroll position.
     *                                 This will mainly affect focus moves and direct jumps to specific cells.
     */
    protected boolean attributesAreFullyVisibleX(ViewAttributes viewAttributes, boolean checkPostAnimationTarget) {
        int minVisibleX = getMinVisibleXForAttributes(viewAttributes, checkPostAnimationTarget);
        int maxVisibleX = getMaxVisibleXForAttributes(viewAttributes, checkPostAnimationTarget);
        return viewAttributes.getX() >= minVisibleX &&
                viewAttributes.getEndX() <= maxVisibleX;
    }

    protected boolean attributesAreFullyVisibleY(ViewAttributes viewAttributes) {
        return attributesAreFullyVisibleY(viewAttributes, false);
    }

    protected boolean attributesAreFullyVisibleY(ViewAttributes viewAttributes, boolean checkPostAnimationTarget) {
        int minVisibleY = getMinVisibleYForAttributes(viewAttributes, checkPostAnimationTarget);
        int maxVisibleY = getMaxVisibleYForAttributes(viewAttributes, checkPostAnimationTarget);
        return viewAttributes.getY() >= minVisibleY &&
                viewAttributes.getEndY() <= maxVisibleY;
    }

    /**
     * Returns TRUE if the view attributes provided show at least a part of the cell in the current clipping area
     */
    protected boolean attributesArePartiallyVisible(ViewAttributes viewAttributes) {
        return attributesArePartiallyVisibleX(viewAttributes) &&
                attributesArePartiallyVisibleY(viewAttributes);
    }

    /**
     * Returns TRUE if the view attributes provided show at least a part of the cell in the current clipping area for the horizontal axis
     */
    protected boolean attributesArePartiallyVisibleX(ViewAttributes viewAttributes) {
        int minVisibleX = getMinVisibleXForAttributes(viewAttributes);
        int maxVisibleX = getMaxVisibleXForAttributes(viewAttributes);
        return viewAttributes.getEndX() >= minVisibleX &&
                viewAttributes.getX() <= maxVisibleX;
    }

    /**
     * Returns TRUE if the view attributes provided show at least a part of the cell in the current clipping area for the vertical axis
     */
    protected boolean attributesArePartiallyVisibleY(ViewAttributes viewAttributes) {
        int minVisibleY = getMinVisibleYForAttributes(viewAttributes);
        int maxVisibleY = getMaxVisibleYForAttributes(viewAttributes);
        return viewAttributes.getEndY() >= minVisibleY &&
                viewAttributes.getY() <= maxVisibleY;
    }

    protected int getMinScrollOffsetXForAttributes(ViewAttributes viewAttributes) {
        return viewAttributes.getX();
    }

    protected int getMaxScrollOffsetXForAttributes(ViewAttributes viewAttributes) {
        return Math.max(0, viewAttributes.getX() - viewAttributes.getWidth());
    }

    protected int getMinScrollOffsetYForAttributes(ViewAttributes viewAttributes) {
        return viewAttributes.getY();
    }

    protected int getMaxScrollOffsetYForAttributes(ViewAttributes viewAttributes) {
        return Math.max(0, viewAttributes.getY() - viewAttributes.getHeight());
    }

    /**
     * Get the min visible X clipped value for a given view attributes
     */
    protected int getMinVisibleXForAttributes(ViewAttributes viewAttributes) {
        return getMinVisibleXForAttributes(viewAttributes, false);
    }

    /**
     * Get the min visible X clipped value for a given view attributes
     */
    protected int getMinVisibleXForAttributes(ViewAttributes viewAttributes, boolean preAnimation) {
        return getMinVisibleX(preAnimation);
    }

    /**
     * Get the max visible X clipped value for a given view attributes
     */
    protected int getMaxVisibleXForAttributes(ViewAttributes viewAttributes) {
        return getMaxVisibleXForAttributes(viewAttributes, false);
    }

    /**
     * Get the max visible X clipped value for a given view attributes
     */
    protected int getMaxVisibleXForAttributes(ViewAttributes viewAttributes, boolean preAnimation) {
        return getMaxVisibleX(preAnimation);
    }

    /**
     * Get the min visible Y clipped value for a given view attributes
     */
    protected int getMinVisibleYForAttributes(ViewAttributes viewAttributes) {
        return getMinVisibleYForAttributes(viewAttributes, false);
    }

    /**
     * Get the min visible Y clipped value for a given view attributes
     */
    protected int getMinVisibleYForAttributes(ViewAttributes viewAttributes, boolean preAnimation) {
        return getMinVisibleY(preAnimation);
    }

    /**
     * Get the max visible Y clipped value for a given view attributes
     */
    protected int getMaxVisibleYForAttributes(ViewAttributes viewAttributes) {
        return getMaxVisibleYForAttributes(viewAttributes, false);
    }

    /**
     * Get the max visible Y clipped value for a given view attributes
     */
    protected int getMaxVisibleYForAttributes(ViewAttributes viewAttributes, boolean preAnimation) {
        return getMaxVisibleY(preAnimation);
    }

    /**
     * Get the min visible X clipped value
     */
    protected int getMinVisibleX() {
        return getMinVisibleX(false);
    }

    /**
     * Get the min visible X clipped value
     */
    protected int getMinVisibleX(boolean preAnimation) {
        return preAnimation ? mScrollView.getPostAnimationScrollOffsetX() : getScrollOffsetX();
    }

    /**
     * Get the max visible X clipped value
     */
    protected int getMaxVisibleX() {
        return getMaxVisibleX(false);
    }

    /**
     * Get the max visible X clipped value
     */
    protected int getMaxVisibleX(boolean preAnimation) {
        return (preAnimation ? mScrollView.getPostAnimationScrollOffsetX() : getScrollOffsetX()) + getMeasuredWidth();
    }

    /**
     * Get the min visible Y clipped value
     */
    protected int getMinVisibleY() {
        return getMinVisibleY(false);
    }

    /**
     * Get the min visible Y clipped value
     */
    protected int getMinVisibleY(boolean preAnimation) {
        return preAnimation ? mScrollView.getPostAnimationScrollOffsetY() : getScrollOffsetY();
    }

    /**
     * Get the max visible Y clipped value
     */
    protected int getMaxVisibleY() {
        return getMaxVisibleY(false);
    }

    /**
     * Get the max visible Y clipped value
     */
    protected int getMaxVisibleY(boolean preAnimation) {
        return (preAnimation ? mScrollView.getPostAnimationScrollOffsetY() : getScrollOffsetY()) + getMeasuredHeight();
    }

    /**
     * Gets the next focusable horizontal item relative to the item held by the given view
     *
     * @param view the view holding the ViewAttributes we should relatively track from. See getFocusedCell() for defaults.
     * @param dx   the change to our current position. use negative values to go left, positive values to go right
     */
    protected ViewAttributes findNextHorizontalItem(View view, int dx) {
        if (view == null) return null;
        ScrollView2D.LayoutParams layoutParams = (ScrollView2D.LayoutParams) view.getLayoutParams();
        ViewAttributes viewAttributes = (ViewAttributes) layoutParams.tag;
        IndexPath indexPath = viewAttributes.getIndexPath();
        int minItem = 0;
        int sectionItemCount = mLayout.getItemCountForSection(indexPath.getSection());
        int maxItem = sectionItemCount - 1;
        int section = indexPath.getSection();
        int nextItem = MathUtil.valueWithBounds(minItem, maxItem, indexPath.getItem() + dx);
        IndexPath nextIndexPath = new IndexPath(section, nextItem);
        return mLayout.attributesForIndexPath(nextIndexPath);
    }

    /**
     * Gets the next focusable vertical item relative to the item held by the given view
     *
     * @param view the view holding the ViewAttributes we should relatively track from. See getFocusedCell() for defaults.
     * @param dy   the change to our current position.
     *             use negative values to go up a section;
     *             use positive values to go down a section.
     */
    protected ViewAttributes findNextVerticalItem(View view, int dy) {
        if (view == null) return null;
        ScrollView2D.LayoutParams layoutParams = (ScrollView2D.LayoutParams) view.getLayoutParams();
        ViewAttributes viewAttributes = (ViewAttributes) layoutParams.tag;
        IndexPath indexPath = viewAttributes.getIndexPath();
        int minSection = 0;
        int maxSection = mLayout.getSectionCount() - 1;
        int section = indexPath.getSection() + dy;
        int item = indexPath.getItem();
        section = MathUtil.valueWithBounds(minSection, maxSection, section);

        int sectionItemCount = mLayout.getItemCountForSection(section);
        int minItem = 0;
        int maxItem = sectionItemCount - 1;
        item = MathUtil.valueWithBounds(minItem, maxItem, item);

        IndexPath nextIndexPath = new IndexPath(section, item);
        return mLayout.attributesForIndexPath(nextIndexPath);
    }

    /**
     * Attempts to find a new focused view on the given holder for a navigation key press.
     * Called after KeyStateManager has determined that the user has pressed the key, meaning it supersedes onKeyUp/onKeyDown.
     * Returning true prevents scrolling.
     * See method usage in {@link #handleKeyDown(KeyEvent)}.
     */
    protected boolean performNavigationKeyPress(View view, int keyCode) {
        return onNavigationKeyPress(view, keyCode);
    }

    /**
     * Moves one cell in the key's direction, clamped to the section and item bounds. It returns
     * true only when the target differs from the current focused cell, which is what stops the
     * fallback scroll handling.
     */
    private boolean onNavigationKeyPress(View view, int keyCode) {
        ViewAttributes nextAttributes = null;
        int direction = 130;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return onNavigationBackPressed();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                nextAttributes = findNextVerticalItem(view, 1);
                direction = 130;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                nextAttributes = findNextVerticalItem(view, -1);
                direction = 33;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                nextAttributes = findNextHorizontalItem(view, -1);
                direction = 17;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                nextAttributes = findNextHorizontalItem(view, 1);
                direction = 66;
                break;
        }

        if (nextAttributes != null && nextAttributes != mFocusedCell) {
            ViewHolder nextHolder = mNormalViews.get(nextAttributes);
            if (nextHolder != null) {
                nextHolder.getView().requestFocus(direction, null);
            }
            setFocusedCell(nextAttributes, false);
            scrollToCell(nextAttributes);
            return true;
        }

        return false;
    }

    /**
     * Do any kind of back navigation when the back button is pressed
     *
     * @return true when we consumed the event
     */
    protected boolean onNavigationBackPressed() {
        return false;
    }

    public enum ScrollDirection {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    /**
     * Starts an accelerated long scroll in the given direction
     *
     * @return TRUE if we want to consume
     */
    protected boolean startLongScroll(ScrollDirection direction) {
        switch (direction) {
            case LEFT:
                startLongScrollBackward();
                break;
            case RIGHT:
                startLongScrollForward();
                break;
            case UP:
                startLongScrollUp();
                break;
            case DOWN:
                startLongScrollDown();
                break;
        }
        return true;
    }

    /**
     * Long scrolls run linearly to the content edge, with a duration of distance divided by the
     * quick scroll speed. For example, 3000px at speed 3 takes 1000.
     */
    private void startLongScrollForward() {
        int startX = mScrollView.getScrollOffsetX();
        int startY = mScrollView.getScrollOffsetY();
        int endX = mScrollView.getContentWidth();
        int endY = startY;
        float quickScrollSpeed = getQuickScrollSpeed();
        int distance = Math.abs(endX - startX);
        long velocity = Math.round(distance / quickScrollSpeed);
        scrollToPosition(endX, endY, velocity, ScrollView2D.InterpolationStyle.LINEAR);
    }

    private void startLongScrollBackward() {
        int startX = mScrollView.getScrollOffsetX();
        int startY = mScrollView.getScrollOffsetY();
        int endX = 0;
        int endY = startY;
        float aggregateSpeed = getQuickScrollSpeed();
        int distance = Math.abs(endX - startX);
        long velocity = Math.round(distance / aggregateSpeed);
        scrollToPosition(endX, endY, velocity, ScrollView2D.InterpolationStyle.LINEAR);
    }

    private void startLongScrollDown() {
        int startX = mScrollView.getScrollOffsetX();
        int startY = mScrollView.getScrollOffsetY();
        int endX = startX;
        int endY = mScrollView.getContentHeight();
        float aggregateSpeed = getQuickScrollSpeed();
        int distance = Math.abs(endY - startY);
        long velocity = Math.round(distance / aggregateSpeed);
        scrollToPosition(endX, endY, velocity, ScrollView2D.InterpolationStyle.LINEAR);
    }

    private void startLongScrollUp() {
        int startX = mScrollView.getScrollOffsetX();
        int startY = mScrollView.getScrollOffsetY();
        int endX = startX;
        int endY = 0;
        float aggregateSpeed = getQuickScrollSpeed();
        int distance = Math.abs(endY - startY);
        long velocity = Math.round(distance / aggregateSpeed);
        scrollToPosition(endX, endY, velocity, ScrollView2D.InterpolationStyle.LINEAR);
    }

    /**
     * Handler for the KeyStateManager.OnKeyDown event
     */
    private boolean handleKeyDown(KeyEvent keyEvent) {
        boolean isHorizontalNavPress = KeyEventUtil.isHorizontalNavPress(mKeyManager.getKeyEvent().getKeyCode());
        boolean isVerticalNavPress = KeyEventUtil.isVerticalNavPress(mKeyManager.getKeyEvent().getKeyCode());
        boolean isNavPress = isHorizontalNavPress || isVerticalNavPress;

        // When the key manager says we have an event that's still being held down, and we're in a state where we want long-scroll to happen
        if (mKeyManager.isContinuouslyDown() && isNavPress) {
            switch (mLongPressBehavior) {
                case SCROLL:
                    // If we're already long scrolling, just consume this event
                    ScrollDirection targetDirection = scrollDirectionForKeyCode(mKeyManager.getKeyEvent().getKeyCode());
                    // Once a long scroll is running, repeated key-down events are consumed so the
                    // animation is not restarted.
                    if (isLongScrolling(targetDirection)) {
                        ViewUtil.playOptionalSound(this, KeyEventUtil.soundEffectConstantForKey(keyEvent));
                        return true;
                    }
                    // If we let startLongScroll() return false, it will pass through for navigation
                    if (startLongScroll(targetDirection)) {
                        ViewUtil.playOptionalSound(this, KeyEventUtil.soundEffectConstantForKey(keyEvent));
                        return true;
                    }
                    break;
                case NAVIGATE:
                    // Jump right to one step away
                    if (performNavigationKeyPress(mScrollView.getFocusedChild(), keyEvent.getKeyCode())) {
                        ViewUtil.playOptionalSound(this, KeyEventUtil.soundEffectConstantForKey(keyEvent));
                        return true;
                    }
                    break;
                default:
                    throw new IllegalStateException("Unhandled LongPressBehavior: " + mLongPressBehavior);
            }
        }

        if (performNavigationKeyPress(mScrollView.getFocusedChild(), keyEvent.getKeyCode())) {
            ViewUtil.playOptionalSound(this, KeyEventUtil.soundEffectConstantForKey(keyEvent));
            return true;
        }

        if (onHandleKeyDown(keyEvent)) {
            ViewUtil.playOptionalSound(this, KeyEventUtil.soundEffectConstantForKey(keyEvent));
            return true;
        }

        return false;
    }

    protected boolean isLongScrolling(ScrollDirection targetDirection) {
        return mLongPressBehavior == LongPressBehavior.SCROLL && mKeyManager.wasContinuouslyDown();
    }

    protected static ScrollDirection scrollDirectionForKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return ScrollDirection.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return ScrollDirection.RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP:
                return ScrollDirection.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return ScrollDirection.DOWN;
            default:
                throw new IllegalArgumentException("KeyCode cannot be mapped to a scroll direction: " + keyCode);
        }
    }

    protected static int focusDirectionForScrollDirection(ScrollDirection scrollDirection) {
        switch(scrollDirection) {
            case LEFT:
                return View.FOCUS_LEFT;
            case RIGHT:
                return View.FOCUS_RIGHT;
            case UP:
                return View.FOCUS_UP;
            case DOWN:
                return View.FOCUS_DOWN;
            default:
                throw new IllegalArgumentException("Scroll direction cannot be mapped to a focus direction: " + scrollDirection);
        }
    }

    /**
     * Allows subclasses to process any key down they receive
     *
     * @return true if they handled event and CollectionView should make noise
     */
    protected boolean onHandleKeyDown(KeyEvent keyEvent) {
        return false;
    }

    /**
     * Handler for the KeyStateManager.OnKeyUp event
     */
    private boolean handleKeyUp(KeyEvent keyEvent) {
        if (mKeyManager.wasContinuouslyDown()) {
            int keyCode = mKeyManager.getLastKeyEvent().getKeyCode();
            ViewHolder focusedHolder = mNormalViews.get(mFocusedCell);
            View focusedView = focusedHolder != null ? focusedHolder.getView() : null;
            scrollToPosition(mScrollView.getScrollOffsetX(), mScrollView.getScrollOffsetY());
            if (focusedView != null) {
                performNavigationKeyPress(focusedView, keyCode);
            } else if (mFocusedCell != null) {
                scrollToCell(getFocusedCell());
            }
            return true;
        } else {
            return onHandleKeyUp(keyEvent);
        }
    }

    /**
     * Allows subclasses to process any key up events they receive
     */
    protected boolean onHandleKeyUp(KeyEvent keyEvent) {
        return false;
    }

    /**
     * Key events go to the key state manager before normal dispatch, so this view can tell taps
     * from held keys.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (KeyEventUtil.isKeyDown(event)) {
            if (onKeyDown(event.getKeyCode(), event)) return true;
        } else if (KeyEventUtil.isKeyUp(event)) {
            if (onKeyUp(event.getKeyCode(), event)) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Keys are ignored until a child in the scroll view has focus, because navigation works
        // relative to that child.
        if ( mScrollView.getFocusedChild() == null) {
            return false;
        } else if (mKeyManager.handleKeyEvent(keyEvent)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if ( mScrollView.getFocusedChild() == null) {
            return false;
        } else if (mKeyManager.handleKeyEvent(keyEvent)) {
            // Don't allow default animation
            return true;
        } else {
            return super.onKeyUp(keyCode, keyEvent);
        }
    }

    protected long getScrollAnimationDuration() {
        return DEFAULT_SCROLL_ANIMATION_DURATION;
    }

    /**
     * Starts a batch update operation with default settings
     */
    public UpdateTransaction beginBatchUpdates() {
        return beginBatchUpdates(DEFAULT_UPDATE_ANIMATION_DURATION);
    }

    /**
     * Starts a batch update operation.
     */
    public UpdateTransaction beginBatchUpdates(long duration) {
        if (!UiUtils.isMainThread()) throw new CalledFromWrongThreadException("Batch updates must be performed on the main thread.");
        LayoutUpdateTransaction<Item, Header, Gutter> transaction =
                mLayout.beginBatchUpdates(duration);

        // When the delete action starts, we move the views we care about into the deleted cache
        transaction.setOnStartDeleteAction(indexPaths -> {
            for (IndexPath indexPath : indexPaths) {
                ViewAttributes deletedViewAttributes = mLayout.deletedContentAttributesForIndexPath(indexPath);
                if (deletedViewAttributes.shouldLoadView()) {
                    ViewHolder viewHolder = mNormalViews.remove(deletedViewAttributes);
                    if (viewHolder != null) {
                        mDeletedViews.put(deletedViewAttributes, viewHolder);
                    }
                }
            }

            // If the focused item is deleted, focus walks back to the nearest earlier item in
            // Normal state. Stepping before item 0 moves to the last item of the previous section.
            // The loop stops at index path zero, so at most one pass runs back to the start.
            if (mFocusedCell != null && indexPaths.contains(mFocusedCell.getIndexPath())) {
                IndexPath lastActiveIndexPath = mFocusedCell.getIndexPath();
                ViewAttributes activeAttributes;

                // Find first active cell index-path that is before this one
                do {
                    Timber.d("call: looping delete restore focus");
                    int newItem = lastActiveIndexPath.getItem() - 1;
                    int newSection = lastActiveIndexPath.getSection();

                    if (newItem < 0 && newSection > 0) {
                        newSection--;
                        newSection = Math.max(0, newSection);
                        newItem = Math.max(0, mLayout.getItemCountForSection(newSection) - 1);
                    } else if (newItem < 0) {
                        newItem = 0;
                    }
                    lastActiveIndexPath = new IndexPath(newSection, newItem);
                    activeAttributes = mLayout.attributesForIndexPathOrNull(lastActiveIndexPath);
                } while (!lastActiveIndexPath.equals(IndexPath.ZERO) && (activeAttributes == null || !activeAttributes.getState().isNormal()));

                // activeAttributes can still be null, or not Normal, when the walk ends at zero;
                // focus is only moved when attributes exist.
                if (activeAttributes != null) {
                    setFocusedItem(lastActiveIndexPath, true);
                }

            }
        });

        // Remove any deleted views
        transaction.setOnEndDeleteAction(indexPaths -> {
            removeDeletedViews();
        });

        // On an animation update fade out the deleted views
        transaction.setOnDeleteAnimationUpdate(fraction -> {
            // Fading changes only alpha, but a layout request is made on every frame so positions
            // of reloading cells are re-interpolated too.
            for (Map.Entry<ViewAttributes, ViewHolder> pair : mDeletedViews.entrySet()) {
                ViewHolder viewHolder = pair.getValue();
                applyDeleteAnimation(viewHolder.getView(), fraction);
                requestLayout();
            }
        });

        // On an animation update fade in the inserted views
        transaction.setOnInsertAnimationUpdate(fraction -> {
            for (Map.Entry<ViewAttributes, ViewHolder> pair : mNormalViews.entrySet()) {
                ViewAttributes viewAttributes = pair.getKey();
                ViewHolder viewHolder = pair.getValue();
                // Only views whose attributes are in the Inserting state fade in. Other normal
                // views keep their alpha.
                if (!viewAttributes.isInserting()) continue;
                applyInsertAnimation(viewHolder.getView(), fraction);
                requestLayout();
            }
        });

        // On end insert action request a new layout
        transaction.setOnEndInsertAction(indexPaths -> {
            requestLayout();
        });

        // Reloads, deletes and inserts are queued in this order, then committed together as a
        // single animated update.
        return new UpdateTransaction(update -> {
            // Execute the batch update
            transaction.reloadIndexPaths(update.getReloadedIndexPaths());
            transaction.deleteIndexPaths(update.getDeletedIndexPaths());
            transaction.insertIndexPaths(update.getInsertedIndexPaths());
            mLayout.commitBatchUpdates(transaction);
        });
    }

    /**
     * This is the load window: the visible rect grown by 20% of its size on each side. For
     * example, a 1000px-wide viewport at scroll x 500 loads content whose span touches 300..1700.
     * Gutters test only the vertical range and headers only the horizontal range, because each is
     * pinned on the other axis.
     */
    protected boolean shouldLoadViewForAttributes(ViewAttributes viewAttributes) {
        int viewLeft = viewAttributes.getX();
        int viewRight = viewAttributes.getEndX();
        int viewTop = viewAttributes.getY();
        int viewBottom = viewAttributes.getEndY();
        int visibleLeft = getMinVisibleX();
        int visibleRight = getMaxVisibleX();
        int allowedVisibilityOffsetX = (int) Math.floor((visibleRight - visibleLeft) * VIEW_LOAD_VISIBILITY_PADDING_PERCENT);
        int visibleTop = getMinVisibleY();
        int visibleBottom = getMaxVisibleY();
        int allowedVisibilityOffsetY = (int) Math.floor((visibleBottom - visibleTop) * VIEW_LOAD_VISIBILITY_PADDING_PERCENT);
        visibleTop -= allowedVisibilityOffsetY;
        visibleBottom += allowedVisibilityOffsetY;

        boolean horizontallyVisible = viewRight >= visibleLeft - allowedVisibilityOffsetX &&
                viewLeft <= visibleRight + allowedVisibilityOffsetX;
        boolean verticallyVisible = viewBottom >= visibleTop &&
                viewTop <= visibleBottom;

        switch (viewAttributes.getType()) {
            case GUTTER:
                return verticallyVisible;
            case HEADER:
                return horizontallyVisible;
            case CONTENT:
                return horizontallyVisible && verticallyVisible;
            default:
                throw new IllegalArgumentException("Unknown ViewAttributes.Type: " + viewAttributes.getType());
        }
    }

    private ViewRecycler recyclerForAttribute(ViewAttributes viewAttributes) {
        switch (viewAttributes.getType()) {
            case GUTTER:
                return mGutterRecycler;
            case HEADER:
                return mHeaderRecycler;
            case CONTENT:
                return mContentRecycler;
            default:
                throw new IllegalArgumentException("Unknown attribute type: " + viewAttributes.getType());
        }
    }

    /**
     * Normal and Reloading share one cache, so a reloading cell keeps the view it had before the
     * update. Any other state class is rejected.
     */
    private Map<ViewAttributes, ViewHolder> viewHoldersForAttributeState(Class<? extends ViewAttributes.State> viewAttributesStateClass) {
        if (viewAttributesStateClass.isAssignableFrom(ViewAttributes.State.Normal.class) ||
                viewAttributesStateClass.isAssignableFrom(ViewAttributes.State.Reloading.class)) {
            return mNormalViews;
        } else if (viewAttributesStateClass.isAssignableFrom(ViewAttributes.State.Inserting.class)) {
            return mInsertedViews;
        } else if (viewAttributesStateClass.isAssignableFrom(ViewAttributes.State.Deleting.class)) {
            return mDeletedViews;
        } else {
            throw new IllegalStateException("Unknown state: " + viewAttributesStateClass);
        }
    }

    /**
     * The view data is cast to the type parameter that matches the attribute type.
     */
    private void bindAttributesToView(ViewHolder viewHolder, ViewAttributes viewAttributes) {
        switch (viewAttributes.getType()) {
            case GUTTER:
                Gutter gutterData = (Gutter) viewAttributes.getViewData();
                mAdapter.bindGutterView(viewHolder, viewAttributes, gutterData);
                break;
            case HEADER:
                Header headerData = (Header) viewAttributes.getViewData();
                mAdapter.bindHeaderView(viewHolder, viewAttributes, headerData);
                break;
            case CONTENT:
                Item contentData = (Item) viewAttributes.getViewData();
                mAdapter.bindContentView(viewHolder, viewAttributes, contentData);
                break;
        }
    }

    /**
     * Returns false when nothing is cached for the attributes. Before recycling, focus is pulled
     * back to this view if the removed view held it. Alpha is also reset to fully visible by both
     * animation hooks, so a reused view does not keep a faded state.
     */
    private boolean removeAndRecycle(Map<ViewAttributes, ViewHolder> cacheMap, ViewAttributes viewAttributes) {
        ViewHolder holder = cacheMap.get(viewAttributes);
        if (holder != null) {
            if (holder.getView().hasFocus()) {
                requestFocus();
            }
            // Reset any animation state before the view is recycled
            applyDeleteAnimation(holder.getView(), 0f);
            applyInsertAnimation(holder.getView(), 1f);
            mAdapter.unbind(holder, viewAttributes);
            cacheMap.remove(viewAttributes);
            mScrollView.removeView(holder.getView());
            recyclerForAttribute(viewAttributes).recycle(holder);
            return true;
        }
        return false;
    }

    private boolean removeAndRecycleAllViews() {
        boolean recycled = false;
        // The key set is copied because removeAndRecycle removes entries from mNormalViews while
        // this loop runs.
        for (ViewAttributes deletedAttributes : Sets.newHashSet(mNormalViews.keySet())) {
            recycled |= removeAndRecycle(mNormalViews, deletedAttributes);
        }
        return recycled;
    }

    private final Runnable mPostLayoutAndInvalidate = new Runnable() {
        @Override
        public void run() {
            requestLayout();
            invalidate();
        }
    };

    /**
     * This hands focus to the focused cell's view once it exists. If there is no view yet, it
     * refocuses and posts itself again, and it stops as soon as this view loses focus.
     */
    private final Runnable mPostRequestFocus = new Runnable() {
        @Override
        public void run() {
            if (!hasFocus()) return;
            ViewHolder holder = mNormalViews.get(mFocusedCell);
            if (holder != null) {
                holder.getView().requestFocus();
            } else {
                refocus();
                postOnlyRunIfAttached(mPostRequestFocus);
            }
        }
    };

    private final Runnable mPostRefocusCursor = new Runnable() {
        @Override
        public void run() {
            if (hasFocus()) refocus();
        }
    };

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (hasFocus() && getFocusedChild() == null && !mNormalViews.isEmpty()) {
            postOnlyRunIfAttached(mPostRequestFocus);
        }
    }

    protected boolean getNeedsReload() {
        return mNeedsReload;
    }

    /**
     * Each measure pass does several things in order. It runs any pending reload, moves the focus
     * cursor during a long scroll, and syncs the loaded views with the layout's attributes for the
     * current rect. It also fixes focus, sizes the scroll content and finally reports display
     * readiness.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The scroll offsets and the previous measured size are captured before any work, so every
        // layout query in this pass uses the same rect.
        int scrollOffsetX = mScrollView.getScrollOffsetX();
        int scrollOffsetY = mScrollView.getScrollOffsetY();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int minVisibleX = getMinVisibleX();
        int minVisibleY = getMinVisibleY();

        // Reload data if a reload is pending
        if (mContentProvider != null && getNeedsReload()) {
            reloadData();
        }

        // If we are busy reloading data don't do anything
        boolean isDisplayReady = false;
        if (mContentProvider != null && !getNeedsReload()) {

            // While long scrolling, move the focus cursor along with the scroll
            if (mKeyManager.wasContinuouslyDown()) {
                int keyCode = mKeyManager.getKeyEvent().getKeyCode();
                if (KeyEventUtil.isNavPress(keyCode)) {
                    ScrollDirection targetDirection = scrollDirectionForKeyCode(keyCode);
                    // The cursor keeps its fixed offset from the visible start that was recorded
                    // when the long press began. Moving it with the scroll lets longScrollRefocus
                    // pick the cell now under the cursor.
                    if (isLongScrolling(targetDirection) && isScrolling() && KeyEventUtil.isNavPress(keyCode)) {
                        // Relative to our cursor's location at the start, offset our current position by the way we've moved since then
                        int offsetX = minVisibleX + mFocusCursor.getFixedOffsetFromStartX();
                        int offsetY = minVisibleY + mFocusCursor.getFixedOffsetFromStartY();
                        mFocusCursor.setCursorX(offsetX);
                        mFocusCursor.setCursorY(offsetY);
                        longScrollRefocus(targetDirection);
                    }
                }
            }

            // This list is also cached for findClosestAttributesTo, which only looks at candidates
            // from the last measured rect.
            List<ViewAttributes> contentAttributes = mContentAttributesForCurrentRect = mLayout.contentAttributesForRect(scrollOffsetX, scrollOffsetY, width, height);

            List<ViewAttributes> gutterAttributes = mLayout.gutterAttributesForElementsInRect(scrollOffsetX, scrollOffsetY, width, height);

            List<ViewAttributes> headerAttributes = mLayout.headerAttributesForElementsInRect(scrollOffsetX, scrollOffsetY, width, height);

            // Initiate our first focus!
            if (mFocusedCell == null && contentAttributes.size() > 0) {
                ViewAttributes initialAttributes = mLayout.contentAttributesForIndexPath(IndexPath.ZERO);
                setFocusedCell(initialAttributes);
            }

            List<ViewAttributes> needsLayoutViews = Lists.newArrayList();
            needsLayoutViews.addAll(contentAttributes);
            needsLayoutViews.addAll(gutterAttributes);
            needsLayoutViews.addAll(headerAttributes);

            boolean changedViews = layoutNormalAttributes(needsLayoutViews);

            List<ViewAttributes> deletedViews = mLayout.contentAttributesForRect(scrollOffsetX, scrollOffsetY, width, height, ViewAttributes.State.Deleting.class);
            changedViews |= layoutDeletedAttributes(deletedViews);

            List<ViewAttributes> insertedViews = mLayout.contentAttributesForRect(scrollOffsetX, scrollOffsetY, width, height, ViewAttributes.State.Inserting.class);
            changedViews |= layoutInsertedAttributes(insertedViews);

            // The focused view is raised above its neighbours so it can draw over them.
            ViewHolder focusedViewHolder = mNormalViews.get(mFocusedCell);
            if (focusedViewHolder != null) {
                View focusedView = focusedViewHolder.getView();
                focusedView.bringToFront();
            }

            // We have added or removed views so run layout again to reorganize the views
            boolean hasConcreteContent = !(getContentProvider() instanceof EmptyContentProvider);
            // When views changed, readiness is not reported yet; the posted layout pass decides
            // once the set of views has settled. Readiness also needs a real content provider, and
            // either an empty result must be acceptable or the layout must have attributes.
            if (changedViews) {
                post(mPostLayoutAndInvalidate);
            } else if (hasConcreteContent && (mReadyWhenEmpty || mLayout.getAttributeCount() > 0)) {
                isDisplayReady = true;
            }

            boolean hasFocusWithoutChild = hasFocus() && getFocusedChild() == null;

            boolean hasCellsToFocus = false;
            for (Map.Entry<ViewAttributes, ViewHolder> entry : mNormalViews.entrySet()) {
                if (entry.getKey().getType() == ViewAttributes.Type.CONTENT && !entry.getKey().getState().isDeleting()) {
                    hasCellsToFocus = true;
                    break;
                }
            }

            // When we have focus but no focused child, hand focus back to the focused cell
            if (hasFocusWithoutChild && hasCellsToFocus) {
                postOnlyRunIfAttached(mPostRequestFocus);
            }

            // Forward focus to a view with an index path
            if (mFocusedCell != null && focusedViewHolder == null) {
                if (hasCellsToFocus) {
                    postOnlyRunIfAttached(mPostLayoutAndInvalidate);
                }
            } else if (mFocusedCell != null && hasFocus() && !focusedViewHolder.getView().hasFocus()) {
                focusedViewHolder.getView().requestFocus();
            }
        }

        // The content size is set before super.onMeasure so the scroll view measures with current
        // bounds.
        CollectionViewLayout.Size size = mLayout.measure();
        mScrollView.setContentSize(size.getWidth(), size.getHeight());

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // mDisplayReady only ever moves from false to true here, and it emits once.
        if (!mDisplayReady.getValue() && isDisplayReady) {
            mDisplayReady.onNext(true);
        }
    }

    public void setAllowsOverscrolling(boolean allowsOverscrolling) {
        mScrollView.setAllowsOverscrolling(allowsOverscrolling);
    }

    public void setAllowedContentOverscrollX(int allowedOverscrollPixelsX) {
        mScrollView.setAllowedContentOverscrollX(allowedOverscrollPixelsX);
    }

    public void setAllowedContentOverscrollY(int allowedOverscrollPixelsY) {
        mScrollView.setAllowedContentOverscrollY(allowedOverscrollPixelsY);
    }

    /**
     * Loaded views are brought to the front in the order content, deleted, inserted, gutters, so
     * gutters end up drawn above content. The focused view is always raised last, whatever the
     * reorder flag says.
     */
    private void correctZOrdering(List<ViewAttributes> contentAttributes, List<ViewAttributes> deletedAttributes, List<ViewAttributes> insertedAttributes, List<ViewAttributes> gutterAttributes) {
        if (mReorderOnLayout) {
            for (ViewAttributes viewAttributes : contentAttributes) {
                if (!viewAttributes.shouldLoadView()) continue;
                ViewHolder holder = mNormalViews.get(viewAttributes);
                View view = holder.getView();
                view.bringToFront();
            }
            for (ViewAttributes viewAttributes : deletedAttributes) {
                if (!viewAttributes.shouldLoadView()) continue;
                ViewHolder holder = mDeletedViews.get(viewAttributes);
                View view = holder.getView();
                view.bringToFront();
            }
            for (ViewAttributes viewAttributes : insertedAttributes) {
                if (!viewAttributes.shouldLoadView()) continue;
                ViewHolder holder = mNormalViews.get(viewAttributes);
                View view = holder.getView();
                view.bringToFront();
            }
            for (ViewAttributes viewAttributes : gutterAttributes) {
                if (!viewAttributes.shouldLoadView()) continue;
                ViewHolder holder = mNormalViews.get(viewAttributes);
                View view = holder.getView();
                view.bringToFront();
            }
        }
        ViewHolder holder = mNormalViews.get(mFocusedCell);
        if (holder != null) {
            View view = holder.getView();
            view.bringToFront();
        }
    }

    private boolean layoutDeletedAttributes(List<ViewAttributes> viewAttributes) {
        return layoutAttributes(ViewAttributes.State.Deleting.class, viewAttributes);
    }

    private boolean layoutInsertedAttributes(List<ViewAttributes> viewAttributes) {
        return layoutAttributes(ViewAttributes.State.Inserting.class, viewAttributes);
    }

    private boolean layoutNormalAttributes(List<ViewAttributes> viewAttributes) {
        return layoutAttributes(ViewAttributes.State.Normal.class, viewAttributes);
    }

    /**
     * Rebuilds the loaded views for one attribute state: each attribute inside the load window
     * gets a view (reused, recycled or new), is bound once and positioned. Any cached view whose
     * attributes are not in the given list is then culled. Returns true when a view was added or
     * removed, which makes onMeasure post another layout pass.
     */
    private synchronized boolean layoutAttributes(Class<? extends ViewAttributes.State> targetState, List<ViewAttributes> attributesList) {
        Map<ViewAttributes, ViewHolder> cacheMap = viewHoldersForAttributeState(targetState);
        boolean recycled = false;
        for (ViewAttributes viewAttributes : attributesList) {
            boolean shouldLoadView = shouldLoadViewForAttributes(viewAttributes);
            viewAttributes.setShouldLoadView(shouldLoadView);
            if (!shouldLoadView) {
                recycled |= removeAndRecycle(cacheMap, viewAttributes);
                continue;
            }

            if (!cacheMap.containsKey(viewAttributes)) {
                if (viewAttributes.isBoundToView()) {
                    Timber.w("layoutAttributes: attributes already bound to view: attributes=" + viewAttributes);
                }

                ViewHolder holder = null;

                // When reloading, reuse the view of the earliest previous attributes
                if (viewAttributes.isReloading()) {
                    // A reload can chain several Reloading states. Walking back to the earliest
                    // previous attributes finds the key the view is still cached under, so the
                    // existing view moves to the new attributes instead of being recycled and
                    // recreated.
                    ViewAttributes previousAttributes = ((ViewAttributes.State.Reloading) viewAttributes.getState()).getPrevious();
                    while (previousAttributes.getState() instanceof ViewAttributes.State.Reloading) {
                        previousAttributes = ((ViewAttributes.State.Reloading) previousAttributes.getState()).getPrevious();
                    }
                    if (cacheMap.containsKey(previousAttributes)) {
                        holder = cacheMap.get(previousAttributes);
                        cacheMap.remove(previousAttributes);
                        cacheMap.put(viewAttributes, holder);
                        // The holder is unbound from the old attributes after being re-keyed. The
                        // isBoundToView check further down then binds it to the new attributes.
                        mAdapter.unbind(holder, previousAttributes);
                    }
                }

                if (holder == null) {
                    holder = recyclerForAttribute(viewAttributes).request();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ViewCompat.setElevation(holder.getView(), elevationForAttributes(viewAttributes));
                    }
                    mScrollView.addView(holder.getView());
                    cacheMap.put(viewAttributes, holder);
                }

                // A view created partway through an insert animation starts at the transaction's
                // current fraction. Without this it would appear fully opaque until the next
                // animation update.
                if (viewAttributes.isInserting() && mLayout.getActiveUpdateTransaction() != null) {
                    applyInsertAnimation(holder.getView(), mLayout.getActiveUpdateTransaction().getAnimatedFraction());
                }

                // Recycled or adapter-created views may carry a different LayoutParams type.
                // applyAttributesToLayout casts to ScrollView2D.LayoutParams, so the params must
                // be replaced here.
                if (!(holder.getView().getLayoutParams() instanceof ScrollView2D.LayoutParams)) {
                    ScrollView2D.LayoutParams layoutParams = new ScrollView2D.LayoutParams(0, 0);
                    holder.getView().setLayoutParams(layoutParams);
                }

                recycled = true;
            }

            ViewHolder holder = cacheMap.get(viewAttributes);
            if (holder != null) {
                if (!viewAttributes.isBoundToView()) {
                    bindAttributesToView(holder, viewAttributes);
                }

                // If the focused cell is being deleted, focus moves elsewhere before its view
                // fades out.
                if (viewAttributes.isDeleting() && mFocusedCell == viewAttributes) {
                    refocus();
                }

                applyAttributesToLayout(viewAttributes, holder);
            }
        }

        // mCulledAttributes is a reused scratch list that is cleared on every call. It exists so
        // entries are not removed from cacheMap while iterating its key set.
        List<ViewAttributes> culledAttributes = mCulledAttributes;
        culledAttributes.clear();
        for (ViewAttributes cachedViewAttributes : cacheMap.keySet()) {
            // This uses List.contains, so the cost grows with the number of cached views times the
            // number of attributes in the rect.
            if (!attributesList.contains(cachedViewAttributes)) {
                culledAttributes.add(cachedViewAttributes);
            }
        }

        for (ViewAttributes viewAttributes : culledAttributes) {
            recycled |= removeAndRecycle(cacheMap, viewAttributes);
        }

        return recycled;
    }

    protected float elevationForAttributes(ViewAttributes viewAttributes) {
        switch (viewAttributes.getType()) {
            case GUTTER:
                return mGutterElevationDp;
            case HEADER:
                return mHeaderElevationDp;
            case CONTENT:
                return mContentElevationDp;
            default:
                throw new IllegalArgumentException("Unknown attribute type: " + viewAttributes);
        }
    }

    private void applyAttributesToLayout(ViewAttributes viewAttributes, ViewHolder viewHolder) {
        ScrollView2D.LayoutParams layoutParams = (ScrollView2D.LayoutParams) viewHolder.getView().getLayoutParams();
        int viewX = viewAttributes.getX();
        int viewY = viewAttributes.getY();
        int viewWidth = viewAttributes.getWidth();
        int viewHeight = viewAttributes.getHeight();

        // While a batch update runs, a reloading cell is drawn between its earliest previous frame
        // and its new frame. For example, x moving from 100 to 300 at fraction 0.25 is drawn at
        // 150.
        if (viewAttributes.isReloading() && mLayout.getActiveUpdateTransaction() != null) {
            // Interpolate from the earliest previous state using the active transaction's progress
            float insertFactor = mLayout.getActiveUpdateTransaction().getAnimatedFraction();
            ViewAttributes oldViewAttributes = ((ViewAttributes.State.Reloading) viewAttributes.getState()).getPrevious();
            // Move to the very earliest state
            while (oldViewAttributes.isReloading()) {
                oldViewAttributes = ((ViewAttributes.State.Reloading) oldViewAttributes.getState()).getPrevious();
            }
            viewX = Math.round(MathUtil.lerp(oldViewAttributes.getX(), viewAttributes.getX(), insertFactor));
            viewY = Math.round(MathUtil.lerp(oldViewAttributes.getY(), viewAttributes.getY(), insertFactor));
            viewWidth = Math.round(MathUtil.lerp(oldViewAttributes.getWidth(), viewAttributes.getWidth(), insertFactor));
            viewHeight = Math.round(MathUtil.lerp(oldViewAttributes.getHeight(), viewAttributes.getHeight(), insertFactor));
        }

        layoutParams.x = viewX;
        layoutParams.y = viewY;
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        // The attributes are stored on the params so the key navigation code can map a focused
        // view back to its index path.
        layoutParams.tag = viewAttributes;
        // Headers stay fixed vertically and gutters stay fixed horizontally. Content scrolls on
        // both axes, and both flags are reset here because the view may have been recycled from a
        // header or a gutter.
        if (viewAttributes.getType() == ViewAttributes.Type.HEADER) {
            layoutParams.ignoreScrollingY = true;
        } else if (viewAttributes.getType() == ViewAttributes.Type.GUTTER) {
            layoutParams.ignoreScrollingX = true;
        } else {
            layoutParams.ignoreScrollingX = false;
            layoutParams.ignoreScrollingY = false;
        }

        onApplyAttributesToView(viewAttributes, viewHolder);
    }

    protected void onApplyAttributesToView(ViewAttributes viewAttributes, ViewHolder viewHolder) {

    }

    /**
     * Returns the target scroll location for the first start/end pair and the given clipping properties
     */
    private static int scrollTargetForAttributes(int start, int end, int clippedSize, int currentViewStart, int currentViewEnd, int currentScrollTarget, int lowerBound, int upperBound) {
        boolean shouldScrollTowardsLowerBounds = (end - start <= clippedSize) && (start > currentViewStart);
        boolean shouldScrollTowardsUpperBounds = (end - start <= clippedSize) && (end < currentViewEnd);

        int anticipatedScrollOffset = lowerBound;
        if (shouldScrollTowardsLowerBounds) {
            if (shouldScrollTowardsUpperBounds) {
                anticipatedScrollOffset = 0;
            } else {
                anticipatedScrollOffset = upperBound;
            }
        }
        return anticipatedScrollOffset;
    }

    /**
     * Return true if the given child view changes how the scroll view's contents are measured
     */
    protected boolean childAffectsContentSize(View child) {
        return true;
    }
}
