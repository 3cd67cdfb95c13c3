/*
 * Computes the diff between two show lists once, at construction, and keeps it together with the
 * new list so the adapter can adopt both at the same time. All diffing work happens while the
 * object is being built, which DiffUtil allows off the main thread. Later calls only return stored
 * results. Items are matched by path and compared with equals, the same rules the adapter's own
 * diff uses.
 */
package com.raltania.tablo.leanback.ui.showgrid;

import androidx.recyclerview.widget.DiffUtil;

import com.raltania.tablo.viewmodel.showgrid.ShowElementViewData;

import java.util.List;

public final class ShowGridViewAdapterDiffUtilResult<ShowViewDataType extends ShowElementViewData>
        extends DiffUtil.Callback {

    private List<ShowViewDataType> mPreviousList;
    private List<ShowViewDataType> mNextList;

    private DiffUtil.DiffResult mResult;

    public ShowGridViewAdapterDiffUtilResult(List<ShowViewDataType> previousList, List<ShowViewDataType> nextList) {
        mPreviousList = previousList;
        mNextList = nextList;

        // The lists must be assigned before this call, because DiffUtil reads them through the
        // callbacks below. The single-argument form detects moves, matching the adapter's own
        // diff.
        mResult = DiffUtil.calculateDiff(this);
    }

    @Override
    public int getOldListSize() {
        // A null list counts as zero items, so a diff from or to null gives only inserts or only
        // removals.
        return mPreviousList == null ? 0 : mPreviousList.size();
    }

    @Override
    public int getNewListSize() {
        return mNextList == null ? 0 : mNextList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        ShowViewDataType previousViewData = mPreviousList.get(oldItemPosition);
        ShowViewDataType nextViewData = mNextList.get(newItemPosition);

        return previousViewData.getPath().equals(nextViewData.getPath());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ShowViewDataType previousViewData = mPreviousList.get(oldItemPosition);
        ShowViewDataType nextViewData = mNextList.get(newItemPosition);

        return previousViewData.equals(nextViewData);
    }

    /**
     * The adapter stores this as its new list, which is why the diff and the list must come from
     * the same instance.
     */
    public List<ShowViewDataType> getLatestList() {
        return mNextList;
    }

    public DiffUtil.DiffResult getResult() {
        return mResult;
    }

}
