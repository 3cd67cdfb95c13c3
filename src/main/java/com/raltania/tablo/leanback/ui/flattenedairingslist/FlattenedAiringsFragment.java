/*
 * Hosts the airings list screen and forwards its data to a FlattenedAiringsFragmentView. The
 * fragment creates that view in onCreateView, then in onViewCreated asks the subclass for a title
 * breadcrumb and hands it to the view. Subclasses push their adapter and sectioned data through
 * setListAdapter and setViewDataList. Both only forward to the view, so they must run after
 * onCreateView. setListAdapter must also come before setViewDataList, because the view's data
 * setter uses the header decoration that the adapter setter creates.
 */
package com.raltania.tablo.leanback.ui.flattenedairingslist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.viewmodel.common.airings.FlattenedAiringViewData;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.recordings.recent.DateSectionViewData;
import com.raltania.tablo.viewmodel.types.SectionedList;

import java.util.List;

/**
 * A fragment that shows a vertical list of flattened airings.
 *
 * @param <FlattenedAiring> The type of flattened airing this fragment will display vertically.
 */
public abstract class FlattenedAiringsFragment<FlattenedAiring extends FlattenedAiringViewData>
    extends LeanbackFragment {

    private FlattenedAiringsFragmentView<FlattenedAiring> mView;

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup parentView, Bundle savedInstanceState) {
        mView = new FlattenedAiringsFragmentView<>(inflater.getContext());
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<LocalizedString> crumbs = onCreateTitleBreadcrumb();
        // A null or empty breadcrumb fails fast with the list's string form in the message,
        // instead of showing a screen with no title.
        if (crumbs == null || crumbs.size() < 1) {
            throw new IllegalArgumentException(
                "Title breadcrumb must have at least one element: '" + ListUtil.toString(crumbs)
                    + "'");
        }
        mView.setTitleBreadcrumb(crumbs);

    }

    protected abstract List<LocalizedString> onCreateTitleBreadcrumb();

    /**
     * Forwards to the view, which requires an adapter to be set already; call setListAdapter
     * first.
     */
    protected void setViewDataList(SectionedList<DateSectionViewData, FlattenedAiring> airings) {
        mView.setAiringsViewData(airings);
    }

    protected void setListAdapter(FlattenedAiringsListAdapter<FlattenedAiring> adapter) {
        mView.setAiringsAdapter(adapter);
    }

    protected FlattenedAiringsFragmentView<FlattenedAiring> getFragmentView() {
        return mView;
    }
}
