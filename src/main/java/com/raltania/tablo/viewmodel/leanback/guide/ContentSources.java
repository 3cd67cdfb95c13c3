/*
 * Supplies the sub-menu options for the guide and scheduled screens as streams of Loaded lists.
 * Each stream emits a fixed default list taken from the matching view model. It is wrapped by
 * toLoaded, which converts errors through UserExceptions::fromException.
 */
package com.raltania.tablo.viewmodel.leanback.guide;

import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

final class ContentSources {

    private ContentSources() {
        // Hide constructor
    }

    // Guide sub-menu options

    public static Observable<Loaded<List<SubMenuOption>>>
    subscribeGuideSubMenuOptions(APIProvider contentProvider) {

        // distinctUntilChanged drops an emission that equals the previous one, so subscribers are
        // not refreshed twice with the same list.
        return Observable.just(GuideVM.DEFAULT_SUB_MENU_OPTION_LIST)
                .compose(new toLoaded<>(UserExceptions::fromException))
                .distinctUntilChanged();
    }

    public static Observable<Loaded<List<SubMenuOption>>>
    subscribeScheduledSubMenuOptions(APIProvider contentProvider) {

        return Observable.just(ScheduledVM.DEFAULT_SUB_MENU_OPTION_LIST)
                .compose(new toLoaded<>(UserExceptions::fromException))
                .distinctUntilChanged();
    }
}
