/*
 * Lays out, draws and navigates a scrollable TV guide grid: channel cells in a pinned left gutter,
 * time headers in a pinned top row and airing spans as content, all children of one ScrollView2D
 * and recycled per kind through a ScheduleViewAdapter. A ScheduleContentProvider supplies the
 * data; reloadData builds a TimeGrid from it, sizes the scroll content, reports the visible region
 * back and, for live grids, arms a timer for the next block boundary. onMeasure ties the parts
 * together: it asks ScheduleViewLayout for the attributes in the viewport, creates, binds,
 * positions or recycles their views, and keeps Android focus on the logical focused cell. Keys
 * pass through a KeyStateManager into handleKeyDown and handleKeyUp, which move focus with a
 * remembered cursor and snap scrolling to blocks and rows, and a delayed update opens a details
 * panel under an airing span while the rows below slide down. The adapter must be set before the
 * first layout, and batch updates must start on the main thread.
 */
package com.raltania.tablo.leanback.ui.livetv.schedule;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.core.view.ViewCompat;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.raltania.common.IndexPath;
import com.raltania.common.platform.Platform;
import com.raltania.common.platform.PlatformFeature;
import com.raltania.common.utils.MathUtil;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.preferences.GlobalPreferences;
import com.raltania.tablo.ui.R;
import com.raltania.tablo.ui.collection.layout.ViewAttributes;
import com.raltania.tablo.ui.common.ScrollView2D;
import com.raltania.tablo.ui.common.ViewHolder;
import com.raltania.tablo.ui.common.ViewRecycler;
import com.raltania.tablo.ui.exceptions.CalledFromWrongThreadException;
import com.raltania.tablo.ui.input.KeyStateManager;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.AiringData;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelRange;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.TimeSpan;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function3;

import timber.log.Timber;

/**
 * Implements layout, rendering, user interaction and scrolling for a TV guide grid.
 * <p>
 * ScheduleView uses {@link ViewRecycler}s whose views are bound to their corresponding attributes:
 * <ul>
 * <li>{@link com.raltania.tablo.ui.collection.layout.ViewAttributes.Type#HEADER}: {@link #mHeaderRecycler}</li>
 * <li>{@link com.raltania.tablo.ui.collection.layout.ViewAttributes.Type#GUTTER}: {@link #mGutterRecycler}</li>
 * <li>{@link com.raltania.tablo.ui.collection.layout.ViewAttributes.Type#CONTENT}: {@link #mContentRecycler}</li>
 * </ul>
 * Details views are provided by {@link #mDetailsRecycler}.
 */
public final class ScheduleView extends FrameLayout {

    /**
     * When true, init adds thin marker views to the scroll view, and setFocusedCell and onMeasure
     * move them to the focus cursor and to the four visible-area bounds, giving an on-screen view
     * of the values the navigation code works with.
     */
    private static final boolean ENABLE_NAVIGATION_GUIDES = false;

    /**
     * Rate used for long-press scrolling: startLongScrollForward and startLongScrollBackward
     * divide the remaining distance by it, so 3000 px still to travel takes 1000 ms at a constant
     * linear pace.
     */
    private static final float DEFAULT_QUICK_SCROLL_SPEED = 3.0f;  // pixels per millisecond

    /**
     * Fade length for cells inserted or deleted through beginBatchUpdates(); the static block sets
     * it to 0 on platforms without the compositing feature, which makes those updates apply with
     * no fade.
     */
    private static final long DEFAULT_UPDATE_ANIMATION_DURATION;
    /**
     * Distance the L1 and R1 buttons jump in time. reloadData also turns it into whole blocks for
     * scrolling when the jump finds no new cell; with a 30-minute grid interval that is 7,200,000
     * / 1,800,000 = 4 blocks.
     */
    private static final long DEFAULT_QUICK_SKIP_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(2);

    /**
     * Used by the two-argument scrollToPosition, which every D-pad scroll goes through; unlike the
     * details timings it is not multiplied by the system animation scale.
     */
    private static final long DEFAULT_SCROLL_ANIMATION_DURATION = 650;
    /**
     * Length of the details panel fade and of the open/close animator that grows and shrinks the
     * panel and pushes later rows; scaled by scaledAnimationDuration before use.
     */
    private static final long DEFAULT_DETAILS_ANIMATION_DURATION = 325;
    /**
     * How long focus must stay on one cell before its details panel is updated; the delayed
     * runnable posted by setFocusedCell drops the update if focus moved in between, so holding a
     * key does not rebuild the panel at each passing cell.
     */
    private static final long DEFAULT_DETAILS_UPDATE_DELAY = 1000;

    static {
        // Update animations are only enabled where fast alpha compositing is supported.
        DEFAULT_UPDATE_ANIMATION_DURATION = Platform.currentPlatform().supportsFeature(PlatformFeature.FAST_ALPHA_COMPOSITING) ? 650 : 0;
    }

    /**
     * Posted whenever a later layout pass is needed, e.g. when onMeasure added or removed child
     * views or the focused cell has no view yet; the guard makes a run that lands after detaching
     * do nothing.
     */
    private final Runnable mPostLayoutAndInvalidate = new Runnable() {
        @Override
        public void run() {
            if (getParent() == null || mAttachedToWindow == false) {
                return;
            }

            requestLayout();
            invalidate();
        }
    };
    /**
     * Hands Android focus to the view of mFocusedCell. While no view is bound to that cell yet, it
     * moves focus through the cursor and reposts itself, so it keeps retrying once per
     * message-loop pass until a view exists or the view is detached.
     */
    private final Runnable mPostRequestFocus = new Runnable() {
        @Override
        public void run() {
            if (getParent() == null || mAttachedToWindow == false) {
                return;
            }

            ViewHolder holder = mNormalViews.get(mFocusedCell);
            if (holder != null) {
                holder.getView().requestFocus();
            }
            else {
                refocusCursor();
                post(mPostRequestFocus);
            }
        }
    };
    /**
     * Posted form of refocusCursor, used after deletions, reloads or focus searches, when the
     * cells it picks from are only laid out on a later pass.
     */
    private final Runnable mPostRefocusCursor = new Runnable() {
        @Override
        public void run() {
            if (getParent() == null || mAttachedToWindow == false) {
                return;
            }

            refocusCursor();
        }
    };
    /**
     * One view pool per kind of child; each pool calls the matching adapter factory set up in init
     * when it has to create a holder, and views are handed back through removeAndRecycle or
     * removeAndRecycleDetails.
     */
    private ViewRecycler mGutterRecycler;
    private ViewRecycler mHeaderRecycler;
    private ViewRecycler mContentRecycler;
    private ViewRecycler mDetailsRecycler;

    /**
     * Views attached to the scroll view for attributes in normal or reloading state, keyed by the
     * attributes they are bound to. onMeasure fills and culls it each pass, and every focus lookup
     * for a cell goes through this map, so a cell outside the viewport has no entry.
     */
    private Map<ViewAttributes, ViewHolder> mNormalViews;
    /**
     * Views of cells removed by a batch update. They move here from mNormalViews when the delete
     * phase starts, fade out during it and are recycled by removeDeletedViews when it ends.
     */
    private Map<ViewAttributes, ViewHolder> mDeletedViews;
    /**
     * Map chosen by viewHoldersForAttributeState for the inserting state; the layout passes in
     * this class use the normal and deleting states, so inserting cells keep their views in
     * mNormalViews.
     */
    private Map<ViewAttributes, ViewHolder> mInsertedViews;

    /**
     * Marker views created only by initNavigationGuides; they stay null when the guides are turned
     * off.
     */
    private View mFocusGuide;
    private View mMinVisibleX;
    private View mMaxVisibleX;
    private View mMinVisibleY;
    private View mMaxVisibleY;
    /**
     * Pinned bands behind the header row and the channel gutter, each at its own elevation; their
     * colours are set through setHeaderBackgroundColor and setGutterBackgroundColor.
     */
    private View mHeaderBackground;
    private View mGutterBackground;

    /**
     * Client callbacks; each may be null, in which case the matching click is ignored or the play
     * press is left to the remaining key handling.
     */
    private OnTimeSpanClickListener mOnTimeSpanClickListener;
    private OnChannelClickListener mOnChannelClickListener;
    private OnPlayPressListener mOnPlayPressListener;

    /**
     * Single listener instances installed on every content or gutter view created in
     * layoutAttributes; they recover the cell from the ViewAttributes stored in the view's layout
     * params tag, so they follow a recycled view to whichever cell it was last laid out for.
     */
    private View.OnClickListener mTimeSpanClickListener;
    private View.OnClickListener mChannelClickListener;

    /**
     * L1/R1 jump expressed in grid blocks, recomputed by reloadData from mQuickSkipIntervalMillis
     * and the grid interval.
     */
    private int mQuickSkipIntervalBlocks;
    private long mQuickSkipIntervalMillis;
    /**
     * Uptime of the latest setFocusedCell call; the delayed details runnable compares against it
     * so that only the last focus change within the delay reaches the details update.
     */
    private long mCellFocusTime;

    /**
     * Tracks window attachment for the posted runnables, which return early when it is false.
     */
    private boolean mAttachedToWindow;

    /**
     * Remembers which row and which x position focus should follow. Horizontal moves set the x
     * position and vertical moves keep it, so moving up and down picks cells that line up with the
     * column the user last chose.
     */
    private FocusCursorState mFocusCursor;
    /**
     * Hosts every child view: cells, headers, gutter entries, details panels and the background
     * bands.
     */
    private ScrollView2D mScrollView;
    private ScheduleViewLayout mLayout;
    private ScheduleViewLayout.Configuration mConfiguration;
    private ScheduleViewAdapter mAdapter;
    private AdvanceLiveTVState mAdvanceLiveTVState;

    /**
     * Observable state for clients: mDisplayReady starts false, mFocusedItem starts absent and
     * mAiringDetailsTimeSpan has no value until the first details update.
     */
    private BehaviorSubject<Boolean> mDisplayReady;
    private BehaviorSubject<Optional<TimeSpan>> mAiringDetailsTimeSpan;
    private BehaviorSubject<Optional<Object>> mFocusedItem;

    /**
     * Turns raw key events into press and hold callbacks; handleKeyDown and handleKeyUp receive
     * them and query it for whether a key is held.
     */
    private KeyStateManager mKeyManager;

    /**
     * mFocusedCell is the logical focus in the grid and can outlive its view when the cell scrolls
     * out of the viewport; mPreviouslyFocusedCell is the value it had before the latest
     * setFocusedCell call.
     */
    private ViewAttributes mFocusedCell;
    private ViewAttributes mPreviouslyFocusedCell;

    /**
     * Null until setContentProvider is first called; afterwards it holds a provider, the empty one
     * if null was passed.
     */
    private ContentProviderState mContentProviderState;
    /**
     * Holds the time grid of the last reload; null until reloadData has run with a provider, and
     * onMeasure triggers that reload itself when it finds it missing.
     */
    private ReloadState mReloadState;

    /**
     * Runs from 0 to 1 while a details panel opens or closes; layoutDetails and
     * applyDetailsOffsetIfNeeded read its fraction to size the panels and shift later rows. It is
     * reset to null once it reaches the end.
     */
    private ValueAnimator mDetailsOpenCloseAnimator;
    /**
     * mDetailsState is the panel currently shown; mPrevDetailsState is a panel still closing, laid
     * out and recycled separately until its fade ends.
     */
    private DetailsViewState mDetailsState;
    private DetailsViewState mPrevDetailsState;

    /**
     * System animation duration scale read once in init; multiplies the details and batch update
     * durations.
     */
    private float mAnimationScale;

    /**
     * Scratch list reused by each layoutAttributes call to collect views that left the viewport
     * before removing them, since entries can't be removed from the map while iterating its key
     * set.
     */
    private List<ViewAttributes> mCulledAttributes;

    /**
     * Elevations read from dimension resources in pixels, applied per view type by
     * elevationForAttributes and to the two background bands.
     */
    private float mHeaderElevationDp;
    private float mGutterElevationDp;
    private float mContentElevationDp;

    /**
     * Every constructor funnels into init, so views inflated from XML and views built in code
     * start in the same state.
     */
    public ScheduleView(Context context) {
        super(context);

        init();
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * Creates all helpers and child views. Order matters: the layout needs mConfiguration, the
     * background bands need the scroll view, and the recyclers reach mAdapter only when a view is
     * requested, so the adapter can be set after construction as long as it is set before the
     * first layout.
     */
    private void init() {
        mConfiguration = new ScheduleViewLayout.Configuration(getContext());

        mAdvanceLiveTVState = new AdvanceLiveTVState();

        mQuickSkipIntervalMillis = DEFAULT_QUICK_SKIP_INTERVAL_MILLIS;

        // onKeyDown and onKeyUp feed key events into the manager, which reports back through these
        // callbacks.
        mKeyManager = new KeyStateManager(200);
        mKeyManager.setOnKeyDown(this::handleKeyDown);
        mKeyManager.setOnKeyUp(this::handleKeyUp);

        mLayout = new ScheduleViewLayout(this, mConfiguration);
        // The cursor starts at x 0 in the first row.
        mFocusCursor = new FocusCursorState(0, 0);

        // Stays false until onMeasure completes a pass that added or removed no views for a
        // non-empty provider.
        mDisplayReady = BehaviorSubject.createDefault(false);

        mAiringDetailsTimeSpan = BehaviorSubject.create();

        mFocusedItem = BehaviorSubject.createDefault(Optional.absent());

        // The maps are hash based, so ViewAttributes equality and hash codes decide which view
        // belongs to which cell.
        mCulledAttributes = Lists.newArrayList();
        mNormalViews = Maps.newHashMap();
        mDeletedViews = Maps.newHashMap();
        mInsertedViews = Maps.newHashMap();

        mHeaderElevationDp = getResources().getDimension(R.dimen.scheduleview_header_elevation);
        mGutterElevationDp = getResources().getDimension(R.dimen.scheduleview_gutter_elevation);
        mContentElevationDp = getResources().getDimension(R.dimen.scheduleview_timespan_elevation);

        // Each provider dereferences mAdapter only when its pool has to create a view, which
        // happens during layout.
        mGutterRecycler = new ViewRecycler(new ViewRecycler.ViewProvider() {
            @Override
            public ViewHolder createViewHolder() {
                return mAdapter.onCreateGutterView();
            }
        });

        mHeaderRecycler = new ViewRecycler(new ViewRecycler.ViewProvider() {
            @Override
            public ViewHolder createViewHolder() {
                return mAdapter.onCreateHeaderView();
            }
        });

        mContentRecycler = new ViewRecycler(new ViewRecycler.ViewProvider() {
            @Override
            public ViewHolder createViewHolder() {
                return mAdapter.onCreateContentView();
            }
        });

        mDetailsRecycler = new ViewRecycler(new ViewRecycler.ViewProvider() {
            @Override
            public ViewHolder createViewHolder() {
                return mAdapter.onCreateDetailsView();
            }
        });

        mScrollView = new ScrollView2D(getContext());
        // reloadData sizes the content from the channel rows alone; this overscroll allowance,
        // three details heights, lets vertical scrolling go past that size.
        mScrollView.setAllowedContentOverscrollY(mConfiguration.getDetailsHeightPixels() * 3);
        // The content size is set explicitly by reloadData from the time grid length and the
        // channel count.
        mScrollView.setAutomaticContentSize(false);

        mAnimationScale = UiUtils.getAnimationScale(getContext());
        mScrollView.setClipChildren(false);
        mScrollView.setClipToPadding(false);
        // Returning the current view means the scroll view never moves focus on its own; all grid
        // navigation runs through handleFocusNavigationKey.
        mScrollView.setOnFocusSearchDelegate(new ScrollView2D.OnFocusSearchDelegate() {
            @Override
            public View focusSearch(View focused, int direction) {
                return focused;
            }
        });
        // Every scroll frame requests layout, so onMeasure creates and culls cells as the viewport
        // moves and the header fades track the offset.
        mScrollView.setScrollListener(new ScrollView2D.ScrollListener() {
            @Override
            public void onScrollStarted() {
            }

            @Override
            public void onScrollUpdate(float fractionComplete, int scrollOffsetX, int scrollOffsetY) {
                requestLayout();
                invalidate();
                updateHeaderAlphaValues();
            }

            // The provider learns the new visible region only once a scroll settles, and a
            // finished live-advance scroll triggers its reload here.
            @Override
            public void onScrollFinished() {
                updateVisibleRegion();
                didMaybeFinishAdvancingLiveTVAnimation();
            }

            // A cancelled advance scroll still ends the advance, so the grid reloads rather than
            // staying shifted.
            @Override
            public void onScrollCancelled() {
                didMaybeFinishAdvancingLiveTVAnimation();
            }
        });
        // Cells hidden behind the header or gutter are not drawn at all and partly hidden ones are
        // clipped, since those views are positioned in scrolled coordinates under the pinned
        // bands.
        mScrollView.setDrawChildDelegate(new ScrollView2D.OnDrawChildDelegate() {
            @Override
            public boolean drawChild(Canvas canvas, View child, long drawingTime, Function3<? super Canvas, ? super View, ? super Long, Boolean> superDrawChild) {
                boolean visible = applyChildClippingBounds(child);
                if (visible) {
                    return superDrawChild.invoke(canvas, child, drawingTime);
                }
                else {
                    return false;
                }
            }
        });
        addView(mScrollView);

        // The scroll view fills this view; the visible-region math uses this view's measured size.
        FrameLayout.LayoutParams containerLayoutParams =
                (FrameLayout.LayoutParams) mScrollView.getLayoutParams();
        containerLayoutParams.width = LayoutParams.MATCH_PARENT;
        containerLayoutParams.height = LayoutParams.MATCH_PARENT;
        mScrollView.setLayoutParams(containerLayoutParams);

        mHeaderBackground = new View(getContext());
        mHeaderBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        ViewCompat.setElevation(mHeaderBackground, mHeaderElevationDp);
        mScrollView.addView(mHeaderBackground);

        // Pinned at the top-left and unaffected by either scroll axis.
        ScrollView2D.LayoutParams headerBackgroundParams =
                new ScrollView2D.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        mConfiguration.getHeaderHeightPixels());

        headerBackgroundParams.x = 0;
        headerBackgroundParams.y = 0;
        headerBackgroundParams.ignoreScrollingX = true;
        headerBackgroundParams.ignoreScrollingY = true;
        mHeaderBackground.setLayoutParams(headerBackgroundParams);

        mGutterBackground = new View(getContext());
        mGutterBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        ViewCompat.setElevation(mGutterBackground, mGutterElevationDp);
        mScrollView.addView(mGutterBackground);

        // Starts below the header band and is pinned on both axes.
        ScrollView2D.LayoutParams gutterBackgroundParams =
                new ScrollView2D.LayoutParams(
                        mConfiguration.getGutterWidthPixels(),
                        LayoutParams.MATCH_PARENT);

        gutterBackgroundParams.x = 0;
        gutterBackgroundParams.y = mConfiguration.getHeaderHeightPixels();
        gutterBackgroundParams.ignoreScrollingX = true;
        gutterBackgroundParams.ignoreScrollingY = true;
        mGutterBackground.setLayoutParams(gutterBackgroundParams);

        if (ENABLE_NAVIGATION_GUIDES) {
            initNavigationGuides();
        }

        // This view can hold focus even when no cell view exists yet; focusSearch, correctFocus
        // and the posted focus runnables then move focus into the grid.
        setFocusable(true);
        mTimeSpanClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnTimeSpanClickListener == null) {
                    return;
                }

