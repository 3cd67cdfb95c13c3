/*
 * Sub-menu for scheduled recordings. It turns the ScheduledVM state stream into SubMenuViewData,
 * using only Ready states. It then maps each chosen option to a child fragment: a show grid
 * filtered to scheduled shows, or the coming-soon airings list. Both hooks override
 * SubMenuFragment.
 */
package com.raltania.tablo.leanback.ui.guide.scheduled;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.guide.comingsoon.ComingSoonAiringsFragmentLeanback;
import com.raltania.tablo.leanback.ui.guide.shows.GuideShowsFragmentLeanback;
import com.raltania.tablo.leanback.ui.submenu.SubMenuFragment;
import com.raltania.tablo.viewmodel.common.BreadCrumb;
import com.raltania.tablo.viewmodel.leanback.guide.ScheduledVM;
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuViewData;

import io.reactivex.rxjava3.core.Observable;

public final class ScheduledContentFragmentLeanback extends SubMenuFragment {

    private ScheduledVM mViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before onSubscribeViewData, which dereferences mViewModel.
        mViewModel = TabloViewModelProviders.of(this).get(ScheduledVM.class);
    }

    @Override
    protected Observable<SubMenuViewData> onSubscribeViewData() {
        // Loading and Error states are dropped, so the menu only updates once data is Ready. The
        // cast after the filter cannot fail.
        return mViewModel.getState()
                .filter(state -> state instanceof ScheduledVM.State.Ready)
                .cast(ScheduledVM.State.Ready.class)
                .map(ScheduledVM.State.Ready::getViewData)
                .map(viewData -> new SubMenuViewData(viewData.getSubMenuOptionList()));
    }

    @Override
    protected Fragment onCreateFragmentForSubMenuOption(SubMenuOption subMenuOption) {
        // Options are matched by identity (==), so only the exact constant instances from
        // ScheduledVM are recognised, not equal copies.
        if (subMenuOption == ScheduledVM.OPTION_ALL) {
            BreadCrumb breadCrumb = new BreadCrumb("Scheduled", "All");
            // Show grid config: every show type and qualifier, limited to the SCHEDULED state,
            // with a breadcrumb of Scheduled > All.
            GuideShowsVM.Config config = new GuideShowsVM.Config(breadCrumb, GuideShowsVM.ShowTypeFilter.ALL,
                    GuideShowsVM.ScheduleStateFilter.SCHEDULED, GuideShowsVM.QualifierFilter.ALL);
            return GuideShowsFragmentLeanback.create(config);
        } else if (subMenuOption == ScheduledVM.OPTION_COMING_SOON) {
            return ComingSoonAiringsFragmentLeanback.create();
        } else {
            // Any option other than the two constants throws, so adding an option to ScheduledVM
            // needs a matching branch here.
            throw new IllegalArgumentException("Unknown SubMenuOption: " + subMenuOption);
        }
    }

    public static Bundle createArguments() {
        return new Bundle();
    }

    /**
     * Sets an empty arguments bundle, so no state is passed into this fragment.
     */
    public static ScheduledContentFragmentLeanback create() {
        Bundle args = createArguments();
        ScheduledContentFragmentLeanback fragment = new ScheduledContentFragmentLeanback();
        fragment.setArguments(args);
        return fragment;
    }
}
