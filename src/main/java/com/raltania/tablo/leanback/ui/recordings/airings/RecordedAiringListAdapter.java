package com.raltania.tablo.leanback.ui.recordings.airings;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.widgets.list.HorizontalRecyclerView;
import com.raltania.tablo.leanback.ui.widgets.list.HorizontalRecyclerViewHeaderAdapter;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.recordings.RecordedAiringElementViewData;
import com.raltania.tablo.viewmodel.recordings.Season;
import com.raltania.tablo.viewmodel.types.SectionedList;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;

/**
 * Adapter class for recorded airings {@link HorizontalRecyclerView}.
 */
public final class RecordedAiringListAdapter extends RecyclerView.Adapter<RecordedAiringViewHolder>
        implements HorizontalRecyclerViewHeaderAdapter<RecordedAiringHeaderViewHolder> {

    /**
     * Lets a caller hook extra work onto each bind and recycle; both calls run after the adapter's
     * own bind or unbind of the holder.
     */
    public interface OnViewBindingListener {
        void onBindViewHolder(RecordedAiringViewHolder holder, int position);
        void onViewRecycled(RecordedAiringViewHolder holder);
    }

    /**
     * Length in milliseconds of one pass of the tuner animation; with REVERSE repeat a full 0 to 1
     * to 0 cycle takes 4000 ms.
     */
    private static final long TUNER_ANIMATION_DURATION = 2000;

    // RecyclerView this Adapter is attached to.
    private HorizontalRecyclerView mRecyclerView;

    private OnViewBindingListener mBindingListener;

    // Flattened list of the view data shown by this Adapter.
    private List<RecordedAiringElementViewData> mViewDatas = Lists.newArrayList();

    // View data grouped by season.  The sections are used for the header of each group.
    private SectionedList<Optional<Season>, RecordedAiringElementViewData> mSectionedList = SectionedList.createEmpty();

    /**
     * One animator is shared by every cell, so all tuner icons animate in step; it is created at
     * field initialization, before the constructor starts it.
     */
    private ValueAnimator mTunerAnimator = createCurrentlyRecordingAnimator();

    // Live stream will emit event as soon as airing list in Adapter finished set.
    // This will be set in setViewDatas() function.
    private BehaviorSubject<Boolean> mListIsDisplayReady;

    // Object path of latest item selected
    private ObjectPath mLastSelectedObjectPath;

    /**
     * Starts false; every bound cell gets this same subject, so one onNext reaches all visible
     * cells.
     */
    private BehaviorSubject<Boolean> mAiringDetailsViewSelected;

    public RecordedAiringListAdapter() {
        // The animator runs from construction, even before the list is attached to a window.
        mTunerAnimator.start();
        // A BehaviorSubject replays its latest value, so a subscriber arriving after setViewDatas
        // still sees true.
        mListIsDisplayReady = BehaviorSubject.createDefault(false);
        mAiringDetailsViewSelected = BehaviorSubject.createDefault(false);
    }

    @Override
    public RecordedAiringViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecordedAiringCellView cardView = new RecordedAiringCellView(parent.getContext());
        RecordedAiringViewHolder viewHolder = new RecordedAiringViewHolder(cardView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecordedAiringViewHolder viewHolder, int position) {
        RecordedAiringElementViewData viewData = mViewDatas.get(position);
        // The shared selected-state stream is handed over before the view data is bound.
        viewHolder.setAiringDetailsViewSelectedState(mAiringDetailsViewSelected);
        viewHolder.bindViewData(viewData);
        viewHolder.setTunedChannelAnimator(mTunerAnimator);

        if (mBindingListener != null) {
            mBindingListener.onBindViewHolder(viewHolder, position);
        }
    }

    @Override
    public void onViewRecycled(RecordedAiringViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the holder's view data, so getViewData() returns null for a recycled holder.
        holder.unbindViewData();

        if (mBindingListener != null) {
            mBindingListener.onViewRecycled(holder);
        }
    }

    @Override
    public RecordedAiringHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.leanback_view_recorded_airing_header_cell, parent, false);
        return new RecordedAiringHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecordedAiringHeaderViewHolder viewHolder, int position) {
        // Looks the item up by equality across the whole list, so two equal items both take the
        // season of the first match.
        final Optional<Season> sectionFor = getSectionFor(mViewDatas.get(position));
        // Items with no season, or a season with no title, get an empty header title.
        final String title = sectionFor.isPresent() && sectionFor.get().getTitle().isPresent() ?
                sectionFor.get().getTitle().get().getLocalizedString(viewHolder.itemView.getContext())
                : "";

        viewHolder.setSeasonTitle(title);
    }

    @Override
    public long getHeaderId(int position) {
        // Header ids are section indexes, so items in the same season share a header; an item
        // whose season is not among the sections gets -1.
        return getSectionIndex(position);
    }

    @Override
    public int getItemCount() {
        return mViewDatas.size();
    }

    /**
     * Called when this Adapter is attached to a RecyclerView.  This is used to save the RecyclerView.
     *
     * @param recyclerView HorizontalRecyclerView that uses this Adapter.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The cast throws ClassCastException for any RecyclerView that is not a
        // HorizontalRecyclerView.
        mRecyclerView = (HorizontalRecyclerView) recyclerView;
    }
    /**
     * Set the recorded airings to be shown.  The sections are flattened into a single list
     * and the changes are dispatched to this Adapter.
     *
     * @param sectionedList Future list of views, grouped by season.
     */
    public void setViewDatas(SectionedList<Optional<Season>, RecordedAiringElementViewData> sectionedList) {
        // Capture the previous state.
        final List<RecordedAiringElementViewData> previousList = mViewDatas;
        // The flattened list replaces the old one wholesale, so positions are indexes into this
        // list.
        final List<RecordedAiringElementViewData> nextList = sectionedList.flatten();
        final DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return previousList.size();
                    }

                    @Override
                    public int getNewListSize() {
                        // A null flattened list is diffed as empty, but it is still stored in
                        // mViewDatas below.
                        return nextList == null ? 0 : nextList.size();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldPos, int newPos) {
                        final RecordedAiringElementViewData oldViewData = previousList.get(oldPos);
                        final RecordedAiringElementViewData newViewData = nextList.get(newPos);

                        // Identity is the object path: the same path at a new position is a move,
                        // not a remove and insert.
                        return oldViewData.getPath().equals(newViewData.getPath());
                    }

                    @Override
                    public boolean areContentsTheSame(int oldPos, int newPos) {
                        final RecordedAiringElementViewData oldViewData = previousList.get(oldPos);
                        final RecordedAiringElementViewData newViewData = nextList.get(newPos);

                        // Full equality decides whether a kept item is rebound with new content.
                        return oldViewData.equals(newViewData);
                    }
                });

        // Both fields must hold the new data before the dispatch, since the notifications rebind
        // and recompute headers from them.
        mViewDatas = nextList;
        mSectionedList = sectionedList;

        diffResult.dispatchUpdatesTo(this);
        // Emitted on every call, including when nothing changed.
        mListIsDisplayReady.onNext(true);
    }

    public void setOnViewBindingListener(RecordedAiringListAdapter.OnViewBindingListener listener) {
        mBindingListener = listener;
    }

    /**
     * Call this to start animation for tuner icon.
     */
    public void startTunerAnimator() {
        // Called when the list attaches to a window; restarting a running animator starts it over
        // from the beginning.
        mTunerAnimator.start();
    }

    public void stopTunerAnimator() {
        // Cancel leaves the animated value where it stopped.
        mTunerAnimator.cancel();
    }

    public Observable<Boolean> airingListIsDisplayReady() {
        return mListIsDisplayReady;
    }

    public void selectItemFor(RecordedAiringViewHolder viewHolder) {
        if (viewHolder != null) {
            // A holder that is not bound (getViewData() null) makes this throw
            // NullPointerException.
            mLastSelectedObjectPath = viewHolder.getViewData().getPath();
        }
    }

    public void selectItemFor(ObjectPath path) {
        // The path is only kept when its cell currently has a view holder, so paths that are off
        // screen or absent are ignored.
        if (path != null && getViewHolderFor(path).isPresent()) {
            mLastSelectedObjectPath = path;
        }
    }

    public void updateLastFocusedItemSelectedState(boolean isSelected) {
        // Does nothing until something has been selected, or when the selected cell has no view
        // holder right now.
        if (mLastSelectedObjectPath != null) {
            final Optional<RecordedAiringViewHolder> lastSelectedHolder = getViewHolderFor(mLastSelectedObjectPath);
            if (lastSelectedHolder.isPresent()) {
                lastSelectedHolder.get().getView().setActivated(isSelected);
            }
        }
    }

    public void setAiringDetailsViewSelectedState(boolean isSelected) {
        mAiringDetailsViewSelected.onNext(isSelected);
    }

    public int getItemPositionFor(ObjectPath path) {
        // Linear scan by path; returns the first match.
        for (int i=0; i<mViewDatas.size(); ++i) {
            if (mViewDatas.get(i).getPath().equals(path)) {
                return i;
            }
        }

        // -1 means the path is not in the list.
        return -1;
    }

    public RecordedAiringElementViewData getViewData(int position) {
        return mViewDatas.get(position);
    }

    private Optional<RecordedAiringViewHolder> getViewHolderFor(ObjectPath path) {
        final int containerIndex = getItemPositionFor(path);
        // Needs the adapter to be attached; for position -1 or a cell that is not laid out this
        // finds no holder and gives absent.
        final RecordedAiringViewHolder vh = (RecordedAiringViewHolder) mRecyclerView.findViewHolderForAdapterPosition(containerIndex);
        if (vh != null) {
            return Optional.of(vh);
        }
        else {
            return Optional.absent();
        }
    }

    /**
     * Get the Optional(Season) section for the provided RecordedAiring view data.  The Season is
     * returned so the callee can determine a section header name.  Some RecordedAiring will have
     * Optional empty.  This is okay.
     *
     * @param card RecordedAiring view used to detect the section.
     * @return Section for this view.
     */
    private Optional<Season> getSectionFor(RecordedAiringElementViewData card) {
        // Stays absent when no item equals the card.
        Optional<Season> section = Optional.absent();
        for (RecordedAiringElementViewData item : mViewDatas) {
            if (item.equals(card)) {
                section = item.getSeason();
                break;
            }
        }
        return section;
    }

    /**
     * Get the index of the section (season) for the provided position.
     *
     * @param position Adapter position used to detect the section (season).
     * @return Index of the section (season).
     */
    private int getSectionIndex(int position) {
        final Optional<Season> section = mViewDatas.get(position).getSeason();
        // The section order sets the header ids, so reordering sections changes every id.
        final List<Optional<Season>> flattenedSection = mSectionedList.flattenSection();

        for (int i = 0; i < flattenedSection.size(); i++) {
            if (section.equals(flattenedSection.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private ValueAnimator createCurrentlyRecordingAnimator() {
        final ValueAnimator tunerAnimator = ValueAnimator.ofFloat(0f, 1f);
        tunerAnimator.setDuration(TUNER_ANIMATION_DURATION);
        // Repeats until cancelled, running forward then backward.
        tunerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        tunerAnimator.setRepeatMode(ValueAnimator.REVERSE);
        return tunerAnimator;
    }
}
