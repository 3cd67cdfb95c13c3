/*
 * Adapts a sectioned list of airings for a vertical list with date headers. setViewDataList
 * flattens the input into item and section lists and applies a DiffUtil diff. A subclass creates
 * item holders, and this class binds data and click or key listeners to them. The header side
 * gives each position the index of its item's date section as the header id. It binds the section
 * label as the header text by matching the item's date against the section dates.
 */
package com.raltania.tablo.leanback.ui.flattenedairingslist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsHeaderViewHolder;
import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemView;
import com.raltania.tablo.leanback.ui.flattenedairingslist.item.FlattenedAiringsItemViewHolder;
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerViewHeaderAdapter;
import com.raltania.tablo.viewmodel.common.airings.FlattenedAiringViewData;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.recordings.recent.DateSectionViewData;
import com.raltania.tablo.viewmodel.types.SectionedList;

import java.util.Date;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} used to display {@link FlattenedAiringViewData} objects.
 *
 * @param <FlattenedAiring> The type of cell or item that the adapter will display.
 */
public abstract class FlattenedAiringsListAdapter<FlattenedAiring extends FlattenedAiringViewData>
    extends RecyclerView.Adapter<FlattenedAiringsItemViewHolder<FlattenedAiring>>
    implements VerticalRecyclerViewHeaderAdapter<FlattenedAiringsHeaderViewHolder> {

    /**
     * Sections in the order flattenSection yields; a section's index here is its header id.
     */
    private List<DateSectionViewData> mSectionList = Lists.newArrayList();
    /**
     * Its positions are adapter positions.
     */
    private List<FlattenedAiring> mViewDataList = Lists.newArrayList();
    private FlattenedAiringsItemView.OnItemClickedListener<FlattenedAiring> mOnItemClickedListener;
    private FlattenedAiringsItemView.OnItemKeyPressedListener<FlattenedAiring>
        mOnItemKeyPressedListener;

    /**
     * Both fields are replaced before dispatch, because dispatchUpdatesTo triggers notify calls
     * that may read the count and bind from the new list. The diff runs on the calling thread.
     */
    public void setViewDataList(SectionedList<DateSectionViewData, FlattenedAiring> sectionList) {
        List<FlattenedAiring> oldItems = mViewDataList;
        List<FlattenedAiring> newItems = sectionList.flatten();

        mViewDataList = newItems;
        mSectionList = sectionList.flattenSection();
        calculateDiff(oldItems, newItems)
            .dispatchUpdatesTo(this);
    }

    /**
     * Items count as the same airing when their airing paths are equal, and as unchanged when
     * equals holds. An airing whose fields changed but whose path did not is dispatched as a
     * change, not as a removal and an insertion. A null list counts as empty.
     */
    private static <FlattenedAiring extends FlattenedAiringViewData>
    DiffUtil.DiffResult calculateDiff(
        List<FlattenedAiring> previousList,
        List<FlattenedAiring> nextList) {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return previousList == null ? 0 : previousList.size();
            }

            @Override
            public int getNewListSize() {
                return nextList == null ? 0 : nextList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                FlattenedAiringViewData previousItem = previousList.get(oldItemPosition);
                FlattenedAiringViewData newItem = nextList.get(newItemPosition);

                return previousItem.getAiringPath().equals(newItem.getAiringPath());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                FlattenedAiringViewData previousItem = previousList.get(oldItemPosition);
                FlattenedAiringViewData newItem = nextList.get(newItemPosition);

                return previousItem.equals(newItem);
            }
        });
    }

    public void setOnItemClickedListener(
        FlattenedAiringsItemView.OnItemClickedListener<FlattenedAiring> onItemClickedListener) {
        mOnItemClickedListener = onItemClickedListener;
    }

    public void setOnItemKeyPressedListener(
        FlattenedAiringsItemView.OnItemKeyPressedListener<FlattenedAiring>
            onItemKeyPressedListener) {
        mOnItemKeyPressedListener = onItemKeyPressedListener;
    }

    @Override
    public FlattenedAiringsItemViewHolder<FlattenedAiring> onCreateViewHolder(
        ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    protected abstract FlattenedAiringsItemViewHolder<FlattenedAiring> createItemViewHolder(
        ViewGroup parent, int viewType);

    /**
     * Listeners are attached on every bind only when set, so a holder recycled from a time with no
     * listener keeps none.
     */
    @Override
    public void onBindViewHolder(FlattenedAiringsItemViewHolder<FlattenedAiring> holder,
                                 int position) {
        holder.bindViewData(mViewDataList.get(position));
        if (mOnItemClickedListener != null) {
            holder.getView().setOnItemClickedListener(mOnItemClickedListener);
        }

        if (mOnItemKeyPressedListener != null) {
            holder.getView().setOnItemKeyPressedListener(mOnItemKeyPressedListener);
        }
    }

    @Override
    public void onViewRecycled(FlattenedAiringsItemViewHolder<FlattenedAiring> holder) {
        super.onViewRecycled(holder);
        holder.unbindViewData();
        if (mOnItemClickedListener != null) {
            holder.getView().setOnItemClickedListener(null);
        }
        if (mOnItemKeyPressedListener != null) {
            holder.getView().setOnItemKeyPressedListener(null);
        }

    }

    @Override
    public int getItemCount() {
        return mViewDataList.size();
    }

    @Override
    public long getHeaderId(int position) {
        return getSectionIndex(position);
    }

    @Override
    public FlattenedAiringsHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View headerView = LayoutInflater.from(parent.getContext()).inflate(
            R.layout.leanback_view_flattened_airings_list_item_header, parent, false);
        return new FlattenedAiringsHeaderViewHolder(headerView);
    }

    @Override
    public void onBindHeaderViewHolder(
        FlattenedAiringsHeaderViewHolder holder, int position) {
        // The label comes from the section of the item at this position.
        holder.setHeaderText(getSectionFor(mViewDataList.get(position)));
    }

    /**
     * Returns an empty label when the item has no date or no section matches.
     */
    private Localizable getSectionFor(FlattenedAiring item) {
        if (!item.getDateSection().isPresent()) {
            return new LocalizedString("");
        }

        Date date = item.getDateSection().get();

        for (DateSectionViewData sectionViewData : mSectionList) {
            // Dates are compared by value, so a section matches when the item's date equals the
            // section's date.
            if (date.equals(sectionViewData.getDate())) {
                return sectionViewData.getLabel();
            }
        }

        return new LocalizedString("");
    }

    /**
     * Linear scan of the sections; if two sections share a date, the first one wins.
     */
    private long getSectionIndex(int position) {
        FlattenedAiring item = mViewDataList.get(position);
        Optional<Date> dateOrNull = item.getDateSection();
        if (!dateOrNull.isPresent()) {
            return -1;
        }

        Date date = dateOrNull.get();
        for (int i = 0; i < mSectionList.size(); i++) {
            if (date.equals(mSectionList.get(i).getDate())) {
                return i;
            }
        }

        return -1;
    }

}
