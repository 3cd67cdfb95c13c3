/*
 * Builds one section of the recorded show details screen: a show title, a horizontal list of
 * recorded airings, and an airing details view, with focus moving vertically between the list and
 * the details view. The constructors inflate the layout, wire a ChildFocusHelper over the list and
 * details view, and build the adapter, whose bound items report play requests through the key and
 * click listeners. The enclosing stack calls onStackAnimationStarted and
 * onUpdateAppearanceForStackAnimation to fade the title and to grow and slide the list as the
 * section gains or loses focus. focusSearch and scrollToAiring keep the adapter's details-selected
 * state in step with where focus lands, and each listener is optional and null-checked before use.
 */
package com.raltania.tablo.leanback.ui.recordings.showdetails;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.recordings.airings.RecordedAiringListAdapter;
import com.raltania.tablo.leanback.ui.recordings.airings.RecordedAiringRecyclerView;
import com.raltania.tablo.leanback.ui.recordings.airings.RecordedAiringViewHolder;
import com.raltania.tablo.leanback.ui.recordings.showdetails.airingdetails.RecordedAiringDetailsView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.leanback.ui.widgets.list.HorizontalRecyclerViewHeaderDecoration;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.recordings.RecordedAiringElementViewData;
import com.raltania.tablo.viewmodel.recordings.Season;
import com.raltania.tablo.viewmodel.recordings.airingdetails.RecordedAiringDetailsVM;
import com.raltania.tablo.viewmodel.types.SectionedList;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

public final class RecordedShowDetailsAiringSection extends FrameLayout implements RecordedShowDetailsView.ShowDetailsContentSection {
    /**
     * The inflated layout must provide every id looked up in init and setupAiringRecyclerView,
     * because the fields are assigned from findViewById and used without null checks.
     */
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_recorded_show_details_airing_section;
    private static final long SHOW_TITLE_ANIMATION_DURATION_MS = 300L;
    /**
     * Milliseconds that scrollToAiring waits before moving focus into the list when it is asked to
     * select the item.
     */
    private static final long AIRING_DETAILS_VIEW_FOCUSED_DELAY = 500;

    private ViewGroup mShowTitleWrapper;
    private TextView mShowTitleView;
    private ViewGroup mAiringListWrapper;
    private RecordedAiringRecyclerView mAiringRecyclerView;
    private RecordedAiringListAdapter mAiringAdapter;
    private RecordedAiringDetailsView mAiringDetailsView;
    private HorizontalRecyclerViewHeaderDecoration mAiringHeaderDecoration;
    private OnFocusedAiringChangedListener mOnFocusedAiringChangedListener;
    private OnAiringDetailsFocusedListener mOnAiringDetailsFocusedListener;

    // Animation variables
    private ValueAnimator mShowTitleAnimator;
    /**
     * Top padding given to the recycler when the section is fully focused; it is interpolated down
     * to zero when focus leaves.
     */
    private int mAiringListSlideDownAmount;
    /**
     * The list wrapper height is interpolated between this and mMaxAiringListHeight during stack
     * animations.
     */
    private int mMinAiringListHeight;
    private int mMaxAiringListHeight;

    private int mItemHorizontalSpacing;
    private OnPlayAiringListener mOnPlayAiringListener;
    /**
     * Decides which of the list or details view receives focus, both for focus searches and for
     * focus entering this section.
     */
    private ChildFocusHelper mChildFocusHelper;

    public RecordedShowDetailsAiringSection(Context context) {
        super(context);
        init();
    }

    public RecordedShowDetailsAiringSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordedShowDetailsAiringSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordedShowDetailsAiringSection(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared by every constructor; lookups must follow inflate, and the spacing must be read
     * before setupAiringRecyclerView applies it to the recycler, or the recycler would get zero
     * spacing.
     */
    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        Resources resources = getResources();
        (mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override
            public List<View> getChildren() {
                // The children are returned as the recycler first, then the details view. The
                // fields are read when the helper calls this, not when the delegate is created, so
                // it still sees mAiringRecyclerView, which is assigned later in init.
                return Lists.newArrayList(new View[]{mAiringRecyclerView, mAiringDetailsView});
            }
        })).setOrientation(ChildFocusHelper.Orientation.VERTICAL);

        mItemHorizontalSpacing = Math.round(resources.getDimension(R.dimen.recorded_airing_list_item_margin));

        mAiringListWrapper = findViewById(R.id.airingListWrapper);
        mAiringDetailsView = findViewById(R.id.airingDetails);

        mShowTitleWrapper = findViewById(R.id.showTitleWrapper);
        mShowTitleView = findViewById(R.id.showTitle);
        setupAiringRecyclerView();
        int listExpandAmount = (int) getResources().getDimension(R.dimen.recorded_show_details_airing_list_expanded_amount);
        mAiringListSlideDownAmount = (int) getResources().getDimension(R.dimen.recorded_show_details_airing_list_slide_down_amount);
        mMinAiringListHeight = (int) getResources().getDimension(R.dimen.recorded_show_details_airing_list_normal_height);
        // For example, a normal height of 200 px and an expand amount of 80 px give a maximum
        // height of 280 px.
        mMaxAiringListHeight = mMinAiringListHeight + listExpandAmount;
    }

    /**
     * Only acts while the recycler has no selection, so later calls never move a selection the
     * user already made. With selectedItem true, it waits AIRING_DETAILS_VIEW_FOCUSED_DELAY and
     * then pulls focus into the list, but only if the enclosing RecordedShowDetailsView still
     * holds focus at that time.
     */
    public void scrollToAiring(ObjectPath airingPath, boolean selectedItem) {
        int itemPosition = mAiringAdapter.getItemPositionFor(airingPath);
        if (mAiringRecyclerView.getSelectedPosition() == RecyclerView.NO_POSITION) {
            mAiringRecyclerView.setSelectedPosition(itemPosition);
            if (selectedItem) {
                mAiringRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View content = ViewUtil.findFirstParentWithType(mAiringRecyclerView, RecordedShowDetailsView.class);
                        // Focus may have left the details screen during the delay; in that case
                        // nothing is focused or reported.
                        if(content != null && content.hasFocus()){
                            mAiringRecyclerView.requestFocus();
                            mAiringDetailsView.setFocusChildView(true);
                            if (mOnAiringDetailsFocusedListener != null) {
                                mOnAiringDetailsFocusedListener.onAiringDetailsFocused();
                            }
                            updateAiringDetailsViewSelectedState(true);
                        }
                    }
                }, AIRING_DETAILS_VIEW_FOCUSED_DELAY);
            }
        }
    }

    /**
     * Delegates to the adapter, so the result reflects whatever content setAiringListContent last
     * supplied.
     */
    public Observable<Boolean> airingListIsDisplayReady() {
        return mAiringAdapter.airingListIsDisplayReady();
    }

    /**
     * Sets the listener to be notified when a different airing has been focused.
     */
    public void setOnFocusedAiringChangedListener(OnFocusedAiringChangedListener focusedAiringChangedListener) {
        mOnFocusedAiringChangedListener = focusedAiringChangedListener;
    }

    /**
     * Sets the listener to be notified when the airing details view has been focused.
     */
    public void setOnAiringDetailsFocusedListener(OnAiringDetailsFocusedListener listener) {
        mOnAiringDetailsFocusedListener = listener;
    }

    /**
     * The header decoration is invalidated before the adapter receives the new sectioned list, so
     * headers are not drawn from the previous sections.
     */
    public void setAiringListContent(SectionedList<Optional<Season>, RecordedAiringElementViewData> showAirings) {
        mAiringHeaderDecoration.invalidate();
        mAiringAdapter.setViewDatas(showAirings);
    }

    public void setShowTitle(String title) {
        mShowTitleView.setText(title);
    }

    public void setOnPlayAiringListener(OnPlayAiringListener onPlayAiringListener) {
        mOnPlayAiringListener = onPlayAiringListener;
    }

    /**
     * The caller owns the returned Disposable and must dispose it to unbind the details view from
     * the view model.
     */
    public Disposable bindAiringViewModel(RecordedAiringDetailsVM vm) {
        return mAiringDetailsView.bindViewModel(vm);
    }

    /**
     * The adapter must exist before the header decoration, which is built from it, and before it
     * is set on the recycler.
     */
    private void setupAiringRecyclerView() {
        mAiringAdapter = createAiringAdapter();
        mAiringRecyclerView = findViewById(R.id.recorded_airing_recycler_view);
        mAiringRecyclerView.setHorizontalSpacing(mItemHorizontalSpacing);
        mAiringRecyclerView.setAdapter(mAiringAdapter);
        mAiringHeaderDecoration = new HorizontalRecyclerViewHeaderDecoration(mAiringAdapter);
        mAiringRecyclerView.addItemDecoration(mAiringHeaderDecoration);
        mAiringRecyclerView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                // A null child means the selection was cleared, and nothing is reported. Both the
                // report and the adapter's selectItemFor call happen only while a focused-airing
                // listener is set.
                if (child != null && mOnFocusedAiringChangedListener != null) {
                    RecordedAiringViewHolder holder = (RecordedAiringViewHolder) child;
                    mOnFocusedAiringChangedListener.onFocusedAiringChanged(holder.getViewData());
                    mAiringAdapter.selectItemFor(holder);
                }
            }
        });
        // Forwards the recycler's start and stop requests straight to the adapter, which holds the
        // item views being animated.
        mAiringRecyclerView.setTunerAnimationController(new RecordedAiringRecyclerView.TunerAnimationController() {
            @Override
            public void startTunerAnimator() {
                mAiringAdapter.startTunerAnimator();
            }

            @Override
            public void stopTunerAnimator() {
                mAiringAdapter.stopTunerAnimator();
            }
        });
    }

    /**
     * Each bound holder gets click and key listeners that capture that holder. They are removed
     * again in onViewRecycled.
     */
    private RecordedAiringListAdapter createAiringAdapter() {
        RecordedAiringListAdapter airingAdapter = new RecordedAiringListAdapter();
        airingAdapter.setOnViewBindingListener(new RecordedAiringListAdapter.OnViewBindingListener() {
            @Override
            public void onBindViewHolder(final RecordedAiringViewHolder holder, int position) {
                holder.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnPlayAiringListener != null) {
                            // The view data is read from the holder when the click happens, so it
                            // matches the holder's current binding.
                            mOnPlayAiringListener.onPlayAiring(holder.getViewData());
                        }
                    }
                });
                holder.getView().setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        // Either a click-style key or a playable key starts playback. The event is
                        // consumed only when a play listener exists; otherwise it falls through to
                        // default key handling.
                        if ((KeyEventUtil.isClick(event, 0) || KeyEventUtil.isPlayableKey(event, 0))
                                && mOnPlayAiringListener != null) {
                            handled = true;
                            mOnPlayAiringListener.onPlayAiring(holder.getViewData());
                        }
                        return handled;
                    }
                });
            }

            @Override
            public void onViewRecycled(RecordedAiringViewHolder holder) {
                // Clearing both listeners keeps a recycled view from firing play requests before
                // it is bound again.
                holder.getView().setOnClickListener(null);
                holder.getView().setOnKeyListener(null);
            }
        });
        return airingAdapter;
    }

    /**
     * Keeps the adapter's details-selected flag and the last focused item's selected state set to
     * the same value.
     */
    private void updateAiringDetailsViewSelectedState(boolean selected) {
        mAiringAdapter.setAiringDetailsViewSelectedState(selected);
        mAiringAdapter.updateLastFocusedItemSelectedState(selected);
    }

    @Override
    public void onStackAnimationStarted(final boolean focused, int currentIndex, int enterIndex) {
        // A running animator is cancelled first so that two animators never write the title margin
        // and alpha at once.
        if (mShowTitleAnimator != null && mShowTitleAnimator.isRunning()) {
            mShowTitleAnimator.cancel();
            mShowTitleAnimator = null;
        }
        // Captured once at the start. When unfocused, the margin grows from 0 to this height while
        // alpha falls from 1 to 0; for example, a 40 px title at fraction 0.5 gives a 20 px margin
        // and alpha 0.5. When focused, the margin stays 0 and alpha rises from 0 to 1.
        final int showTitleMarginTopMin = mShowTitleView.getMeasuredHeight();
        mShowTitleAnimator = ValueAnimator.ofFloat(0, 1f);
        mShowTitleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float interpValue = animation.getAnimatedFraction();
                float alpha;
                int topMargin = 0;
                if (focused) {
                    alpha = MathUtil.lerp(0f, 1f, interpValue);
                } else {
                    topMargin = MathUtil.lerp(0, showTitleMarginTopMin, interpValue);
                    alpha = MathUtil.lerp(1f, 0f, interpValue);
                }
                ((ViewGroup.MarginLayoutParams) mShowTitleWrapper.getLayoutParams()).topMargin = topMargin;
                // Changing topMargin inside the existing layout params does not trigger layout on
                // its own, hence the explicit request.
                mShowTitleWrapper.requestLayout();
                mShowTitleWrapper.setAlpha(alpha);
            }
        });
        mShowTitleAnimator.setDuration(SHOW_TITLE_ANIMATION_DURATION_MS);
        mShowTitleAnimator.start();
    }

    /**
     * Nothing needs finishing, because the title animator runs on its own timer and the list
     * appearance is fully set by the last update.
     */
    public void onStackAnimationFinished(boolean focused, int currentIndex, int enterIndex) {

    }

    @Override
    public void onUpdateAppearanceForStackAnimation(boolean focused, int currentIndex, int enterIndex, float interpValue) {
        int topPadding;
        int listHeight;
        // Focused moves from the normal state to the expanded one, and unfocused reverses it. For
        // example, with interpValue 0.5, a slide of 40, a minimum of 200 and a maximum of 280,
        // focused gives padding 20 and height 240.
        if (focused) {
            topPadding = MathUtil.lerp(0, mAiringListSlideDownAmount, interpValue);
            listHeight = MathUtil.lerp(mMinAiringListHeight, mMaxAiringListHeight, interpValue);
        } else {
            topPadding = MathUtil.lerp(mAiringListSlideDownAmount, 0, interpValue);
            listHeight = MathUtil.lerp(mMaxAiringListHeight, mMinAiringListHeight, interpValue);
        }

        mAiringRecyclerView.setPadding(mAiringRecyclerView.getPaddingStart(), topPadding, mAiringRecyclerView.getPaddingEnd(), mAiringRecyclerView.getPaddingBottom());
        ViewGroup.LayoutParams layoutParams = mAiringListWrapper.getLayoutParams();
        layoutParams.height = listHeight;
        // Setting the params again makes the wrapper apply the new height.
        mAiringListWrapper.setLayoutParams(layoutParams);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // The helper's answer is used unless the move is FOCUS_UP from inside the list; that case
        // goes to the default search so focus can leave the section upward. Landing on the details
        // view or its descendants marks it selected and notifies the listener, but only when a
        // listener is set. Every other outcome clears the selected state.
        View nextFocusView = mChildFocusHelper.focusSearch(focused, direction);
        if (nextFocusView != null && (!ViewUtil.isViewChildOf(focused, mAiringRecyclerView) || direction != View.FOCUS_UP)) {
            if (nextFocusView == mAiringDetailsView || ViewUtil.isViewChildOf(nextFocusView, mAiringDetailsView)) {
                if (mOnAiringDetailsFocusedListener != null) {
                    mOnAiringDetailsFocusedListener.onAiringDetailsFocused();
                    updateAiringDetailsViewSelectedState(true);
                    return nextFocusView;
                }
            }
            updateAiringDetailsViewSelectedState(false);
            return nextFocusView;
        }
        updateAiringDetailsViewSelectedState(false);
        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // The helper gets the first chance to place incoming focus; FrameLayout's default search
        // runs only when it does not take it.
        boolean handled = mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        if (!handled) {
            handled = super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        }
        return handled;
    }

    /**
     * A listener to notify an observer that playback of the selected airing has been requested.
     */
    public interface OnPlayAiringListener {
        /**
         * Receives the holder's view data from either a click or a click-style or playable key
         * press on an airing.
         */
        void onPlayAiring(RecordedAiringElementViewData airingData);
    }

    /**
     * A listener to notify an observer that the focus has moved to a different airing in the list.
     */
    public interface OnFocusedAiringChangedListener {
        /**
         * Called from the recycler's selection callback, and never for a cleared selection.
         */
        void onFocusedAiringChanged(RecordedAiringElementViewData airingData);
    }

    /**
     * A listener to notify an observer that the focus has moved to the selected airing details view.
     */
    public interface OnAiringDetailsFocusedListener {
        /**
         * Called both from focusSearch and from the delayed step in scrollToAiring.
         */
        void onAiringDetailsFocused();
    }
}
