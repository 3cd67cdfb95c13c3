package com.raltania.tablo.viewmodel.recordings;

import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

/**
 * Exposes static methods that create Observables needed to supply RecordingsVM.States.
 */
@SuppressWarnings("WeakerAccess")
final class ContentSources {

  // Hide constructor. Only use static methods on this class.
  private ContentSources() {
  }

  /**
   * Creates an Observable that supplies the sub menu options
   * @param api The APIProvider used for fetching data.
   * @return Observable<Loaded<List<SubMenuOption>>>
   */
  public static Observable<Loaded<List<SubMenuOption>>> subscribeSubMenuOptions(final RecordingsVM.APIProvider api) {

    // The option list is fixed, so this emits one loaded value and completes; the api argument is
    // not read here.
    return Observable.just(RecordingsVM.DEFAULT_SUB_MENU_OPTION_LIST)
            .compose(new toLoaded<>(UserExceptions::fromException))
            .distinctUntilChanged();
  }
}