                // The tag is written by applyAttributesToLayout on each layout pass, so it names
                // the cell the view was last laid out for.
                ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) v.getLayoutParams();
                ViewAttributes attributes = (ViewAttributes) params.tag;
                TimeSpan timeSpan = (TimeSpan) attributes.getViewData();

                mOnTimeSpanClickListener.onClick(timeSpan);
            }
        };

        mChannelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnChannelClickListener == null) {
                    return;
                }

                ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) v.getLayoutParams();
                ViewAttributes attributes = (ViewAttributes) params.tag;
                ChannelData channelData = (ChannelData) attributes.getViewData();

                mOnChannelClickListener.onClick(channelData);
            }
        };
    }

    /**
     * Creates the debug marker views; each is a thin line that scrolls along one axis and stays
     * pinned on the other, and layoutNavigationGuides moves them on later passes.
     */
    private void initNavigationGuides() {
        mFocusGuide = new View(getContext());
        mFocusGuide.setBackgroundColor(Color.parseColor("#FF5566"));
        ViewCompat.setElevation(mFocusGuide, 10);
        mScrollView.addView(mFocusGuide);

        ScrollView2D.LayoutParams focusGuideParams =
            new ScrollView2D.LayoutParams(1, 1000);

        focusGuideParams.x = mFocusCursor.getCursorPosition();
        focusGuideParams.y = 0;
        focusGuideParams.ignoreScrollingX = false;
        focusGuideParams.ignoreScrollingY = true;

        mFocusGuide.setLayoutParams(focusGuideParams);

        mMinVisibleX = new View(getContext());
        mMinVisibleX.setBackgroundColor(Color.parseColor("#55FF55"));
        ViewCompat.setElevation(mMinVisibleX, 10);
        mScrollView.addView(mMinVisibleX);

        ScrollView2D.LayoutParams minXParams =
            new ScrollView2D.LayoutParams(1, 1000);

        minXParams.x = 0;
        minXParams.y = 0;
        minXParams.ignoreScrollingX = false;
        minXParams.ignoreScrollingY = true;
        mMinVisibleX.setLayoutParams(minXParams);

        mMaxVisibleX = new View(getContext());
        mMaxVisibleX.setBackgroundColor(Color.parseColor("#55FF55"));
        ViewCompat.setElevation(mMaxVisibleX, 10);
        mScrollView.addView(mMaxVisibleX);

        ScrollView2D.LayoutParams maxXParams =
            new ScrollView2D.LayoutParams(1, 1000);

        maxXParams.x = 0;
        maxXParams.y = 0;
        maxXParams.ignoreScrollingX = false;
        maxXParams.ignoreScrollingY = true;
        mMaxVisibleX.setLayoutParams(maxXParams);

        mMinVisibleY = new View(getContext());
        mMinVisibleY.setBackgroundColor(Color.parseColor("#55FF55"));
        ViewCompat.setElevation(mMinVisibleY, 10);
        mScrollView.addView(mMinVisibleY);

        ScrollView2D.LayoutParams minYParams =
            new ScrollView2D.LayoutParams(2000, 1);

        minYParams.x = 0;
        minYParams.y = 0;
        minYParams.ignoreScrollingX = true;
        maxXParams.ignoreScrollingY = false;
        mMinVisibleY.setLayoutParams(minYParams);

        mMaxVisibleY = new View(getContext());
        mMaxVisibleY.setBackgroundColor(Color.parseColor("#55FF55"));
        ViewCompat.setElevation(mMaxVisibleY, 10);
        mScrollView.addView(mMaxVisibleY);

        ScrollView2D.LayoutParams maxYParams =
            new ScrollView2D.LayoutParams(2000, 1);

        maxYParams.x = 0;
        maxYParams.y = 0;
        maxYParams.ignoreScrollingX = true;
        maxYParams.ignoreScrollingY = false;
        mMaxVisibleY.setLayoutParams(maxYParams);
    }

    /**
     * Listeners are stored as given; null turns the callback off.
     */
    public void setOnTimeSpanClickListener(OnTimeSpanClickListener listener) {
        mOnTimeSpanClickListener = listener;
    }

    public void setOnChannelClickListener(OnChannelClickListener listener) {
        mOnChannelClickListener = listener;
    }

    public void setOnPlayPressListener(OnPlayPressListener listener) {
        mOnPlayPressListener = listener;
    }

    /**
     * Tells the provider which channels and time range will be on screen once any running scroll
     * finishes, so it can load data for them. Dates come from layout x positions; rows come from
     * dividing the y range by the row height. Example with 100 px rows, y offset 250, 1080 px
     * height and an 80 px header: y spans 250 to 1250, giving rows 2 to 12, clamped to the channel
     * count, so a ChannelRange starting at 2 with length 10.
     */
    private void updateVisibleRegion() {
        if (mContentProviderState.getContentProvider() == null) {
            Timber.w("updateVisibleRegion: content provider not set");
            return;
        }

        // Post-animation offsets give the scroll target, not the in-flight position.
        int minVisibleX = mScrollView.getPostAnimationScrollOffsetX();
        int maxVisibleX = minVisibleX + getMeasuredWidth();

        Date visibleStartDate = mLayout.dateForX(minVisibleX);
        Date visibleEndDate = mLayout.dateForX(maxVisibleX);

        long visibleDurationMillis = DateUtil.intervalSinceDateMillis(visibleStartDate, visibleEndDate);

        int minVisibleY = mScrollView.getPostAnimationScrollOffsetY();
        // The header band covers part of the height, so it is left out of the row range.
        int maxVisibleY = minVisibleY + getMeasuredHeight() - mConfiguration.getHeaderHeightPixels();

        int totalChannelCount = mContentProviderState.getContentProvider().getChannelCount();
        int sectionStartIndex = Math.max(0, minVisibleY / mConfiguration.getRowHeightPixels());
        int sectionEndIndex = Math.min(totalChannelCount, maxVisibleY / mConfiguration.getRowHeightPixels());

        ChannelRange channelRange = new ChannelRange(sectionStartIndex, sectionEndIndex - sectionStartIndex);
        ScheduleRegion visibleScheduleRegion = new ScheduleRegion(channelRange, visibleStartDate, visibleDurationMillis);

        mContentProviderState.getContentProvider().onVisibleRegionChanged(visibleScheduleRegion);
    }

    /**
     * Returns the view for Details expanded under one of the Live TV CONTENT cells.
     *
     * @return The view for a Live TV detail, or null if no detail view is expanded.
     */
    public ViewHolder getAiringDetailsView() {
        if (mDetailsState != null) {
            return mDetailsState.getViewHolder();
        }

        return null;
    }

    /**
     * Emits the view data of each newly focused cell, starting with absent before any cell is
     * focused.
     */
    public Observable<Optional<Object>> getFocusedItem() {
        return mFocusedItem;
    }

    /**
     * Reports whether a provider with content has been laid out; goes back to false when an empty
     * provider is set.
     */
    public Observable<Boolean> getDisplayReady() {
        return mDisplayReady;
    }

    /**
     * Runs the task on the UI thread after the current message, skipping it if by then the view
     * has been detached or removed from its parent.
     */
    public void postOnlyRunIfAttached(Runnable runnable) {
        post(new Runnable() {
            @Override
            public void run() {
                if (getParent() == null || mAttachedToWindow == false) {
                    return;
                }

                runnable.run();
            }
        });
    }

    public void setHeaderBackgroundColor(int color) {
        mHeaderBackground.setBackgroundColor(color);
    }

    public void setGutterBackgroundColor(int color) {
        mGutterBackground.setBackgroundColor(color);
    }

    /**
     * Emits the span a details panel is built for, or absent when the focused cell has none, even
     * when no panel ends up open.
     */
    public Observable<Optional<TimeSpan>> getAiringDetailsTimeSpan() {
        return mAiringDetailsTimeSpan;
    }

    public ScheduleViewLayout.Configuration getConfiguration() {
        return mConfiguration;
    }

    /**
     * mAttachedToWindow gates the posted runnables.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mAttachedToWindow = true;
    }

    /**
     * Stops the live-advance timer so it cannot fire against a detached grid; only reloadData
     * starts it again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mAttachedToWindow = false;
        invalidateLiveTVAdvancing();
    }

    public void postRefocusCursor() {
        postOnlyRunIfAttached(mPostRefocusCursor);
    }

    /**
     * Focus searches from this view always stay on it; when focus is not on one of the grid's
     * views, a refocus is posted to put it back on a cell.
     */
    @Override
    public View focusSearch(int direction) {
        if (getFocusedChild() == null || ViewUtil.isViewChildOf(getFocusedChild(), mScrollView) == false) {
            postOnlyRunIfAttached(mPostRefocusCursor);
        }

        return this;
    }

    /**
     * Entry point for focus arriving from outside: searches that start inside the grid, or go in
     * any direction except right, get null; moving right into the grid lands on the focused cell's
     * view if it is laid out, else on this view.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        if (UiUtils.isViewChildOf(focused, mScrollView) || direction != View.FOCUS_RIGHT) {
            return null;
        }

        if (mFocusedCell != null) {
            ViewHolder holder = mNormalViews.get(mFocusedCell);
            if (holder != null) {
                return holder.getView();
            }
        }

        return this;
    }

    /**
     * Adjusts focus when this view has focus but the focused cell's view does not: the first span
     * of the first channel is focused and scrolled to.
     */
    public void correctFocus() {
        ViewHolder holder = mNormalViews.get(mFocusedCell);
        boolean subviewHasFocus = (holder != null && holder.getView().hasFocus() == true);

        // Focus is reset to item 0 of row 0, scrolled without animation; Android focus is
        // requested on a later pass because the view for that cell may only be created by the next
        // layout.
        if (hasFocus() && !subviewHasFocus) {
            ViewAttributes attributes = getAttributesForFirstSpanInSection(0);
            setFocusedCell(attributes, true);
            scrollToCell(attributes, false);

            post(mPostRequestFocus);
        }
    }

    /**
     * Uses the default update duration multiplied by the animation scale.
     */
    public UpdateTransaction beginBatchUpdates() {
        return beginBatchUpdates(scaledAnimationDuration(DEFAULT_UPDATE_ANIMATION_DURATION));
    }

    /**
     * Returns a transaction that gathers reloads, deletes and inserts; nothing reaches the layout
     * until commit. The hooks installed here move deleted cells' views out of mNormalViews, fade
     * them out, recycle them when the delete phase ends, and fade in inserted cells.
     */
    public UpdateTransaction beginBatchUpdates(long animationDuration) {
        if (UiUtils.isMainThread() == false) {
            throw new CalledFromWrongThreadException("Batch updates must be performed on the main thread.");
        }

        ScheduleViewLayout.UpdateTransaction transaction = mLayout.beginBatchUpdates(animationDuration);
        // Views of deleted cells move to mDeletedViews so layout passes stop placing or culling
        // them as normal cells while they fade; deleted cells that should not load a view are
        // skipped.
        transaction.setOnStartDeleteAction((List<IndexPath> deletedIndexPaths) -> {
            for (IndexPath indexPath : deletedIndexPaths) {
                ViewAttributes deletedAttributes = mLayout.deletedContentAttributesForIndexPath(indexPath);
                if (deletedAttributes.shouldLoadView() == false) {
                    continue;
                }

                ViewHolder viewHolder = mNormalViews.remove(deletedAttributes);
                if (viewHolder != null) {
                    mDeletedViews.put(deletedAttributes, viewHolder);
                }
            }

            // If the focused cell was deleted, focus is moved to the nearest remaining cell on a
            // later pass.
            if (mFocusedCell != null && deletedIndexPaths.contains(mFocusedCell.getIndexPath())) {
                post(mPostRefocusCursor);
            }
        });
        // Recycling waits for the end of the delete phase so the fade can finish.
        transaction.setOnEndDeleteAction((List<IndexPath> deletedIndexPaths) -> removeDeletedViews());

        transaction.setOnDeleteAnimationUpdate((Float interpolatedTime) -> {
            for (Map.Entry<ViewAttributes, ViewHolder> entry : mDeletedViews.entrySet()) {
                applyDeleteAnimation(entry.getValue().getView(), interpolatedTime);
            }
        });
        // Inserted cells already sit in mNormalViews, so the fade is applied to those entries
        // still flagged as inserting.
        transaction.setOnInsertAnimationUpdate((Float interpolatedTime) -> {
            for (Map.Entry<ViewAttributes, ViewHolder> entry : mNormalViews.entrySet()) {
                ViewAttributes attributes = entry.getKey();
                ViewHolder viewHolder = entry.getValue();

                if (attributes.isInserting() == false) {
                    continue;
                }

                applyInsertAnimation(viewHolder.getView(), interpolatedTime);
            }
        });

        // commit copies the gathered lists into the layout transaction in the order reload,
        // delete, insert and then commits it.
        return new UpdateTransaction((UpdateTransaction pending) -> {
            transaction.reloadIndexPaths(pending.getReloadedIndexPaths());
            transaction.deleteIndexPaths(pending.getDeletedIndexPaths());
            transaction.insertIndexPaths(pending.getInsertedIndexPaths());

            mLayout.commitBatchUpdates(transaction);
        });
    }

    /**
     * Fades from opaque to transparent: progress 0.25 gives alpha 0.75.
     */
    private void applyDeleteAnimation(View target, float progress) {
        float opacity = (float) MathUtil.lerp(1.0, 0.0, progress);
        target.setAlpha(opacity);
    }

    /**
     * Fades from transparent to opaque: progress 0.25 gives alpha 0.25.
     */
    private void applyInsertAnimation(View target, float progress) {
        float opacity = (float) MathUtil.lerp(0.0, 1.0, progress);
        target.setAlpha(opacity);
    }

    /**
     * Iterates a copy because removeAndRecycle removes entries from mDeletedViews; the final clear
     * empties the map for the next transaction.
     */
    private void removeDeletedViews() {
        Map<ViewAttributes, ViewHolder> clone = Maps.newHashMap(mDeletedViews);

        for (Map.Entry<ViewAttributes, ViewHolder> entry : clone.entrySet()) {
            ViewAttributes attributes = entry.getKey();
            removeAndRecycle(mDeletedViews, attributes);
        }

        mDeletedViews.clear();
    }

    /**
     * Rebuilds the time grid from the provider's time behaviour, tells the provider the new start,
     * resizes the scroll content and restarts or stops the live-advance timer. With no provider it
     * only clears the reload state and lays out again. Sizing example: at 0.0005 px per ms a
     * one-day grid is 86,400,000 × 0.0005 = 43,200 px wide, and 50 channels of 100 px rows are
     * 5,000 px tall.
     */
    public void reloadData() {
        if (mContentProviderState == null) {
            saveAndTriggerReloadState(null);
            return;
        }

        TimeGrid timeGrid = TimeGrid.create(mContentProviderState.getTimeBehaviour());
        // Integer division: a skip shorter than one interval gives 0 blocks.
        mQuickSkipIntervalBlocks = (int) (mQuickSkipIntervalMillis / timeGrid.getIntervalMillis());
        mContentProviderState.getContentProvider().onReloadFromDate(timeGrid.getStart());
        mLayout.setTimeGrid(timeGrid);

        // Must run before the size computation below, which reads the grid back from mReloadState;
        // it also prepares the layout and requests a pass.
        saveAndTriggerReloadState(new ReloadState(timeGrid));

        int contentWidth =
                (int) Math.ceil(mConfiguration.getMillisecondWidthPixels() * mReloadState.getTimeGrid().getDurationMillis());
        int contentHeight =
                mContentProviderState.getContentProvider().getChannelCount() * mConfiguration.getRowHeightPixels();
        mScrollView.setContentSize(contentWidth, contentHeight);
        updateVisibleRegion();

        // Live and full-guide grids move forward with the clock, so a timer is armed for the next
        // block boundary; other grids stop any armed timer.
        boolean liveTVFeedType = mContentProviderState.getTimeBehaviour().isLive() || mContentProviderState.getTimeBehaviour().isFullGuide();
        if (liveTVFeedType) {
            Date nextBlockBoundary = timeGrid.getNextBlockBoundary();
            configureLiveTVAdvancing(nextBlockBoundary);
        }
        else {
            invalidateLiveTVAdvancing();
            // Clearing the flag keeps a later scroll end from being taken as the end of an
            // advance.
            mAdvanceLiveTVState.setAnimating(false);
        }
    }

    private void saveAndTriggerReloadState(ReloadState reloadState) {
        mReloadState = reloadState;

        triggerReload();
    }

    /**
     * The layout is prepared before the requested pass asks it for attributes.
     */
    private void triggerReload() {
        mLayout.prepareLayout();
        requestLayout();
    }

    /**
     * Also requests layout of the scroll view, whose children are positioned from this view's
     * onMeasure; the null check covers calls made before init has created it.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();

        if (mScrollView != null) {
            mScrollView.requestLayout();
        }
    }

    /**
     * Also redraws the scroll view; null-checked for calls made before init has created it.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        if (mScrollView != null) {
            mScrollView.invalidate();
        }
    }

    /**
     * Changes the source of the schedule cells, the main content in the grid.
     *
     * @param contentProvider The interface responsible for providing grid cells.
     */
    public void setContentProvider(ScheduleContentProvider contentProvider) {
        // A null provider is replaced by the empty provider, so later code can call provider
        // methods without null checks; the empty provider also resets display readiness, which
        // onMeasure never sets back to true for it.
        if (contentProvider == null) {
            contentProvider = new EmptyContentProvider();
        }

        if (contentProvider instanceof EmptyContentProvider) {
            mDisplayReady.onNext(false);
        }

        setContentProviderState(new ContentProviderState(contentProvider));
    }

    /**
     * The outgoing provider is unloaded before the new state takes over, and a full reload follows
     * at once.
     */
    private void setContentProviderState(ContentProviderState state) {
        if (mContentProviderState != null) {
            // Make sure the old state can release its resources.
            mContentProviderState.getContentProvider().unload();
        }

        mContentProviderState = state;

        reloadData();
    }

    /**
     * Returns the current content provider for cell data.
     *
     * @return The provider that returns data for schedule cells.
     */
    public ScheduleContentProvider getContentProvider() {
        return mContentProviderState != null ? mContentProviderState.getContentProvider() : null;
    }

    /**
     * The adapter can be set exactly once and never to null; the recyclers and the binding code
     * use it without checks.
     */
    public void setAdapter(ScheduleViewAdapter adapter) {
        if (adapter == null) {
            throw new IllegalArgumentException("ScheduleViewAdapter cannot be null");
        }
        else if (mAdapter != null) {
            throw new IllegalArgumentException("Cannot set adapter twice.");
        }

        mAdapter = adapter;
    }

    // Live TV Advancing //
    public void configureLiveTVAdvancing(Date nextBlockBoundary) {
        // Any earlier timer is dropped first, so only one advance is pending. When the boundary
        // passes, a grid still scrolled within its first block animates one block right and
        // reloads when that scroll ends; otherwise it reloads in place at once. Example with 300
        // px blocks: offset 120 scrolls to 420, offset 600 reloads directly.
        invalidateLiveTVAdvancing();
        mAdvanceLiveTVState.configureTimer(nextBlockBoundary, () -> {
            // Still within the first block? Animate the advance; otherwise reload in place.
            int nextBlockOffset = mConfiguration.getBlockWidthPixels();
            int currentScrollOffset = mScrollView.getPostAnimationScrollOffsetX();
            boolean beforeNextBlock = currentScrollOffset < nextBlockOffset;

            if (beforeNextBlock) {
                beginAdvancingLiveTVAnimation();
            }
            else {
                performReloadForAdvancingLiveTV();
            }
        });
    }

    private void invalidateLiveTVAdvancing() {
        mAdvanceLiveTVState.stopTimer();
    }

    /**
     * Only a scroll started by beginAdvancingLiveTVAnimation, flagged through mAdvanceLiveTVState,
     * leads to a reload; ordinary scrolls end here.
     */
    private void didMaybeFinishAdvancingLiveTVAnimation() {
        if (mAdvanceLiveTVState.isAnimating() == false) {
            return;
        }

        mAdvanceLiveTVState.setAnimating(false);
        performReloadForAdvancingLiveTV();
    }

    /**
     * Reloads the grid and moves the x offset back one block width, e.g. 900 to 600 with 300 px
     * blocks, then restores focus and the details panel. The focused cell is found again by airing
     * path because the reloaded layout holds new attribute objects.
     */
    private void performReloadForAdvancingLiveTV() {
        reloadData();

        int scrollBackAmount = mConfiguration.getBlockWidthPixels();
        int currentOffsetX = mScrollView.getPostAnimationScrollOffsetX();

        mScrollView.setScrollX(currentOffsetX - scrollBackAmount);

        if (mFocusedCell != null) {
            if (mFocusedCell.getType() == ViewAttributes.Type.CONTENT) {
                // Guava Optionals compare by value and two absent values are equal, so a focused
                // span without airing data matches the first span in its row that also lacks it.
                Optional<ObjectPath> path = ((TimeSpan) mFocusedCell.getViewData()).getAiringData().transform(new Function<AiringData, ObjectPath>() {
                    @Override
                    public ObjectPath apply(AiringData records) {
                        return records.getAiringPath();
                    }
                });

                for (ViewAttributes attributes : mLayout.contentAttributesForSection(mFocusedCell.getIndexPath().getSection())) {
                    Optional<ObjectPath> otherPath = ((TimeSpan) attributes.getViewData()).getAiringData().transform(new Function<AiringData, ObjectPath>() {
                        @Override
                        public ObjectPath apply(AiringData records) {
                            return records.getAiringPath();
                        }
                    });

                    if (otherPath.equals(path)) {
                        setFocusedCell(attributes, true);
                        break;
                    }
                }
            }
        }
        else {
            // With no focused cell, focus is rebuilt from the cursor after the reload's layout
            // pass has created views.
            postOnlyRunIfAttached(new Runnable() {
                @Override
                public void run() {
                    refocusCursor();
                    post(mPostRequestFocus);
                }
            });
        }

        // The details panel is refreshed after the next pass, when the new attributes have views.
        postOnlyRunIfAttached(new Runnable() {
            @Override
            public void run() {
                updateDetailsViewState();

                requestLayout();
                invalidate();
            }
        });
    }

    /**
     * Scrolls one block right of the scroll target, keeping the vertical target, and flags the
     * scroll so that its end triggers the reload.
     */
    private void beginAdvancingLiveTVAnimation() {
        int nextBlockOffset = mConfiguration.getBlockWidthPixels();
        int currentScrollOffsetX = mScrollView.getPostAnimationScrollOffsetX();
        int newScrollOffsetX = currentScrollOffsetX + nextBlockOffset;
        int currentScrollOffsetY = mScrollView.getPostAnimationScrollOffsetY();

        mScrollView.scrollToPosition(newScrollOffsetX, currentScrollOffsetY);
        mAdvanceLiveTVState.setAnimating(true);
    }

    /**
     * Item 0 of a row's content cells; gutter focus is mapped to it when details panels are placed
     * and compared.
     */
    private ViewAttributes getAttributesForFirstSpanInSection(int section) {
        IndexPath indexPath = new IndexPath(section, 0);
        return mLayout.contentAttributesForIndexPath(indexPath);
    }

    // TimeSpan Details View State //

    private void updateDetailsViewState() {
        // Decides which details panel, if any, belongs to the focused cell, emits its span, closes
        // the old panel and opens or refreshes the new one, and starts the open/close animator
        // when rows must move. A gutter cell shows details for the span airing now on its channel,
        // placed under the row's first span.
        if (mFocusedCell == null) {
            return;
        }

        // Identity comparison: nothing changes when the panel already belongs to the same
        // attributes object, with gutter focus mapped to the row's first span.
        if (mDetailsState != null) {
            ViewAttributes detailsAttributes = mDetailsState.getAttributes();
            ViewAttributes attributesForFocusedCell = mFocusedCell;
            if (mFocusedCell.getType() == ViewAttributes.Type.GUTTER) {
                attributesForFocusedCell = getAttributesForFirstSpanInSection(attributesForFocusedCell.getIndexPath().getSection());
            }

            boolean attributesEqual = (attributesForFocusedCell == detailsAttributes);

            if (attributesEqual) {
                Timber.w("updateDetailsViewState: already showing details for: " + mFocusedCell);
                return;
            }
        }

        // Content cells use their own span, gutter cells the span airing now on their channel; any
        // other type yields absent.
        Optional<TimeSpan> timeSpan = Optional.absent();
        if (mFocusedCell.getType() == ViewAttributes.Type.CONTENT) {
            timeSpan = Optional.fromNullable((TimeSpan) mFocusedCell.getViewData());
        }
        else if (mFocusedCell.getType() == ViewAttributes.Type.GUTTER) {
            timeSpan = getCurrentAiringSpanOnChannel(mFocusedCell.getIndexPath().getSection());
        }

        mAiringDetailsTimeSpan.onNext(timeSpan);
        ViewAttributes attributesForFocusedCell = mFocusedCell;
        if (mFocusedCell != null) {
            try {
                // For a gutter cell the panel is anchored to the row's first span; if that lookup
                // throws IndexOutOfBoundsException the gutter attributes are kept.
                if (mFocusedCell.getType() == ViewAttributes.Type.GUTTER) {
                    attributesForFocusedCell = getAttributesForFirstSpanInSection(mFocusedCell.getIndexPath().getSection());
                }
            }
            catch (IndexOutOfBoundsException e) {
            }
        }

        // there may be a pending open/close annim, this will override that
        boolean animate = false;

        // The current panel becomes the previous one. It closes with the open/close animation when
        // focus moved to another row or to a span of a different kind; in the same row with the
        // same kind it is left for refreshDetails to fade out.
        if (mDetailsState != null) {
            mPrevDetailsState = mDetailsState;
            mDetailsState = null;

            boolean sectionChanged = mPrevDetailsState.getAttributes().getIndexPath().getSection()
                                            != attributesForFocusedCell.getIndexPath().getSection();
            boolean kindChanged = false;
            boolean prevIsTimeSpan = mPrevDetailsState.getAttributes().getViewData() instanceof TimeSpan;
            boolean focsedIsTimeSpan = attributesForFocusedCell.getViewData() instanceof TimeSpan;
            if (prevIsTimeSpan && focsedIsTimeSpan) {
                TimeSpan prevSpan = (TimeSpan) mPrevDetailsState.getAttributes().getViewData();
                TimeSpan currSpan = (TimeSpan) attributesForFocusedCell.getViewData();
                kindChanged = !prevSpan.getKind().equals(currSpan.getKind());
            }

            boolean clearPrevOverlay = sectionChanged || kindChanged;

            if (clearPrevOverlay) {
                closeDetails(mPrevDetailsState);
                animate = true;
            }
        }

        // Show details only for a currently airing span, and only when the preference allows it.
        if (GlobalPreferences.get().readBoolean("com.raltania.tablo.model.preferences.GlobalPreferences.LIVE_TV_DETAILS_ENABLED", true) == true && timeSpan.isPresent()) {
            // A panel is added only for a span airing now; it spans the grid width, ignores
            // horizontal scrolling and is tagged with the focused attributes so layoutDetails can
            // place it below that row.
            if (attributesForFocusedCell.getType() == ViewAttributes.Type.CONTENT || attributesForFocusedCell.getType() == ViewAttributes.Type.GUTTER) {
                TimeSpan focusedTimeSpan = (TimeSpan) timeSpan.get();
                if (focusedTimeSpan.isAiring()) {
                    ViewHolder detailsView = mDetailsRecycler.request();
                    ScrollView2D.LayoutParams params =
                            new ScrollView2D.LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    mConfiguration.getDetailsHeightPixels());

                    params.ignoreScrollingX = true;
                    params.tag = attributesForFocusedCell;
                    detailsView.getView().setLayoutParams(params);
                    mScrollView.addView(detailsView.getView());
                    mAdapter.bindDetailsView(detailsView, attributesForFocusedCell, focusedTimeSpan);

                    mDetailsState = new DetailsViewState(detailsView, attributesForFocusedCell);

                    // slide open and push list down
                    if (mPrevDetailsState == null ||
                        mDetailsState.getAttributes().getIndexPath().getSection() != mPrevDetailsState.getAttributes().getIndexPath().getSection()) {

                        // A new row, or no earlier panel, needs the animator so the rows below
                        // slide to make room.
                        animate = true;
                        openDetails(mDetailsState);
                    }
                    else {
                        // same row, only the contents change
                        refreshDetails(mDetailsState);
                    }
                }
            }
        }

        // Any running animator is ended first, which jumps it to its final state, and a fresh one
        // runs from 0 to 1. Each frame requests layout so panel heights and row offsets follow the
        // fraction; at the end the field is cleared and layout treats panels as fully open or
        // closed.
        if (animate) {
            if (mDetailsOpenCloseAnimator != null) {
                mDetailsOpenCloseAnimator.end();
                mDetailsOpenCloseAnimator = null;
            }

            mDetailsOpenCloseAnimator = ValueAnimator.ofFloat(0, 1);
            mDetailsOpenCloseAnimator.setDuration(scaledAnimationDuration(DEFAULT_DETAILS_ANIMATION_DURATION));
            mDetailsOpenCloseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (animation.getAnimatedFraction() >= 1.0f) {
                        mDetailsOpenCloseAnimator = null;
                    }

                    requestLayout();
                }
            });
            mDetailsOpenCloseAnimator.start();
        }
    }

    /**
     * Scales by the system animation setting and rounds: 325 ms at scale 0.5 gives 163 ms, and
     * scale 0 gives 0.
     */
    private long scaledAnimationDuration(long duration) {
        return Math.round(duration * mAnimationScale);
    }

    /**
     * Fades the panel in, then on a later pass, once layoutDetails has given it a y position,
     * checks whether its whole details height would be visible at the scroll target and scrolls
     * down one row if not.
     */
    private void openDetails(DetailsViewState state) {
        View detailsView = state.getViewHolder().getView();

        detailsView.setAlpha(0f);
        detailsView.animate()
            .setDuration(scaledAnimationDuration(DEFAULT_DETAILS_ANIMATION_DURATION))
            .alpha(1f)
            .start();

        // Scroll down a row if the opened details are not fully visible.
        postOnlyRunIfAttached(new Runnable() {
            @Override
            public void run() {
                ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) state.getViewHolder().getView().getLayoutParams();

                boolean isVisible = hasMinVisibilityY(params.y, mConfiguration.getDetailsHeightPixels(),
                        mConfiguration.getDetailsHeightPixels(), true);

                if (!isVisible) {
                    scrollDown(1, false);
                }
            }
        });
    }

    /**
     * Same-row switch: the new panel fades in when the preference allows it, and the previous
     * panel fades out and is recycled, with no change to row offsets.
     */
    private void refreshDetails(DetailsViewState state) {
        if (GlobalPreferences.get().readBoolean("com.raltania.tablo.model.preferences.GlobalPreferences.LIVE_TV_DETAILS_ENABLED", true) == true) {
            openDetails(state);
        }

        closeDetails(mPrevDetailsState);
    }

    /**
     * Fades the panel out; the end action recycles whatever mPrevDetailsState holds at that moment
     * and clears it.
     */
    private void closeDetails(DetailsViewState state) {
        View detailsView = state.getViewHolder().getView();
        detailsView.animate()
            .setDuration(scaledAnimationDuration(DEFAULT_DETAILS_ANIMATION_DURATION))
            .alpha(0f)
            .withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (mPrevDetailsState != null) {
                        removeAndRecycleDetails(mPrevDetailsState);
                        mPrevDetailsState = null;
                    }
                }
            })
            .start();
    }

    /**
     * Unbinds, hides, detaches and returns the panel view to the details pool.
     */
    private void removeAndRecycleDetails(DetailsViewState state) {
        ViewHolder viewHolder = state.getViewHolder();
        ViewAttributes attributes = state.getAttributes();

        if (viewHolder != null) {
            mAdapter.unbind(attributes, viewHolder);

            state.getViewHolder().getView().setAlpha(0f);
            mScrollView.removeView(viewHolder.getView());
            mDetailsRecycler.recycle(viewHolder);
        }
    }


    /**
     * Snaps the target down to a block boundary in x and a row boundary in y before scrolling, so
     * the grid settles aligned to the grid. Example with 300 px blocks and 100 px rows: (1050,
     * 250) becomes (900, 200).
     */
    private void scrollToPosition(int absoluteX, int absoluteY) {
        int blockSnappedX = (int) Math.floor(absoluteX / mConfiguration.getBlockWidthPixels()) * mConfiguration.getBlockWidthPixels();
        int rowSnappedY = absoluteY;

        if (rowSnappedY % mConfiguration.getRowHeightPixels() != 0) {
            int section = (int) Math.floor(rowSnappedY / mConfiguration.getRowHeightPixels());
            rowSnappedY = section * mConfiguration.getRowHeightPixels();
        }

        mScrollView.scrollToPosition(blockSnappedX, rowSnappedY, DEFAULT_SCROLL_ANIMATION_DURATION);
    }

    /**
     * Same snapping, with a caller-chosen duration and interpolation; used for long-press
     * scrolling.
     */
    private void scrollToPosition(int absoluteX, int absoluteY, long duration, ScrollView2D.InterpolationStyle style) {
        int blockSnappedX = (int) Math.floor(absoluteX / mConfiguration.getBlockWidthPixels()) * mConfiguration.getBlockWidthPixels();
        int rowSnappedY = absoluteY;

        if (rowSnappedY % mConfiguration.getRowHeightPixels() != 0) {
            int section = (int) Math.floor(rowSnappedY / mConfiguration.getRowHeightPixels());
            rowSnappedY = section * mConfiguration.getRowHeightPixels();
        }

        mScrollView.scrollToPosition(blockSnappedX, rowSnappedY, duration, style);
    }


    /**
     * Returns the number of blocks the content needs to shift horizontally in order to position
     * the specified cell in the visible area.
     *
     * @param attributes The position of the cell to be revealed.
     * @return The positive or negative number of blocks to pass to {@link #scrollRight(int, boolean)}.
     * Returns zero if no scrolling is required.
     */
    private int requiredHorizontalScrollDeltaFor(ViewAttributes attributes) {
        if (mContentProviderState == null) {
            Timber.w("requiredHorizontalScrollDeltaFor(): Content Provider is null.");
            return 0;
        }

        ScheduleContentProvider contentProvider = mContentProviderState.getContentProvider();

        IndexPath indexPath = attributes.getIndexPath();
        if (indexPath.getSection() < 0 || indexPath.getSection() >= contentProvider.getChannelCount()) {
            return 0;
        }

        int blockWidth = mConfiguration.getBlockWidthPixels();
        int rowHeight = mConfiguration.getRowHeightPixels();
        // A cell counts as visible when at least one block of it, or all of it if narrower, is on
        // screen.
        int minVisibleWidth = Math.min(blockWidth, attributes.getWidth());
        int minVisibleHeight = Math.min(rowHeight, attributes.getHeight());

        int minVisibleX = getMinVisibleX();
        int maxVisibleX = getMaxVisibleX();
        int minVisibleY = getMinVisibleY();
        int maxVisibleY = getMaxVisibleY();

        // Visible part of the cell, clipped to the post-animation visible range; negative when the
        // cell lies wholly outside.
        int clippedX = Math.max(minVisibleX, attributes.getX());
        int clippedX2 = Math.min(maxVisibleX, attributes.getX() + attributes.getWidth());
        int adjustedWidth = clippedX2 - clippedX;

        int clippedY = Math.max(minVisibleY, attributes.getY());
        int clippedY2 = Math.min(maxVisibleY, attributes.getY() + attributes.getHeight());
        int adjustedHeight = clippedY2 - clippedY;

        boolean fullyVisible = attributes.getWidth() <= adjustedWidth && attributes.getHeight() <= adjustedHeight;
        if (fullyVisible) {
            return 0;
        }

        boolean isVisible = adjustedHeight >= minVisibleHeight && adjustedWidth >= minVisibleWidth;

        int delta = 0;

        if (!isVisible) {
            // Only a horizontal shortfall moves the grid; the sign follows which edge is clipped
            // and the count rounds up in blocks. Example with 300 px blocks and visible x 500 to
            // 1800: a cell at 100 of width 600 shows 200 px, needs 100 more, so -1; a cell at 2000
            // of width 300 has -200 visible, needs 500, so +2.
            if (adjustedWidth < minVisibleWidth) {
                boolean scrollLeft = clippedX <= minVisibleX;
                int requiredDelta = Math.max(1, (int) Math.ceil(((float) (minVisibleWidth - adjustedWidth) / blockWidth)));

                delta = scrollLeft ? -requiredDelta : requiredDelta;
            }
        }

        return delta;
    }


    /**
     * Returns the number of rows the content needs to shift vertically in order to position
     * the specified cell in the visible area, using the row height as minimum visible height.
     *
     * @param attributes The position of the cell to be revealed.
     * @return The positive or negative number of rows to pass to {@link #scrollDown(int, boolean)}.
     * Returns zero if no scrolling is required.
     */
    private int requiredVerticalScrollDeltaFor(ViewAttributes attributes) {
        // Uses one row height as the visible height required.
        return requiredVerticalScrollDeltaFor(attributes, mConfiguration.getRowHeightPixels());
    }


    /**
     * Returns the number of rows the content needs to shift vertically in order to position
     * the specified cell in the visible area.
     *
     * @param attributes The position of the cell to be revealed.
     * @param minVisibleHeight The height that must be visible for the cell to count as visible.
     * @return The positive or negative number of rows to pass to {@link #scrollDown(int, boolean)}.
     * Returns zero if no scrolling is required.
     */
    private int requiredVerticalScrollDeltaFor(ViewAttributes attributes, int minVisibleHeight) {
        // Same clipping as the horizontal version, but only a vertical shortfall counts, rounded
        // up in units of minVisibleHeight. Example with 100 px rows and visible y 200 to 900: a
        // cell at y 1000, 100 tall, has -100 visible, needs 200, so +2 rows; a cell at 150 shows
        // 50, needs 50, so -1.
        if (mContentProviderState == null) {
            Timber.w("requiredVerticalScrollDeltaFor(): Content Provider is null.");
            return 0;
        }

        ScheduleContentProvider contentProvider = mContentProviderState.getContentProvider();

        IndexPath indexPath = attributes.getIndexPath();
        if (indexPath.getSection() < 0 || indexPath.getSection() >= contentProvider.getChannelCount()) {
            return 0;
        }

        int blockWidth = mConfiguration.getBlockWidthPixels();

        int minVisibleWidth = Math.min(blockWidth, attributes.getWidth());
        int clampedMinVisibleHeight = Math.min(minVisibleHeight, attributes.getHeight());

        int minVisibleX = getMinVisibleX();
        int maxVisibleX = getMaxVisibleX();
        int minVisibleY = getMinVisibleY();
        int maxVisibleY = getMaxVisibleY();

        int clippedX = Math.max(minVisibleX, attributes.getX());
        int clippedX2 = Math.min(maxVisibleX, attributes.getX() + attributes.getWidth());
        int adjustedWidth = clippedX2 - clippedX;

        int clippedY = Math.max(minVisibleY, attributes.getY());
        int clippedY2 = Math.min(maxVisibleY, attributes.getY() + attributes.getHeight());
        int adjustedHeight = clippedY2 - clippedY;

        boolean fullyVisible = attributes.getWidth() <= adjustedWidth && attributes.getHeight() <= adjustedHeight;
        if (fullyVisible) {
            return 0;
        }

        boolean isVisible = adjustedHeight >= clampedMinVisibleHeight && adjustedWidth >= minVisibleWidth;

        int delta = 0;

        if (!isVisible) {
            if (adjustedHeight < clampedMinVisibleHeight) {
                boolean scrollUp = clippedY <= minVisibleY;
                int requiredDelta = Math.max(1, (int) Math.ceil(((float) (clampedMinVisibleHeight - adjustedHeight) / minVisibleHeight)));

                delta = scrollUp ? -requiredDelta : requiredDelta;
            }
        }

        return delta;
    }


    /**
     * Scrolls vertically first, then horizontally, by the row and block counts the two delta
     * helpers compute; a cell outside the channel range is ignored with a warning.
     */
    private void scrollToCell(ViewAttributes attributes, boolean animate) {
        if (mContentProviderState == null) {
            Timber.w("scrollToCell(): Content Provider is null.");
            return;
        }

        ScheduleContentProvider contentProvider = mContentProviderState.getContentProvider();

        IndexPath indexPath = attributes.getIndexPath();
        if (indexPath.getSection() < 0 || indexPath.getSection() >= contentProvider.getChannelCount()) {
            Timber.w("scrollToCell(): Attempt to scroll to out-of-bounds section: " + indexPath);
            return;
        }

        int scrollDeltaRows = requiredVerticalScrollDeltaFor(attributes);
        int scrollDeltaBlocks = requiredHorizontalScrollDeltaFor(attributes);

        scrollDown(scrollDeltaRows, animate);
        scrollRight(scrollDeltaBlocks, animate);
    }


    /**
     * Adds whole rows to the target y, caps it at the content height and rounds to a row boundary.
     * Example with 100 px rows: target 200 moved by -1 becomes 100.
     */
    private void scrollDown(int sectionDelta, boolean animate) {
        if (sectionDelta == 0) {
            return;
        }

        int currentXOffset = mScrollView.getPostAnimationScrollOffsetX();
        int newYOffset = mScrollView.getPostAnimationScrollOffsetY();

        newYOffset = Math.min(newYOffset + (mConfiguration.getRowHeightPixels() * sectionDelta), mScrollView.getContentHeight());
        newYOffset = Math.round((float) newYOffset / mConfiguration.getRowHeightPixels()) * mConfiguration.getRowHeightPixels();

        scrollToPosition(currentXOffset, newYOffset);
    }

    /**
     * Adds whole blocks to the target x, stops at 0 and floors to a block boundary. Example with
     * 300 px blocks: 450 moved by +2 gives 1050, floored to 900; 200 moved by -2 gives 0.
     */
    private void scrollRight(int blockCount, boolean animate) {
        if (blockCount == 0) {
            return;
        }

        int currentXOffset = mScrollView.getPostAnimationScrollOffsetX();
        int currentYOffset = mScrollView.getPostAnimationScrollOffsetY();

        int newXOffset = Math.max(currentXOffset + (mConfiguration.getBlockWidthPixels() * blockCount), 0);
        newXOffset = (int) Math.floor((float) newXOffset / mConfiguration.getBlockWidthPixels()) * mConfiguration.getBlockWidthPixels();

        scrollToPosition(newXOffset, currentYOffset);
    }

    /**
     * Repositions focus as close to the focus cursor as possible in the vertical axis.
     */
    private void refocusCursor() {
        if (mFocusCursor == null) {
            Timber.w("refocus: Can't refocus, cursor is null");
            return;
        }

        if (mFocusedCell == null) {
            Timber.w("refocus: Can't refocus, focused cell is null");
            return;
        }

        // In the cursor's row, picks the cell with a view that is minimally visible at the current
        // offsets and whose left edge is nearest the cursor x; e.g. a cursor at 900 with cells
        // starting at 600 and 1000 picks 1000. The cursor itself is not moved.
        if (mFocusedCell.getType() == ViewAttributes.Type.CONTENT) {
            ViewAttributes focusedRowAttributes = null;
            View focusedRowChild = null;
            int minimumDistance = Integer.MAX_VALUE;
            int cursorPosition = mFocusCursor.getCursorPosition();

            int viewportOffsetX = mScrollView.getScrollOffsetX();
            int viewportOffsetY = mScrollView.getScrollOffsetY();
            int viewportWidth = getMeasuredWidth();
            int viewportHeight = getMeasuredHeight();

            for (ViewAttributes attributes : mLayout.contentAttributesForSection(mFocusCursor.getSectionIndex())) {
                // Skips entries that belong to another row.
                if (attributes.getIndexPath().getSection() != mFocusCursor.getSectionIndex()) {
                    continue;
                }

                int leftDistance = Math.abs((attributes.getX() - cursorPosition));

                if (leftDistance < minimumDistance && mNormalViews.containsKey(attributes)) {
                    View attributesView = mNormalViews.get(attributes).getView();
                    if (hasMinVisibility(attributesView) == false) {
                        continue;
                    }

                    focusedRowChild = attributesView;
                    focusedRowAttributes = attributes;
                    minimumDistance = leftDistance;
                }
            }

            if (focusedRowChild != null) {
                setFocusedCell(focusedRowAttributes, false);
                if (hasFocus() && focusedRowChild.hasFocus() == false) {
                    focusedRowChild.requestFocus();
                }
            }
        }
        else {
            // For gutter focus the attributes are looked up again by index path, so focus follows
            // the object a reload put in its place.
            if (mFocusedCell.getType() == ViewAttributes.Type.GUTTER) {
                IndexPath indexPath = mFocusedCell.getIndexPath();
                ViewAttributes attributes = mLayout.gutterAttributesForIndexPath(indexPath);

                if (attributes != null && attributes.shouldLoadView()) {
                    setFocusedCell(attributes, false);

                    ViewHolder viewHolder = mNormalViews.get(attributes);
                    View view = viewHolder.getView();

                    if (hasFocus() && !view.hasFocus()) {
                        view.requestFocus();
                    }
                }
            }

            // The details update runs at once here, besides the delayed one that setFocusedCell
            // schedules.
            updateDetailsViewState();
        }
    }

    /**
     * Records the new focus, emits its data and moves the cursor to its row, then schedules a
     * details update and a layout pass. With updateCursor and no key held, the cursor x becomes
     * the cell's left edge, clamped to the visible start; while a key is held onMeasure moves the
     * cursor instead. Example with visible start 500: a cell at 300 gives cursor 500 and offset 0;
     * a cell at 800 gives 800 and offset 300.
     */
    private void setFocusedCell(ViewAttributes attributes, boolean updateCursor) {
        final ViewAttributes previouslyFocusedCell = mFocusedCell;
        mCellFocusTime = SystemClock.uptimeMillis();

        mPreviouslyFocusedCell = previouslyFocusedCell;
        mFocusedCell = attributes;
        mFocusedItem.onNext(Optional.of(attributes.getViewData()));

        mFocusCursor.setSectionIndex(attributes.getIndexPath().getSection());
        if (updateCursor && !mKeyManager.isContinuouslyDown()) {
            int minXPosition = getMinVisibleX();
            int cursorPosition = attributes.getX();

            if (cursorPosition < minXPosition) {
                cursorPosition = minXPosition;
            }

            mFocusCursor.setCursorPosition(cursorPosition);

            int fixedOffset = cursorPosition - getMinVisibleX();
            mFocusCursor.setFixedOffsetFromStart(fixedOffset);
        }

        if (ENABLE_NAVIGATION_GUIDES) {
            layoutNavigationGuides();
        }

        // While a key is held, focus moves from layout passes rather than from key presses, so the
        // navigation sound is played here for each new cell.
        if (mKeyManager.isContinuouslyDown() && mPreviouslyFocusedCell != mFocusedCell) {
            playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
        }

        // The final locals are compared with the fields when the runnable runs: any later focus
        // change, even back to the same cell, resets mCellFocusTime or changes the fields, and
        // this update is dropped.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                long sinceFocus = now - mCellFocusTime;

                if (sinceFocus < DEFAULT_DETAILS_UPDATE_DELAY) {
                    return;
                }
                else if (previouslyFocusedCell != mPreviouslyFocusedCell) {
                    // Focus changed since posting this delayed runnable. Drop request.
                    return;
                }
                else if (attributes != mFocusedCell) {
                    // Focus changed since posting this delayed runnable. Drop request.
                    return;
                }

                updateDetailsViewState();
            }
        }, DEFAULT_DETAILS_UPDATE_DELAY);

        // Layout runs again on the next pass so the new focus can be raised and given Android
        // focus.
        post(mPostLayoutAndInvalidate);
    }

    /**
     * Walks the row's spans in order and returns the first whose start-to-end range contains the
     * current time; absent when none does or when the focused cell is not a gutter cell.
     */
    private Optional<TimeSpan> getCurrentAiringSpanOnChannel(int channelIndex) {
        Optional<TimeSpan> timeSpan = Optional.absent();

        if (mFocusedCell.getType() == ViewAttributes.Type.GUTTER) {
            List<ViewAttributes> attributesList = mLayout.contentAttributesForSection(channelIndex);
            for (ViewAttributes attributes : attributesList) {
                TimeSpan item = (TimeSpan) attributes.getViewData();
                DateRange itemRange = new DateRange(item.getStart(), item.getEnd());
                if (itemRange.contains(new Date())) {
                    timeSpan = Optional.of(item);
                    break;
                }
            }
        }

        return timeSpan;
    }

    /**
     * Turns one navigation key into a new focused cell, scrolling by one block or row when the
     * move finds nothing or the cell beyond would be too hidden. Returns true only when focus
     * moved to a different cell. BACK jumps to the row's gutter and L1/R1 jump by time; only
     * horizontal moves and jumps update the cursor x, so vertical moves keep the remembered
     * column.
     */
    private boolean handleFocusNavigationKey(View focused, int keyCode) {
        boolean updateCursor = false;

        final ViewAttributes newCell;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (mFocusedCell == null) {
                    return false;
                }

                newCell = mLayout.gutterAttributesForIndexPath(new IndexPath(mFocusedCell.getIndexPath().getSection(), 0));
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                updateCursor = true;

                newCell = findNextHorizontalItem(focused, -1);
                if (newCell == null || newCell == mFocusedCell) {
                    // No cell to move to: the grid scrolls one block left instead, bringing new
                    // cells into view.
                    scrollRight(-1, false);
                }

                // Looks two cells ahead: when that cell has no laid-out view, or less than three
                // quarters of a block of it would be visible at the scroll target, the grid
                // scrolls one block so the cell after the new focus also shows.
                ViewAttributes peekCell = findNextHorizontalItem(focused, -2);
                if (peekCell != null && peekCell.shouldLoadView() == true) {
                    ViewHolder viewHolder = mNormalViews.get(peekCell);
                    View view = viewHolder.getView();

                    if (!hasMinVisibilityX(view, true)) {
                        scrollRight(-1, false);
                    }
                }
                else {
                    scrollRight(-1, false);
                }

                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                updateCursor = true;

                newCell = findNextHorizontalItem(focused, 1);
                if (newCell == null || newCell == mFocusedCell) {
                    scrollRight(1, false);
                }

                ViewAttributes peekCell = findNextHorizontalItem(focused, 2);
                if (peekCell != null && peekCell.shouldLoadView() == true) {
                    ViewHolder viewHolder = mNormalViews.get(peekCell);
                    View view = viewHolder.getView();

                    if (!hasMinVisibilityX(view, true)) {
                        scrollRight(1, false);
                    }
                }
                else {
                    scrollRight(1, false);
                }

                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP: {
                // Vertical moves follow the same pattern, scrolling by one row.
                newCell = findNextVerticalItem(focused, -1);
                if (newCell == null || newCell == mFocusedCell) {
                    scrollDown(-1, false);
                }

                ViewAttributes peekCell = findNextVerticalItem(focused, -2);
                if (peekCell != null && peekCell.shouldLoadView() == true) {
                    ViewHolder viewHolder = mNormalViews.get(peekCell);
                    View view = viewHolder.getView();

                    if (!hasMinVisibilityY(view, true)) {
                        scrollDown(-1, false);
                    }
                }
                else {
                    scrollDown(-1, false);
                }

                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                newCell = findNextVerticalItem(focused, 1);
                if (newCell == null || newCell == mFocusedCell) {
                    scrollDown(1, false);
                }

                ViewAttributes peekCell = findNextVerticalItem(focused, 2);
                if (peekCell != null && peekCell.shouldLoadView() == true) {
                    ViewHolder viewHolder = mNormalViews.get(peekCell);
                    View view = viewHolder.getView();

                    if (!hasMinVisibilityY(view, true)) {
                        scrollDown(1, false);
                    }
                }
                else {
                    scrollDown(1, false);
                }

                break;
            }
            case KeyEvent.KEYCODE_BUTTON_L1: {
                updateCursor = true;

                // A long argument selects the time-based overload, jumping by
                // mQuickSkipIntervalMillis from the cursor's time; the int arguments of the other
                // cases select the cell-index overload.
                newCell = findNextHorizontalItem(focused, -mQuickSkipIntervalMillis);
                if (newCell == null || newCell == mFocusedCell) {
                    scrollRight(-mQuickSkipIntervalBlocks, false);
                }

                break;
            }
            case KeyEvent.KEYCODE_BUTTON_R1: {
                updateCursor = true;

                newCell = findNextHorizontalItem(focused, mQuickSkipIntervalMillis);
                if (newCell == null || newCell == mFocusedCell) {
                    scrollRight(mQuickSkipIntervalBlocks, false);
                }

                break;
            }
            default: {
                newCell = null;
            }
        }

        // BACK with no focus, other keys, and moves that find no new cell report false, so the
        // remaining key handling can act.
        if (newCell == null || newCell == mFocusedCell) {
            return false;
        }

        // Android focus moves to the new view when one is laid out; otherwise the layout pass
        // posted by setFocusedCell hands focus over later.
        ViewHolder newFocusViewHolder = mNormalViews.get(newCell);
        if (newFocusViewHolder != null) {
            newFocusViewHolder.getView().requestFocus();
        }

        setFocusedCell(newCell, updateCursor);
        scrollToCell(newCell, false);

        return true;
    }

    /**
     * Starts a linear scroll to the grid end's x, or to the content width before any reload, at
     * DEFAULT_QUICK_SCROLL_SPEED. Example: from 3000 to 12,000 is 9000 px, taking 3000 ms; the
     * target is snapped to a block boundary.
     */
    private void startLongScrollForward() {
        int currentOffsetX = mScrollView.getScrollOffsetX();
        int currentOffsetY = mScrollView.getScrollOffsetY();

        int endOffsetX = mScrollView.getContentWidth();

        if (mReloadState != null) {
            TimeGrid timeGrid = mReloadState.getTimeGrid();
            Date endDate = timeGrid.getEnd();

            endOffsetX = mLayout.xForDate(endDate);
        }

        int distance = Math.abs(endOffsetX - currentOffsetX);
        long requestedTimeMillis = Math.round(distance / DEFAULT_QUICK_SCROLL_SPEED);

        scrollToPosition(endOffsetX, currentOffsetY, requestedTimeMillis, ScrollView2D.InterpolationStyle.LINEAR);
    }

    /**
     * Linear scroll back to x 0 at the same speed, e.g. 1500 px in 500 ms.
     */
    private void startLongScrollBackward() {
        int currentOffsetX = mScrollView.getScrollOffsetX();
        int currentOffsetY = mScrollView.getScrollOffsetY();

        int endOffsetX = 0;

        int distance = Math.abs(endOffsetX - currentOffsetX);
        long requestedTimeMillis = Math.round(distance / DEFAULT_QUICK_SCROLL_SPEED);

        scrollToPosition(endOffsetX, currentOffsetY, requestedTimeMillis, ScrollView2D.InterpolationStyle.LINEAR);
    }

    /**
     * While a horizontal navigation key is held, the first repeat starts a long scroll toward the
     * grid end or start and later repeats are swallowed; focus then follows the cursor from
     * onMeasure. Otherwise a press is tried as grid navigation, then as a play key, and a LEFT or
     * BACK press from a gutter cell passes focus to the view the parent finds to the left.
     */
    private boolean handleKeyDown(KeyEvent event) {
        boolean navigationKeyPressed = KeyEventUtil.isHorizontalNavPress(mKeyManager.getKeyEvent().getKeyCode());
        boolean isContinuouslyDown = mKeyManager.isContinuouslyDown() && navigationKeyPressed;

        if (isContinuouslyDown) {
            if (mKeyManager.wasContinuouslyDown()) {
                return true;
            }

            switch (mKeyManager.getKeyEvent().getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    startLongScrollForward();
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    startLongScrollBackward();
                    break;
                }
                case KeyEvent.KEYCODE_BUTTON_L1: {
                    startLongScrollBackward();
                    break;
                }
                case KeyEvent.KEYCODE_BUTTON_R1: {
                    startLongScrollForward();
                    break;
                }
            }

            ViewUtil.playOptionalSound(this, KeyEventUtil.soundEffectConstantForKey(event));
            return true;
        }

        // Navigation starts from the scroll view's focused child; onKeyDown only feeds the key
        // manager when one exists.
        boolean handledByParentFrame = handleFocusNavigationKey(mScrollView.getFocusedChild(), event.getKeyCode());
        if (handledByParentFrame) {
            ViewUtil.playOptionalSound(this, KeyEventUtil.soundEffectConstantForKey(event));
            return true;
        }

        // See if the user hit a playback key.
        if (KeyEventUtil.isPlayableKey(event.getKeyCode()) && mOnPlayPressListener != null) {
            ViewUtil.playOptionalSound(this, KeyEventUtil.soundEffectConstantForKey(event));
            mOnPlayPressListener.onPlayPressed();
            return true;
        }

        boolean forwardToParent = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
                                  event.getKeyCode() == KeyEvent.KEYCODE_BACK;

        if (forwardToParent) {
            ViewAttributes focusedAttributes = mFocusedCell;

            // Only leave the grid from the gutter.
            if (focusedAttributes == null ||
                focusedAttributes.getType() != ViewAttributes.Type.GUTTER) {
                return false;
            }

            // Asks the parent for the next focus target to the left of this whole view.
            View parentFrame = getParent().focusSearch(this, View.FOCUS_LEFT);
            if (parentFrame != null) {
                parentFrame.requestFocus();
                ViewUtil.playOptionalSound(this, KeyEventUtil.soundEffectConstantForKey(event));
                return true;
            }
        }

        return false;
    }

    /**
     * After a hold ends, the scroll is snapped from its current position to a block and row
     * boundary, and the held key is applied once more as a normal navigation step from the focused
     * cell's view, if it has one. A key released without a hold is left unhandled.
     */
    private boolean handleKeyUp(KeyEvent event) {
        if (!mKeyManager.wasContinuouslyDown()) {
            return false;
        }

        // After a long press, snap to the grid and move focus once more.
        KeyEvent previous = mKeyManager.getLastKeyEvent();
        int keyCode = previous.getKeyCode();

        ViewHolder focusedViewHolder = mNormalViews.get(mFocusedCell);
        View focusedView = null;

        if (focusedViewHolder != null) {
            focusedView = focusedViewHolder.getView();
        }

        int x = mScrollView.getScrollOffsetX();
        int y = mScrollView.getScrollOffsetY();

        scrollToPosition(x, y);

        if (focusedView != null) {
            handleFocusNavigationKey(focusedView, keyCode);
        }
        return true;
    }

    /**
     * Key down and up events go to onKeyDown and onKeyUp before normal dispatch, so the key
     * manager sees grid keys before the focused child does; unhandled events fall through to the
     * default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if (KeyEventUtil.isKeyDown(event)) {
            if (onKeyDown(keyCode, event)) {
                return true;
            }
        }
        else if (KeyEventUtil.isKeyUp(event)) {
            if (onKeyUp(keyCode, event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Focus entering this view goes to the focused cell's view first, then to the default search.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        ViewHolder viewHolder = mNormalViews.get(mFocusedCell);
        if (viewHolder != null) {
            if (viewHolder.getView().requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    /**
     * Keys are handed to the key manager only while a view inside the scroll view is focused;
     * otherwise the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mScrollView.getFocusedChild() == null) {
            return super.onKeyDown(keyCode, event);
        }

        boolean handled = mKeyManager.handleKeyEvent(event);
        if (handled) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same gate for key up events.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mScrollView.getFocusedChild() == null) {
            return super.onKeyUp(keyCode, event);
        }

        boolean handled = mKeyManager.handleKeyEvent(event);
        if (handled) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Finds the cell one or more rows up or down, or null when none qualifies. From a gutter cell
     * it moves to the adjacent gutter cell, clamped to the channel range, if its view exists and
     * is visible at the scroll target. From a content cell it picks, in the target row, the cell
     * that best lines up with the focus cursor; the first row is accepted even when not visible.
     */
    private ViewAttributes findNextVerticalItem(View focused, int blockDelta) {
        ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) focused.getLayoutParams();
        ViewAttributes currentAttributes = (ViewAttributes) params.tag;

        IndexPath currentIndexPath = currentAttributes.getIndexPath();

        if (currentAttributes.getType() == ViewAttributes.Type.GUTTER) {
            int nextSection = Math.max(currentIndexPath.getSection() + blockDelta, 0);
            nextSection = Math.min(nextSection, mContentProviderState.getContentProvider().getChannelCount() - 1);

            IndexPath nextIndexPath = new IndexPath(nextSection, 0);
            ViewAttributes nextAttributes = mLayout.gutterAttributesForIndexPath(nextIndexPath);
            ViewHolder viewHolder = mNormalViews.get(nextAttributes);

            if (viewHolder != null) {
                View view = viewHolder.getView();

                if (hasMinVisibilityY(view, true)) {
                    return nextAttributes;
                }
            }

            Timber.w("findNextVerticalItem(): Failed to find view for " + nextIndexPath);
            return null;
        }

        // Clamping to the row range means a move past the first or last row returns null, which
        // lets the caller scroll instead.
        int nextSection = Math.max(0, Math.min(mContentProviderState.getContentProvider().getChannelCount() - 1, currentIndexPath.getSection() + blockDelta));
        if (nextSection == currentIndexPath.getSection()) {
            return null;
        }

        int currentRight = currentAttributes.getX() + currentAttributes.getWidth();

        int minVisibleX = mScrollView.getScrollOffsetX() + mConfiguration.getGutterWidthPixels();
        int maxVisibleX = mScrollView.getScrollOffsetX() + getMeasuredWidth();

        // Cursor x clamped into the current visible range, from the gutter edge to the right edge.
        int actualDistance = Math.min(maxVisibleX, Math.max(minVisibleX, mFocusCursor.getCursorPosition()));

        TimeGrid timeGrid = mReloadState.getTimeGrid();

        Date actualDate = mLayout.dateForX(actualDistance);
        // The clamped cursor's date is passed through DateUtil.snapToIntervalMultiple with the
        // grid interval and start, and mapped back to x below.
        Date snappedDate = DateUtil.snapToIntervalMultiple(actualDate, timeGrid.getIntervalMillis(), timeGrid.getStart());

        // Candidates must end within the block at the snapped date, or at the current cell's end.
        int remoteOffset = Math.min(mLayout.xForDate(snappedDate) + mConfiguration.getBlockWidthPixels(), currentRight);
        int closestDistance = Integer.MAX_VALUE;

        int nextItem = -1;

        List<ViewAttributes> nextAttributes = mLayout.contentAttributesForSection(nextSection);
        // A cell starting exactly at the cursor wins at once. Otherwise a cell ending by
        // remoteOffset whose left edge is at least as near as the best so far becomes the
        // candidate, later ties winning, and a cell starting before the cursor and running past
        // remoteOffset is taken at once. Example with cursor 900 and remoteOffset 1200: cells
        // 600–900 then 900–1500 pick the second; a single cell 600–1500 is taken.
        for (int i = 0; i < nextAttributes.size(); ++i) {
            ViewAttributes next = nextAttributes.get(i);
            int delta = Math.abs(next.getX() - mFocusCursor.getCursorPosition());

            if (delta == 0) {
                nextItem = i;
                break;
            }

            if (closestDistance == Integer.MAX_VALUE || closestDistance >= delta) {
                int nextRight = next.getX() + next.getWidth();
                if (nextRight <= remoteOffset) {
                    nextItem = i;
                    closestDistance = delta;
                }
                else if (next.getX() < mFocusCursor.getCursorPosition() && nextRight > remoteOffset) {
                    nextItem = i;
                    break;
                }
            }
        }

        if (nextItem == -1) {
            return null;
        }

        IndexPath nextIndexPath = new IndexPath(nextSection, nextItem);
        ViewAttributes newAttribs = mLayout.contentAttributesForIndexPath(nextIndexPath);
        boolean discardInvisibleSection = (nextSection <= 0);  // The first row is accepted even if not visible.
        ViewHolder viewHolder = mNormalViews.get(newAttribs);

        if (viewHolder != null && (hasMinVisibilityY(viewHolder.getView(), true) || discardInvisibleSection)) {
            return newAttribs;
        }

        Timber.w("findNextVerticalItem(): Failed to find view for " + nextIndexPath);
        return null;
    }

    /**
     * Finds the cell blockDelta spans away in the same row, or null. From a gutter cell only
     * rightward moves count: blockDelta 1 gives item 0 and 2 gives item 1, clamped to the row's
     * span count, and only while the grid is scrolled no more than one block. From a content cell
     * the index is clamped to the row; moving left from item 0 returns the gutter cell when the
     * scroll target is at x 0 or less.
     */
    private ViewAttributes findNextHorizontalItem(View focused, int blockDelta) {
        ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) focused.getLayoutParams();
        ViewAttributes currentAttributes = (ViewAttributes) params.tag;

        IndexPath currentIndexPath = currentAttributes.getIndexPath();

        if (currentAttributes.getType() == ViewAttributes.Type.GUTTER) {
            if (blockDelta <= 0) {
                return null;
            }

            int rowSpanCount = mContentProviderState.getContentProvider().getSpanCountForChannel(currentIndexPath.getSection());
            int nextSectionItem = Math.min(Math.max(0, blockDelta - 1), Math.max(0, rowSpanCount - 1));

            IndexPath nextIndexPath = new IndexPath(currentIndexPath.getSection(), nextSectionItem);
            ViewAttributes nextAttributes = mLayout.contentAttributesForIndexPath(nextIndexPath);
            ViewHolder viewHolder = mNormalViews.get(nextAttributes);

            if (viewHolder != null && mScrollView.getPostAnimationScrollOffsetX() <= mConfiguration.getBlockWidthPixels()) {
                return nextAttributes;
            }

            Timber.w("findNextHorizontalItem(): Failed to find view for " + nextIndexPath);
            return null;
        }

        int currentSection = currentIndexPath.getSection();
        List<ViewAttributes> sectionAttributes = mLayout.contentAttributesForSection(currentSection);

        int maxItemIndex = Math.max(0, sectionAttributes.size() - 1);
        // Clamping means a move right from the last span returns the same cell, which the caller
        // treats as no move and scrolls instead.
        int nextItem = currentIndexPath.getItem() + blockDelta;
        nextItem = Math.min(Math.max(0, nextItem), maxItemIndex);

        if (nextItem == currentIndexPath.getItem() && blockDelta < 0) {
            IndexPath nextIndexPath = new IndexPath(currentIndexPath.getSection(), 0);
            ViewAttributes nextAttributes = mLayout.gutterAttributesForIndexPath(nextIndexPath);
            ViewHolder viewHolder = mNormalViews.get(nextAttributes);

            if (viewHolder != null && mScrollView.getPostAnimationScrollOffsetX() <= 0) {
                return nextAttributes;
            }

            Timber.w("findNextHorizontalItem(): Failed to find view for " + nextAttributes.getIndexPath());
            return null;
        }

        ViewAttributes nextAttributes = sectionAttributes.get(nextItem);

        // A span that ends before x 0 lies before the grid start and is not focused.
        if (nextAttributes.getX() < 0 && nextAttributes.getX() + nextAttributes.getWidth() < 0) {
            Timber.w("findNextHorizontalItem(): Attempt to focus airing which starts before the schedule data");
        }
        else {
            ViewHolder viewHolder = mNormalViews.get(nextAttributes);
            if (viewHolder != null) {
                return nextAttributes;
            }
            else {
                Timber.w("findNextHorizontalItem(): Failed to find view for " + nextAttributes.getIndexPath());
                return null;
            }
        }

        return null;
    }

    /**
     * Jumps by a time interval from the cursor's date. From a gutter cell only forward jumps
     * count, starting from the row's first span. If the target time still falls inside the current
     * span (at or after its start going back, at or before its end going forward) the current cell
     * is returned so the caller scrolls instead; otherwise the row is searched for a span
     * containing the target time, falling back to the gutter cell going back and the last span
     * going forward.
     */
    private ViewAttributes findNextHorizontalItem(View focused, long timeInMillis) {
        ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) focused.getLayoutParams();
        ViewAttributes currentAttributes = (ViewAttributes) params.tag;

        IndexPath currentIndexPath = currentAttributes.getIndexPath();
        int currentSection = currentIndexPath.getSection();

        List<ViewAttributes> attributes = mLayout.contentAttributesForSection(currentSection);

        if (currentAttributes.getType() == ViewAttributes.Type.GUTTER) {
            if (timeInMillis < 0) {
                return null;
            }

            currentAttributes = attributes.get(0);
            currentIndexPath = currentAttributes.getIndexPath();
        }

        TimeSpan timeSpan = (TimeSpan) currentAttributes.getViewData();
        Date startDate = timeSpan.getStart();
        Date endDate = timeSpan.getEnd();
        Date nextDate = DateUtil.dateByAddingInterval(mLayout.dateForX(mFocusCursor.getCursorPosition()), timeInMillis);

        if (timeInMillis < 0) {
            ViewAttributes nextAttributes = null;
            if (nextDate.compareTo(startDate) >= 0) {
                return currentAttributes;
            }

            // Example in grid minutes: cursor at 200, jump -120 gives 80; the current span 150–240
            // starts after 80, so the loop walks back to the span covering 80, such as 60–150.
            for (int i = currentIndexPath.getItem(); i >= 0; --i) {
                ViewAttributes tempAttributes = attributes.get(i);
                TimeSpan tempSpan = (TimeSpan) tempAttributes.getViewData();
                Date tempStartDate = tempSpan.getStart();
                Date tempEndDate = tempSpan.getEnd();

                if (tempStartDate.compareTo(nextDate) <= 0 && tempEndDate.compareTo(nextDate) > 0) {
                    nextAttributes = tempAttributes;
                    break;
                }
            }
            if (nextAttributes == null) {
                nextAttributes = mLayout.gutterAttributesForIndexPath(new IndexPath(currentIndexPath.getSection(), 0));
            }
            return nextAttributes;
        }
        else {
            ViewAttributes nextAttributes = null;
            if (nextDate.compareTo(endDate) <= 0) {
                return currentAttributes;
            }

            // The loop stops before the last span, which is the fallback anyway.
            for (int i = currentIndexPath.getItem() + 1; i < attributes.size() - 1; ++i) {
                ViewAttributes tempAttributes = attributes.get(i);
                TimeSpan tempSpan = (TimeSpan) tempAttributes.getViewData();
                Date tempStartDate = tempSpan.getStart();
                Date tempEndDate = tempSpan.getEnd();

                if (tempStartDate.compareTo(nextDate) <= 0 && tempEndDate.compareTo(nextDate) > 0) {
                    nextAttributes = tempAttributes;
                    break;
                }
            }
            if (nextAttributes == null) {
                nextAttributes = attributes.get(attributes.size() - 1);
            }
            return nextAttributes;
        }
    }

    private boolean hasMinVisibilityX(View view) {
        return hasMinVisibilityX(view, false);
    }

    /**
     * Visible width at the chosen offsets must reach three quarters of a block, or the full cell
     * width if smaller. Example with 300 px blocks: a 600 px cell needs 225 px on screen, a 150 px
     * cell all 150.
     */
    private boolean hasMinVisibilityX(View view, boolean useAnimation) {
        ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) view.getLayoutParams();

        int maxX = getMaxVisibleX(useAnimation);
        int minX = getMinVisibleX(useAnimation);
        int visibleLeft = Math.max(params.x, minX);
        int visibleRight = Math.min(params.x + params.width, maxX);
        int visibleWidth = Math.max(0, visibleRight - visibleLeft);

        int minVisibility = Math.round(Math.min(mConfiguration.getBlockWidthPixels() * 0.75f, params.width));
        return visibleWidth >= minVisibility;
    }

    /**
     * Row height less the spacing above and below the cell, e.g. 100 − 2 × 5 = 90 px.
     */
    private int minRequiredVisibilityY() {
        return mConfiguration.getRowHeightPixels() - (mConfiguration.getHalfCellSpacingPixels() * 2);
    }

    private boolean hasMinVisibilityY(View view) {
        return hasMinVisibilityY(view, minRequiredVisibilityY());
    }

    private boolean hasMinVisibilityY(View view, boolean useAnimation) {
        return hasMinVisibilityY(view, minRequiredVisibilityY(), useAnimation);
    }

    private boolean hasMinVisibilityY(View view, int minVisibility) {
        return hasMinVisibilityY(view, minVisibility, false);
    }

    private boolean hasMinVisibilityY(View view, int minVisibility, boolean useAnimation) {
        ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) view.getLayoutParams();
        return hasMinVisibilityY(params.y, params.height, minVisibility, useAnimation);
    }

    /**
     * Overlap of the span from top to top + height with the visible y range, compared with
     * minVisibility; no overlap counts as 0.
     */
    private boolean hasMinVisibilityY(int top, int height, int minVisibility, boolean useAnimation) {
        int maxY = getMaxVisibleY(useAnimation);
        int minY = getMinVisibleY(useAnimation);
        int visibleTop = Math.max(top, minY);
        int visibleBottom = Math.min(top + height, maxY);
        int visibleHeight = Math.max(0, visibleBottom - visibleTop);
        return visibleHeight >= minVisibility;
    }

    /**
     * Uses the current, in-flight offsets on both axes, unlike the navigation checks that pass
     * useAnimation to test the scroll target.
     */
    private boolean hasMinVisibility(View view) {
        return hasMinVisibilityX(view) && hasMinVisibilityY(view);
    }

    /**
     * Defaults to the scroll target offsets.
     */
    private int getMinVisibleX() {
        return getMinVisibleX(true);
    }

    /**
     * Returns the current smallest x-component of a point that could be considered 'visible' in the view.
     *
     * @param useAnimation If true, then the end value of the animation will be used in the visibility
     *                     calculation, otherwise the current animation value will.
     * @return A value in pixels.
     */
    private int getMinVisibleX(boolean useAnimation) {
        // Visible content starts after the gutter, the gap to the content and half a cell spacing.
        // Example: offset 1000, gutter 150, gap 10 and half spacing 5 give 1165.
        int startOffsetX = useAnimation ? mScrollView.getPostAnimationScrollOffsetX() : mScrollView.getScrollOffsetX();

        return startOffsetX +
            mConfiguration.getGutterWidthPixels() +
            mConfiguration.getContentOffsetFromGutterPixels() +
            mConfiguration.getHalfCellSpacingPixels();
    }

    /**
     * Defaults to the scroll target offsets.
     */
    private int getMaxVisibleX() {
        return getMaxVisibleX(true);
    }

    /**
     * Returns the current largest x-component of a point that could be considered 'visible' in the view.
     *
     * @param useAnimation If true, then the end value of the animation will be used in the visibility
     *                     calculation, otherwise the current animation value will.
     * @return A value in pixels.
     */
    private int getMaxVisibleX(boolean useAnimation) {
        // Right edge of the viewport less the horizontal scroll padding.
        int startOffsetX = useAnimation ? mScrollView.getPostAnimationScrollOffsetX() : mScrollView.getScrollOffsetX();
        return startOffsetX + getMeasuredWidth() - mConfiguration.getScrollPaddingXPixels();
    }

    /**
     * Defaults to the scroll target offsets.
     */
    private int getMinVisibleY() {
        return getMinVisibleY(true);
    }

    /**
     * Returns the current smallest y-component of a point that could be considered 'visible' in the view.
     *
     * @param useAnimation If true, then the end value of the animation will be used in the visibility
     *                     calculation, otherwise the current animation value will.
     * @return A value in pixels.
     */
    private int getMinVisibleY(boolean useAnimation) {
        int startOffsetY = useAnimation ? mScrollView.getPostAnimationScrollOffsetY() : mScrollView.getScrollOffsetY();

        // Scroll padding does not apply while scrolled less than the padding from the top.
        int scrollPadding = mConfiguration.getScrollPaddingYPixels();
        // Example with 100 px padding: at offset 50 no padding is added, at offset 300 the full
        // 100 is.
        scrollPadding = (startOffsetY < scrollPadding) ? 0 : scrollPadding;

        return startOffsetY +
            mConfiguration.getHeaderHeightPixels() +
            mConfiguration.getContentOffsetFromHeaderPixels() +
            mConfiguration.getHalfCellSpacingPixels() +
            scrollPadding;
    }

    /**
     * Defaults to the scroll target offsets.
     */
    private int getMaxVisibleY() {
        return getMaxVisibleY(true);
    }

    /**
     * Returns the current largest y-component of a point that could be considered 'visible' in the view.
     *
     * @param useAnimation If true, then the end value of the animation will be used in the visibility
     *                     calculation, otherwise the current animation value will.
     * @return A value in pixels.
     */
    private int getMaxVisibleY(boolean useAnimation) {
        // Built on the minimum: with minimum 300, height 1080, header 80 and padding 20 it gives
        // 300 + 1080 − 80 − 40 = 1260.
        int startOffsetY = getMinVisibleY(useAnimation);
        return startOffsetY + getMeasuredHeight() - mConfiguration.getHeaderHeightPixels() - mConfiguration.getScrollPaddingYPixels() * 2;
    }

    /**
     * Details panels have their own recycler and never come through here.
     */
    private ViewRecycler recyclerForAttribute(ViewAttributes attributes) {
        switch (attributes.getType()) {
            case GUTTER:
                return mGutterRecycler;

            case HEADER:
                return mHeaderRecycler;

            case CONTENT:
                return mContentRecycler;

            default:
                throw new IllegalArgumentException("Unknown attribute type: " + attributes.getType());
        }
    }

    /**
     * isAssignableFrom checks whether the given class is a supertype of each state, so passing the
     * base State class also selects mNormalViews.
     */
    private Map<ViewAttributes, ViewHolder> viewHoldersForAttributeState(Class<? extends ViewAttributes.State> stateType) {
        if (stateType.isAssignableFrom(ViewAttributes.State.Normal.class) ||
            stateType.isAssignableFrom(ViewAttributes.State.Reloading.class)) {

            return mNormalViews;
        }
        else if (stateType.isAssignableFrom(ViewAttributes.State.Inserting.class)) {
            return mInsertedViews;
        }
        else if (stateType.isAssignableFrom(ViewAttributes.State.Deleting.class)) {
            return mDeletedViews;
        }

        throw new IllegalStateException("Unknown state: " + stateType);
    }

    /**
     * Unbinds the old data before binding again; used for cells whose data was reloaded.
     */
    private void rebindAttributesToView(ViewHolder view, ViewAttributes attributes) {
        mAdapter.unbind(attributes, view);
        bindAttributesToView(view, attributes);
    }

    /**
     * Binds by type with the data the layout stored in the attributes. A content bind also rebinds
     * the open details panel when it belongs to equal attributes, so the panel shows reloaded
     * data.
     */
    private void bindAttributesToView(ViewHolder view, ViewAttributes attributes) {
        switch (attributes.getType()) {
            case GUTTER:
                int channelIndex = attributes.getIndexPath().getSection();
                ChannelData channelDetail = (ChannelData) attributes.getViewData();

                mAdapter.bindGutterView(view, attributes, channelDetail);
                break;

            case HEADER:
                Date headerDate = (Date) attributes.getViewData();
                mAdapter.bindHeaderView(view, attributes, headerDate);
                break;

            case CONTENT:
                TimeSpan timeSpan = (TimeSpan) attributes.getViewData();
                mAdapter.bindContentView(view, attributes, timeSpan);

                // If the details view currently shows this content, rebind it as well.
                if (mDetailsState != null && mDetailsState.getAttributes().equals(attributes)) {
                    ViewHolder detailsViewHolder = mDetailsState.getViewHolder();
                    mAdapter.bindDetailsView(detailsViewHolder, attributes, timeSpan);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Detaches the cell's view, unbinds it and returns it to its type's pool; returns false when
     * no view was mapped. A focused view passes focus to this view first so focus is not lost with
     * the detached child, and both fades are reset to opaque so a reused view does not start
     * faded.
     */
    private boolean removeAndRecycle(Map<ViewAttributes, ViewHolder> viewMap, ViewAttributes attributes) {
        ViewHolder v = viewMap.get(attributes);
        if (v != null) {
            if (v.getView().hasFocus()) {
                requestFocus();
            }

            applyDeleteAnimation(v.getView(), 0f);
            applyInsertAnimation(v.getView(), 1f);

            mAdapter.unbind(attributes, v);

            viewMap.remove(attributes);
            mScrollView.removeView(v.getView());
            recyclerForAttribute(attributes).recycle(v);

            v.getView().setOnClickListener(null);
            return true;
        }

        return false;
    }

    /**
     * Moves the debug markers to the current bounds and cursor; the scroll view's next layout
     * applies the changed params.
     */
    private void layoutNavigationGuides() {
        int minX = getMinVisibleX();
        int maxX = getMaxVisibleX();
        int minY = getMinVisibleY();
        int maxY = getMaxVisibleY();

        ((ScrollView2D.LayoutParams) mMinVisibleX.getLayoutParams()).x = minX;
        ((ScrollView2D.LayoutParams) mMaxVisibleX.getLayoutParams()).x = maxX;
        ((ScrollView2D.LayoutParams) mMinVisibleY.getLayoutParams()).y = minY;
        ((ScrollView2D.LayoutParams) mMaxVisibleY.getLayoutParams()).y = maxY;
        ((ScrollView2D.LayoutParams) mFocusGuide.getLayoutParams()).x = mFocusCursor.getCursorPosition();
    }

    /**
     * Current panel first, then the closing one.
     */
    private void layoutDetails(int scrollX, int scrollY, int width, int height) {
        layoutCurrentDetails(scrollX, scrollY, width, height);
        layoutPreviousDetails(scrollX, scrollY, width, height);
    }

    /**
     * Places the panel below its cell, from the content start to the right padding. During the
     * animator it grows from twice the half spacing to full height, and when it sits below the
     * closing panel it starts one details height lower and rises as the fraction grows; e.g. a 200
     * px panel at fraction 0.25 is 150 px lower.
     */
    private void layoutCurrentDetails(int scrollX, int scrollY, int width, int height) {
        if (mDetailsState == null) {
            return;
        }

        ViewHolder detailsView = mDetailsState.getViewHolder();
        ViewAttributes attributes = mDetailsState.getAttributes();
        ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) detailsView.getView().getLayoutParams();

        params.y = attributes.getY() + attributes.getHeight() + mConfiguration.getHalfCellSpacingPixels();
        params.x = mConfiguration.getGutterWidthPixels() + mConfiguration.getContentOffsetFromGutterPixels();
        params.width = getMeasuredWidth() - params.x - mConfiguration.getScrollPaddingXPixels();

        // full height before applying the animation
        params.height = mConfiguration.getDetailsHeightPixels() + (mConfiguration.getHalfCellSpacingPixels() * 2);

        // adjust the height again and add offset for animation/transition
        if (mDetailsOpenCloseAnimator != null && mDetailsOpenCloseAnimator.isRunning()) {
            float progress = mDetailsOpenCloseAnimator.getAnimatedFraction();
            params.height = Math.round(MathUtil.lerp(mConfiguration.getHalfCellSpacingPixels() * 2, params.height, progress));

            // don't allow section rows to overlay the other content
            if (mPrevDetailsState != null && attributes.getIndexPath().getSection() > mPrevDetailsState.getAttributes().getIndexPath().getSection()) {
                int visSpace = mConfiguration.getDetailsHeightPixels();
                params.y += Math.round(visSpace * (1 - progress));
            }
        }
    }

    /**
     * Mirror of the current panel: it shrinks to twice the half spacing, and when it lies below
     * the new panel it moves down by the details height times the fraction.
     */
    private void layoutPreviousDetails(int scrollX, int scrollY, int width, int height) {
        if (mPrevDetailsState == null) {
            return;
        }

        ViewHolder detailsView = mPrevDetailsState.getViewHolder();
        ViewAttributes attributes = mPrevDetailsState.getAttributes();
        ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) detailsView.getView().getLayoutParams();

        params.y = attributes.getY() + attributes.getHeight() + mConfiguration.getHalfCellSpacingPixels();
        params.x = mConfiguration.getGutterWidthPixels() + mConfiguration.getContentOffsetFromGutterPixels();
        params.width = getMeasuredWidth() - params.x - mConfiguration.getScrollPaddingXPixels();
        params.height = mConfiguration.getDetailsHeightPixels() + (mConfiguration.getHalfCellSpacingPixels() * 2);

        if (mDetailsOpenCloseAnimator != null && mDetailsOpenCloseAnimator.isRunning()) {
            float progress = mDetailsOpenCloseAnimator.getAnimatedFraction();
            params.height = Math.round(MathUtil.lerp(params.height, mConfiguration.getHalfCellSpacingPixels() * 2, progress));

            // don't allow section rows to overlay the other content
            if (mDetailsState != null && attributes.getIndexPath().getSection() > mDetailsState.getAttributes().getIndexPath().getSection()) {
                int visSpace = mConfiguration.getDetailsHeightPixels();
                params.y = (int) (params.y + visSpace * progress);
            }
        }

    }

    /**
     * Each measure pass drives the grid: it reloads if needed, moves focus along during held-key
     * scrolling, lays out or culls gutter, header and content views for the viewport, lays out
     * details, keeps focus on the focused cell's view, then lets FrameLayout measure the children
     * with the updated params. Width and height come from the previous measure pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ENABLE_NAVIGATION_GUIDES) {
            layoutNavigationGuides();
        }

        final int scrollOffsetX = mScrollView.getScrollOffsetX();
        final int scrollOffsetY = mScrollView.getScrollOffsetY();

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // A provider set before the first pass is reloaded here.
        if (mContentProviderState != null && mReloadState == null) {
            reloadData();
        }

        if (mContentProviderState != null && mReloadState != null) {
            // During a held-key scroll the cursor keeps its fixed distance from the moving visible
            // start, and refocusCursor moves focus to the nearest cell under it.
            if (mKeyManager.isContinuouslyDown() && mScrollView.isScrollingHorizontally()) {
                int currentOffsetX = getMinVisibleX(false);
                int newFocusPosition = currentOffsetX + mFocusCursor.getFixedOffsetFromStart();
                mFocusCursor.setCursorPosition(newFocusPosition);

                refocusCursor();
            }

            // Attributes intersecting the current, in-flight viewport.
            List<ViewAttributes> normalAttributes =
                mLayout.normalAttributesForRect(scrollOffsetX, scrollOffsetY, width, height);

            Set<ViewAttributes> gutterAttributes =
                mLayout.gutterAttributesForElementsInRect(scrollOffsetX, scrollOffsetY, width, height);
            Set<ViewAttributes> headerAttributes =
                mLayout.headerAttributesForElementsInRect(scrollOffsetX, scrollOffsetY, width, height);

            // With nothing focused, focus starts on the first channel's gutter cell.
            if (mFocusedCell == null && mContentProviderState.getContentProvider().getChannelCount() > 0) {
                setFocusedCell(mLayout.gutterAttributesForIndexPath(IndexPath.ZERO), false);
            }

            boolean invalidated = false;

            // The non-short-circuit | makes every layout call run even after one reports changes.
            invalidated = invalidated | layoutNormalAttributes(normalAttributes);
            invalidated = invalidated | layoutNormalAttributes(gutterAttributes);
            invalidated = invalidated | layoutNormalAttributes(headerAttributes);

            Collection<ViewAttributes> deletingAttributes =
                mLayout.contentAttributesForRect(
                    scrollOffsetX, scrollOffsetY, width, height, ViewAttributes.State.Deleting.class);
            // Deleting cells keep their views in mDeletedViews and are positioned from there until
            // removed.
            invalidated = layoutDeletedAttributes(deletingAttributes) | invalidated;

            // Details are laid out after the cells, with the same animator fraction the cells used
            // for their offsets.
            layoutDetails(scrollOffsetX, scrollOffsetY, width, height);

            // Raising the focused view puts it last in child order, so it draws above its
            // neighbours.
            ViewHolder holder = mNormalViews.get(mFocusedCell);
            if (holder != null) {
                holder.getView().bringToFront();
            }

            // Views were added or removed; lay out again.
            if (invalidated == true) {
                // Readiness below is signalled only on a pass that changed no views.
                post(mPostLayoutAndInvalidate);
            }
            else if (mDisplayReady.getValue() == false && (mContentProviderState.getContentProvider() instanceof EmptyContentProvider == false)) {
                // Signal that the grid has been laid out with content.
                mDisplayReady.onNext(true);
            }


            // This view holds focus with no focused child, as after removeAndRecycle pulled focus
            // off a recycled view; focus is handed to the cell on a later pass.
            boolean hasFocusedView = hasFocus() && getFocusedChild() == null;
            if (hasFocusedView && mNormalViews.isEmpty() == false) {
                post(mPostRequestFocus);
            }

            boolean shouldBelieveView = (mFocusedCell != null && holder != null);
            boolean hasFocusWithHolder = shouldBelieveView && holder.getView().hasFocus();

            if (shouldBelieveView && hasFocus() && !hasFocusWithHolder) {
                holder.getView().requestFocus();
            }
            else if (mFocusedCell != null && holder == null) {
                // Delay reapply focus until new view is created.
                post(mPostLayoutAndInvalidate);
            }

            // When the focused cell has no view and scrolling has stopped, focus is rebuilt from
            // the cursor.
            if (mFocusedCell != null && holder == null && mScrollView.isScrolling() == false) {
                post(mPostRefocusCursor);
            }
        }

        // Children are measured only after their layout params were updated above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private boolean layoutDeletedAttributes(Collection<ViewAttributes> attributes) {
        return layoutAttributes(ViewAttributes.State.Deleting.class, attributes);
    }

    private boolean layoutNormalAttributes(Collection<ViewAttributes> attributes) {
        return layoutAttributes(ViewAttributes.State.Normal.class, attributes);
    }

    /**
     * Syncs one collection of attributes with the views in the map for stateType: creates and
     * binds views for loadable attributes, repositions them, recycles views whose attributes
     * should not load, then culls mapped views of the same type missing from the collection.
     * Returns true when any view was added or removed. Normal-state passes skip cells being
     * deleted, whose views live in mDeletedViews.
     */
    private boolean layoutAttributes(Class<? extends ViewAttributes.State> stateType, Collection<ViewAttributes> attributes) {
        boolean invalidated = false;

        Map<ViewAttributes, ViewHolder> viewMap = viewHoldersForAttributeState(stateType);

        ViewAttributes.Type attributeType = null;
        for (ViewAttributes a : attributes) {
            boolean animatingRemoval = (stateType == ViewAttributes.State.Normal.class && a.isDeleting());

            // The type of the first attribute decides which mapped views are culled below; an
            // empty collection culls nothing.
            if (attributeType == null) {
                attributeType = a.getType();
            }

            if (animatingRemoval) {
                continue;
            }

            if (a.shouldLoadView()) {
                if (viewMap.containsKey(a) == false) {
                    ViewHolder child = recyclerForAttribute(a).request();
                    ViewCompat.setElevation(child.getView(), elevationForAttributes(a));

                    if (a.getType() == ViewAttributes.Type.CONTENT) {
                        child.getView().setOnClickListener(mTimeSpanClickListener);
                    }
                    else if (a.getType() == ViewAttributes.Type.GUTTER) {
                        child.getView().setOnClickListener(mChannelClickListener);
                    }

                    // A cell created mid-insert starts at the transaction's current fade level
                    // instead of fully opaque.
                    if (a.isInserting() && mLayout.getActiveUpdateTransaction() != null) {
                        if (mLayout.getActiveUpdateTransaction() != null) {
                            float progress = mLayout.getActiveUpdateTransaction().getAnimatedFraction();
                            applyInsertAnimation(child.getView(), progress);
                        }
                    }

                    mScrollView.addView(child.getView());
                    viewMap.put(a, child);

                    invalidated = true;

                    // Views from the adapter may carry other layout params; ScrollView2D params
                    // are needed for the x, y and tag fields set in applyAttributesToLayout.
                    if ((child.getView().getLayoutParams() instanceof ScrollView2D.LayoutParams) == false) {
                        ScrollView2D.LayoutParams layoutParams = new ScrollView2D.LayoutParams(0, 0);
                        child.getView().setLayoutParams(layoutParams);
                    }
                }

                // Maybe bind to view before applying layout.
                ViewHolder child = viewMap.get(a);
                if (child != null) {
                    // Unbound attributes are bound once; reloading ones are switched to normal and
                    // rebound, so the view shows new data without being recreated.
                    if (a.isBoundToView() == false) {
                        // normal - bind
                        bindAttributesToView(child, a);
                    }
                    else if (a.isReloading()) {
                        // rebind if it was reloading
                        a.setState(new ViewAttributes.State.Normal());
                        rebindAttributesToView(child, a);
                    }

                    applyAttributesToLayout(a, child);
                }
            }
            else {
                invalidated = invalidated | removeAndRecycle(viewMap, a);
            }
        }

        // Culling is limited to the type being laid out, since gutter, header and content passes
        // share mNormalViews.
        mCulledAttributes.clear();
        for (ViewAttributes viewAttribute : viewMap.keySet()) {
            if (viewAttribute.getType() == attributeType && attributes.contains(viewAttribute) == false) {
                mCulledAttributes.add(viewAttribute);
            }
        }

        for (ViewAttributes attributeToRemove : mCulledAttributes) {
            invalidated = invalidated | removeAndRecycle(viewMap, attributeToRemove);
        }

        return invalidated;
    }

    /**
     * Throws for types other than the three grid types.
     */
    private float elevationForAttributes(ViewAttributes attributes) {
        float elevation = 0f;

        switch (attributes.getType()) {
            case GUTTER:
                elevation = mGutterElevationDp;
                break;

            case HEADER:
                elevation = mHeaderElevationDp;
                break;

            case CONTENT:
                elevation = mContentElevationDp;
                break;

            default:
                throw new IllegalArgumentException("Unknown attribute type: " + attributes);
        }

        return elevation;
    }

    /**
     * Copies the cell frame into the view's params and tags the view with its attributes, then
     * adjusts by type: non-header cells move below details panels, headers stay pinned vertically
     * and section 0 headers get sticky positioning, gutter cells stay pinned horizontally, and
     * content cells scroll both ways with clipping at the visible start and trimming of very long
     * spans. Negative sizes are clamped to 0.
     */
    private void applyAttributesToLayout(ViewAttributes a, ViewHolder v) {
        ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) v.getView().getLayoutParams();

        params.x = a.getX();
        params.y = a.getY();
        params.width = a.getWidth();
        params.height = a.getHeight();
        params.tag = a;

        if (a.getType() != ViewAttributes.Type.HEADER) {
            applyDetailsOffsetIfNeeded(a, params);
        }

        if (a.getType() == ViewAttributes.Type.HEADER) {
            params.ignoreScrollingY = true;

            if (a.getIndexPath().getSection() == 0) {
                adjustDateLabelPositionIfNeeded(a, params);
            }
            updateHeaderAlphaValues();
        }
        else if (a.getType() == ViewAttributes.Type.GUTTER) {
            params.ignoreScrollingX = true;
        }
        else {
            params.ignoreScrollingX = false;
            params.ignoreScrollingY = false;

            adjustViewLayoutForScrollPosition(params);
            adjustLongCellWidth(a, params);
        }

        params.width = Math.max(0, params.width);
        params.height = Math.max(0, params.height);
        v.getView().setLayoutParams(params);
    }

    /**
     * Keeps a header label at the visible start while its slot scrolls left, but pushes it left
     * again so it stays one gutter width clear of the next header. Example with visible start 500,
     * a header at 300 of width 200, the next header at 800 and a 150 px gutter: x becomes 500, the
     * gap of 100 is below 150, so x becomes 800 − 200 − 150 = 450.
     */
    private void adjustDateLabelPositionIfNeeded(ViewAttributes attributes, ScrollView2D.LayoutParams params) {
        IndexPath currentHeaderIndexPath = attributes.getIndexPath();
        IndexPath nextHeaderIndexPath = new IndexPath(currentHeaderIndexPath.getSection(), currentHeaderIndexPath.getItem() + 1);

        ViewAttributes nextHeaderAttributes = null;

        try {
            nextHeaderAttributes = mLayout.headerAttributesForIndexPath(nextHeaderIndexPath);
        }
        catch (IndexOutOfBoundsException e) {}

        // Current, in-flight offset, so the label moves with the scroll frame by frame; with no
        // next header the label is pinned without the clearance limit.
        int minVisibleX = getMinVisibleX(false);
        int currentX = Math.max(params.x, minVisibleX);

        params.x = currentX;

        if (nextHeaderAttributes != null) {
            ViewHolder nextHeaderViewHolder = mNormalViews.get(nextHeaderAttributes);

            if (nextHeaderViewHolder != null) {
                int gutterWidth = mConfiguration.getGutterWidthPixels();
                ScrollView2D.LayoutParams nextHeaderViewParams =
                    (ScrollView2D.LayoutParams) nextHeaderViewHolder.getView().getLayoutParams();

                int currentRight = currentX + params.width;
                int nextLeft = nextHeaderViewParams.x;

                // Keep one gutter width of clearance between headers.
                if ((nextLeft - currentRight) < gutterWidth) {
                    currentX = nextLeft - params.width - gutterWidth;
                    params.x = currentX;
                }
            }
        }
    }

    /**
     * Headers whose x has moved left of the visible start fade linearly over one gutter width,
     * e.g. with a 150 px gutter a header 75 px past the start gets alpha 0.5; all others are set
     * fully opaque. The loop stops at the first view whose params carry no attributes tag.
     */
    private void updateHeaderAlphaValues() {
        for (Map.Entry<ViewAttributes, ViewHolder> entry : mNormalViews.entrySet()) {
            ViewAttributes attributes = entry.getKey();
            View view = entry.getValue().getView();
            ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) view.getLayoutParams();

            // The view may not have been assigned its attributes as tag yet.
            if (params.tag instanceof ViewAttributes == false) {
                break;
            }

            if (attributes.getType() == ViewAttributes.Type.HEADER) {
                int currentX = params.x;
                int minX = getMinVisibleX(false);
                boolean isBeforeTimeline = currentX < minX;
                float alpha = 1.0f;

                if (isBeforeTimeline) {
                    alpha = MathUtil.lerp(1.0f, 0.0f, (float) (minX - currentX) / mConfiguration.getGutterWidthPixels());
                    view.setAlpha(alpha);
                }
                else {
                    // Headers not past the timeline stay fully opaque.
                    view.setAlpha(alpha);
                }
            }
        }
    }

    /**
     * Spans wider than twice the view width that extend past the visible range are cut to twice
     * the width, e.g. 6000 px to 3840 px on a 1920 px view; the left edge is unchanged.
     */
    private void adjustLongCellWidth(ViewAttributes params, ScrollView2D.LayoutParams layoutParams) {
        int currentOffsetX =
            mConfiguration.getGutterWidthPixels() +
            mConfiguration.getContentOffsetFromGutterPixels() +
            mConfiguration.getHalfCellSpacingPixels() +
            mScrollView.getScrollOffsetX();
        int maxVisibleX = currentOffsetX + getMeasuredWidth();

        if (layoutParams.width > getMeasuredWidth() * 2) {
            int trimmedWidth = Math.min(layoutParams.width, getMeasuredWidth() * 2);
            int trimmedAmount = Math.max(0, layoutParams.width - trimmedWidth);

            // Trim cells extending past the visible area.
            if (layoutParams.x + layoutParams.width > maxVisibleX) {
                layoutParams.width = trimmedWidth;
            }
        }
    }

    /**
     * Shifts a cell below the open panel down by the panel height times the animator fraction, and
     * a cell below the closing panel by that height shrinking to 0; with no animator the fraction
     * is 1, so cells below an open panel sit a full panel lower. Example with a 200 px panel at
     * fraction 0.25: +50 px below the new panel, +150 px below the old one.
     */
    private void applyDetailsOffsetIfNeeded(ViewAttributes attributes, ScrollView2D.LayoutParams params) {
        float progress = 1f;
        if (mDetailsOpenCloseAnimator != null) {
            progress = mDetailsOpenCloseAnimator.getAnimatedFraction();
        }

        if (mDetailsState != null) {
            IndexPath detailsIp = mDetailsState.getAttributes().getIndexPath();

            if (attributes.getIndexPath().getSection() > detailsIp.getSection()) {
                params.y = (int) (params.y + mConfiguration.getDetailsHeightPixels() * progress);
            }
        }

        if (mPrevDetailsState != null) {
            IndexPath detailsIp = mPrevDetailsState.getAttributes().getIndexPath();
            IndexPath attrsIp = attributes.getIndexPath();

            int newY = Math.round(MathUtil.lerp(
                    params.y + mConfiguration.getDetailsHeightPixels(), params.y,
                    progress));

            boolean sectionChanging = attrsIp.getSection() > detailsIp.getSection();

            if (sectionChanging) {
                params.y = newY;
            }
        }
    }

    /**
     * A content cell starting left of the visible content start and at least one block wide is cut
     * from the left so it starts at the visible start, keeping its right edge and at least a block
     * less the spacing. Example with visible start 500, 300 px blocks and 5 px half spacing: a
     * cell at 200 of width 900 becomes 500 with width 600; at 200 of width 400 it becomes 310 with
     * width 290.
     */
    private void adjustViewLayoutForScrollPosition(ScrollView2D.LayoutParams params) {
        ViewAttributes attributes = (ViewAttributes) params.tag;

        int currentOffsetX =
            mConfiguration.getGutterWidthPixels() +
            mConfiguration.getContentOffsetFromGutterPixels() +
            mConfiguration.getHalfCellSpacingPixels() +
            mScrollView.getScrollOffsetX();

        if (params.x < currentOffsetX && params.width >= mConfiguration.getBlockWidthPixels()) {
            int newWidth = Math.max(
                mConfiguration.getBlockWidthPixels() - (mConfiguration.getHalfCellSpacingPixels() * 2),
                params.width - (currentOffsetX - params.x));

            int newX = params.x + (params.width - newWidth);
            params.x = newX;
            params.width = newWidth;

            // While scrolling horizontally, the focus cursor follows the cut edge of the focused
            // cell.
            if (mFocusedCell != null && attributes.getIndexPath().equals(mFocusedCell.getIndexPath())) {
                if (mScrollView.isScrollingHorizontally()) {
                    int newOffsetFromStart = Math.max(0, newX - getMinVisibleX());

                    mFocusCursor.setCursorPosition(newX);
                    mFocusCursor.setFixedOffsetFromStart(newOffsetFromStart);
                }
            }
        }
    }

    /**
     * Decides whether a child is drawn. Before API 18 View.setClipBounds does not exist, so every
     * child draws; untagged children such as the background bands and markers, and header cells,
     * draw unclipped.
     */
    private boolean applyChildClippingBounds(View child) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            return true;
        }

        ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) child.getLayoutParams();
        if ((params.tag instanceof ViewAttributes) == false) {
            return true;
        }

        ViewAttributes attributes = (ViewAttributes) params.tag;

        switch (attributes.getType()) {
            case GUTTER:
                return applyGutterClippingBounds(child);

            case CONTENT:
                return applyContentClippingBounds(child);
        }

        return true;
    }

    /**
     * Clips a content view to the area right of the gutter and below the header. A view entirely
     * behind either band is not drawn; a partly hidden one gets a clip rect in its own
     * coordinates. Example: with a 150 px gutter and x offset 1000 the edge is 1150, so a cell at
     * 1100 is clipped from its local x 50.
     */
    private boolean applyContentClippingBounds(View child) {
        ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) child.getLayoutParams();

        if ((params.tag instanceof ViewAttributes) == false) {
            throw new IllegalArgumentException("Cannot apply content clipping bounds to view with LayoutParams.tag: " + params.tag);
        }

        ViewAttributes attributes = (ViewAttributes) params.tag;
        if (attributes.getType() != ViewAttributes.Type.CONTENT) {
            throw new IllegalArgumentException("Cannot apply content clipping bounds to view with type: " + attributes.getType());
        }

        int clippingLeft = mConfiguration.getGutterWidthPixels() + (params.ignoreScrollingX ? 0 : mScrollView.getScrollOffsetX());
        int clippingTop = mConfiguration.getHeaderHeightPixels() + (params.ignoreScrollingY ? 0 : mScrollView.getScrollOffsetY());

        int left = Math.min(child.getMeasuredWidth(), Math.max(0, clippingLeft - params.x));
        int top = Math.min(child.getMeasuredHeight(), Math.max(0, clippingTop - params.y));

        int right = child.getMeasuredWidth();
        int bottom = child.getMeasuredHeight();

        boolean completelyHiddenX = params.x < clippingLeft && (params.x + params.width) <= clippingLeft;
        boolean completelyHiddenY = params.y < clippingTop && (params.y + params.height) <= clippingTop;

        boolean partiallyHiddenX = params.x < clippingLeft && (params.x + params.width) >= clippingLeft;
        boolean partiallyHiddenY = params.y < clippingTop && (params.y + params.height) >= clippingTop;

        if (completelyHiddenX || completelyHiddenY) {
            child.setClipBounds(null);

            return false;
        }

        if (partiallyHiddenX || partiallyHiddenY) {
            child.setClipBounds(new Rect(left, top, right, bottom));
        }
        else {
            child.setClipBounds(null);
        }

        return true;
    }

    /**
     * Gutter views only need clipping against the header, as they are pinned horizontally; a view
     * wholly above the header edge is not drawn, and every other one gets a clip rect, with top 0
     * when nothing is hidden.
     */
    private boolean applyGutterClippingBounds(View child) {
        ScrollView2D.LayoutParams params = (ScrollView2D.LayoutParams) child.getLayoutParams();

        if ((params.tag instanceof ViewAttributes) == false) {
            throw new IllegalArgumentException("Cannot apply gutter clipping bounds to view with LayoutParams.tag: " + params.tag);
        }

        ViewAttributes attributes = (ViewAttributes) params.tag;
        if (attributes.getType() != ViewAttributes.Type.GUTTER) {
            throw new IllegalArgumentException("Cannot apply gutter clipping bounds to view with type: " + attributes.getType());
        }

        int clippingTop = mConfiguration.getHeaderHeightPixels() + (params.ignoreScrollingY ? 0 : mScrollView.getScrollOffsetY());
        int top = Math.min(child.getMeasuredHeight(), Math.max(0, clippingTop - params.y));

        int right = child.getMeasuredWidth();
        int bottom = child.getMeasuredHeight();

        boolean completelyHiddenY = params.y < clippingTop && (params.y + params.height) <= clippingTop;
        if (completelyHiddenY) {
            child.setClipBounds(null);

            return false;
        }

        child.setClipBounds(new Rect(0, top, right, bottom));
        return true;
    }

    /**
     * Provider with no channels or spans; its one-day live behaviour still lets reloadData build a
     * time grid.
     */
    private static final class EmptyContentProvider implements ScheduleContentProvider {
        public EmptyContentProvider() {
        }

        @Override
        public ScheduleTimeBehaviour getTimeBehaviour() {
            return new ScheduleTimeBehaviour.Live(TimeUnit.DAYS.toMillis(1));
        }

        @Override
        public ChannelData getChannelAt(int channelIndex) {
            return null;
        }

        @Override
        public int getChannelCount() {
            return 0;
        }

        @Override
        public TimeSpan getSpanAt(int channelIndex, int itemIndex) {
            return null;
        }

        @Override
        public TimeSpan getSpanAt(IndexPath indexPath) {
            return null;
        }

        @Override
        public int getSpanCountForChannel(int channelIndex) {
            return 0;
        }

        @Override
        public void onReloadFromDate(Date startDate) {
        }

        @Override
        public void onVisibleRegionChanged(ScheduleRegion region) {
        }

        @Override
        public void unload() {
        }
    }

    /**
     * Marks a completed reload and holds its grid.
     */
    private static final class ReloadState {
        private final TimeGrid mTimeGrid;

        public ReloadState(TimeGrid timeGrid) {
            mTimeGrid = timeGrid;
        }

        public TimeGrid getTimeGrid() {
            return mTimeGrid;
        }
    }

    /**
     * Reads the time behaviour once, when built, so reloads use the behaviour the provider
     * reported at that time.
     */
    private static final class ContentProviderState {
        private final ScheduleTimeBehaviour mTimeBehaviour;

        private ScheduleContentProvider mContentProvider;

        public ContentProviderState(ScheduleContentProvider contentProvider) {
            mContentProvider = contentProvider;
            mTimeBehaviour = contentProvider.getTimeBehaviour();
        }

        public ScheduleTimeBehaviour getTimeBehaviour() {
            return mTimeBehaviour;
        }

        public ScheduleContentProvider getContentProvider() {
            return mContentProvider;
        }
    }

    /**
     * Cursor state for grid navigation: x position (never negative), row, and the cursor's
     * distance from the visible start, which held-key scrolling keeps fixed.
     */
    private static final class FocusCursorState {
        private int mFixedOffsetFromStart;
        private int mCursorPosition;
        private int mSectionIndex;

        public FocusCursorState(int cursorPosition, int sectionIndex) {
            mCursorPosition = cursorPosition;
            mSectionIndex = sectionIndex;
        }

        public int getSectionIndex() {
            return mSectionIndex;
        }

        public void setSectionIndex(int sectionIndex) {
            mSectionIndex = sectionIndex;
        }

        public int getCursorPosition() {
            return mCursorPosition;
        }

        public void setCursorPosition(int cursorPosition) {
            mCursorPosition = Math.max(0, cursorPosition);
        }

        public int getFixedOffsetFromStart() {
            return mFixedOffsetFromStart;
        }

        public void setFixedOffsetFromStart(int fixedOffset) {
            mFixedOffsetFromStart = fixedOffset;
        }
    }

    /**
     * Pairs a details panel view with the attributes it sits under.
     */
    private static final class DetailsViewState {
        private final ViewHolder mViewHolder;
        private final ViewAttributes mAttributes;

        public DetailsViewState(ViewHolder viewHolder, ViewAttributes attributes) {
            mViewHolder = viewHolder;
            mAttributes = attributes;
        }

        public ViewHolder getViewHolder() {
            return mViewHolder;
        }

        public ViewAttributes getAttributes() {
            return mAttributes;
        }

        @Override
        public String toString() {
            return String.format("DetailsViewState(%s)", mAttributes);
        }
    }

    /**
     * One-shot timer for live advancing: a 1 s tick on the computation scheduler is filtered until
     * DateUtil.intervalSinceNow of the target date is non-negative, then the first passing tick
     * runs the action on the main thread. The Flowable round trip with LATEST backpressure drops
     * ticks that arrive while downstream is busy; stopTimer disposes a pending timer.
     */
    private static final class AdvanceLiveTVState {
        private Disposable mTimerDisposable;
        private Date mDate;

        private Runnable mAdvanceAction;
        private boolean mAnimating;

        /**
         * Replaces the date and action and restarts the timer.
         */
        public void configureTimer(Date date, Runnable advanceAction) {
            mDate = date;
            mAdvanceAction = advanceAction;
            startTimer();
        }

        private void startTimer() {
            stopTimer();
            mTimerDisposable = Observable.interval(1000, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .toFlowable(BackpressureStrategy.LATEST).toObservable()
                    .filter((tick) -> {
                        long intervalSinceNow = DateUtil.intervalSinceNow(mDate);
                        return intervalSinceNow >= 0;
                    })
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new safeDisposableObserver<Long>() {
                        @Override
                        public void onNext(Long value) {
                            mAdvanceAction.run();
                        }
                    });
        }

        public void stopTimer() {
            if (mTimerDisposable != null) {
                mTimerDisposable.dispose();
                mTimerDisposable = null;
            }
        }

        public boolean isAnimating() {
            return mAnimating;
        }

        public void setAnimating(boolean animating) {
            mAnimating = animating;
        }
    }


    /**
     * Batch of index paths built by the caller and applied by commit through the consumer from
     * beginBatchUpdates. Each setter replaces its list with the caller's list rather than
     * appending, rejects null and returns this for chaining; the lists start empty.
     */
    public static final class UpdateTransaction {
        private Consumer<UpdateTransaction> mOnCommit;

        private List<IndexPath> mDeletedIndexPaths;
        private List<IndexPath> mInsertedIndexPaths;
        private List<IndexPath> mReloadedIndexPaths;

        private UpdateTransaction(Consumer<UpdateTransaction> onCommit) {
            mOnCommit = onCommit;

            mReloadedIndexPaths = Lists.newArrayList();
            mDeletedIndexPaths = Lists.newArrayList();
            mInsertedIndexPaths = Lists.newArrayList();
        }

        public UpdateTransaction reloadIndexPaths(List<IndexPath> indexPaths) {
            if (indexPaths == null) {
                throw new IllegalArgumentException("List of reloaded index paths is null.");
            }

            mReloadedIndexPaths = indexPaths;
            return this;
        }

        public UpdateTransaction deleteIndexPaths(List<IndexPath> indexPaths) {
            if (indexPaths == null) {
                throw new IllegalArgumentException("List of deleted index paths is null.");
            }

            mDeletedIndexPaths = indexPaths;
            return this;
        }

        public UpdateTransaction insertIndexPaths(List<IndexPath> indexPaths) {
            if (indexPaths == null) {
                throw new IllegalArgumentException("List of inserted index paths is null.");
            }

            mInsertedIndexPaths = indexPaths;
            return this;
        }

        public List<IndexPath> getReloadedIndexPaths() {
            return mReloadedIndexPaths;
        }

        public List<IndexPath> getDeletedIndexPaths() {
            return mDeletedIndexPaths;
        }

        public List<IndexPath> getInsertedIndexPaths() {
            return mInsertedIndexPaths;
        }

        public void commit() {
            mOnCommit.accept(this);
        }
    }

    /**
     * Receives the span of a clicked content cell.
     */
    public interface OnTimeSpanClickListener {
        void onClick(TimeSpan airing);
    }

    /**
     * Receives the channel of a clicked gutter cell.
     */
    public interface OnChannelClickListener {
        void onClick(ChannelData data);
    }

    /**
     * Called when a play key is pressed and grid navigation did not handle it.
     */
    public interface OnPlayPressListener {
        void onPlayPressed();
    }
}
