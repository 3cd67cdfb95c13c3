/*
 * Shows the recordings sub-menu once RecordingsVM reports Ready, turning its option list into
 * sub-menu data and building a child fragment for whichever option is picked. The recent option
 * opens the recent airings screen. Every other option opens the recorded shows screen with a
 * matching filter.
 */
package com.raltania.tablo.leanback.ui.recordings;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.raltania.rx.transformers.distinctUntilChangedClass;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.recordings.recent.RecentRecordedAiringsFragmentLeanback;
import com.raltania.tablo.leanback.ui.recordings.shows.RecordedShowsFragmentLeanback;
import com.raltania.tablo.leanback.ui.submenu.SubMenuFragment;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuViewData;
import com.raltania.tablo.viewmodel.recordings.RecordingsVM;
import com.raltania.tablo.viewmodel.recordings.shows.RecordedShowsVM;

import io.reactivex.rxjava3.core.Observable;

import timber.log.Timber;

public final class RecordingsContentFragmentLeanback extends SubMenuFragment {

    private RecordingsVM mViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onSubscribeViewData dereferences this field, so it must not be called before onCreate.
        mViewModel = TabloViewModelProviders.of(this).get(RecordingsVM.class);
    }

    @NonNull
    @Override
    protected Observable<SubMenuViewData> onSubscribeViewData() {
        // Loading and Error states are filtered out and emit nothing, so the sub-menu only changes
        // when a Ready state arrives. Each Ready state is reduced to its option list.
        return mViewModel.getState()
                .compose(new distinctUntilChangedClass<>())
                .filter(state -> state instanceof RecordingsVM.State.Ready)
                .cast(RecordingsVM.State.Ready.class)
                .map(RecordingsVM.State.Ready::getViewData)
                .map(recordingsViewData ->
                        new SubMenuViewData(recordingsViewData.getSubMenuOptionList()));
    }

    @Override
    protected Fragment onCreateFragmentForSubMenuOption(SubMenuOption subMenuOption) {
        // Options are compared by identity with the constants on RecordingsVM, so only those exact
        // instances match.
        return subMenuOption == RecordingsVM.OPTION_RECENT
                ? RecentRecordedAiringsFragmentLeanback.create()
                : RecordedShowsFragmentLeanback.create(filterOptionForSubMenuOption(
                subMenuOption));
    }

    @NonNull
    private static RecordedShowsVM.FilterOption filterOptionForSubMenuOption(
            SubMenuOption subMenuOption) {
        // Maps an option to a shows filter. Any unrecognised option is logged and falls back to
        // ALL, so the result is never null.
        if (subMenuOption == RecordingsVM.OPTION_ALL) {
            return RecordedShowsVM.FilterOption.ALL;
        } else if (subMenuOption == RecordingsVM.OPTION_TV_SHOWS) {
            return RecordedShowsVM.FilterOption.TV_SHOWS;
        } else if (subMenuOption == RecordingsVM.OPTION_MOVIES) {
            return RecordedShowsVM.FilterOption.MOVIES;
        } else if (subMenuOption == RecordingsVM.OPTION_SPORTS) {
            return RecordedShowsVM.FilterOption.SPORTS;
        } else {
            Timber.w("onCreateFragmentForSubMenuOption: Unrecognised SubMenuOption: "
                    + subMenuOption + ", defaulting to FilterOption.ALL");
            return RecordedShowsVM.FilterOption.ALL;
        }
    }
}
