/*
 * Fills the tabloManagerVM and castCoordinator fields of an existing MainMenuController.
 * injectMembers pulls one value from each provider and hands it to the matching static setter. A
 * caller can also use either setter alone to set one field without going through the providers.
 */
package com.raltania.tablo.mobile.ui.menu;

import com.raltania.tablo.ui.player.cast.CastCoordinator;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainMenuController_MembersInjector implements MembersInjector<MainMenuController> {
  private final Provider<TabloManagerViewModel> tabloManagerVMProvider;

  private final Provider<CastCoordinator> castCoordinatorProvider;

  public MainMenuController_MembersInjector(
      Provider<TabloManagerViewModel> tabloManagerVMProvider,
      Provider<CastCoordinator> castCoordinatorProvider) {
    this.tabloManagerVMProvider = tabloManagerVMProvider;
    this.castCoordinatorProvider = castCoordinatorProvider;
  }

  public static MembersInjector<MainMenuController> create(
      Provider<TabloManagerViewModel> tabloManagerVMProvider,
      Provider<CastCoordinator> castCoordinatorProvider) {
    return new MainMenuController_MembersInjector(tabloManagerVMProvider, castCoordinatorProvider);
  }

  @Override
  public void injectMembers(MainMenuController instance) {
    // The view model is fetched and assigned before the cast coordinator is requested, so if the
    // second provider throws, tabloManagerVM is already set.
    injectTabloManagerVM(instance, tabloManagerVMProvider.get());
    injectCastCoordinator(instance, castCoordinatorProvider.get());
  }

  public static void injectTabloManagerVM(MainMenuController instance,
      TabloManagerViewModel tabloManagerVM) {
    // Plain field write, so MainMenuController must keep this field visible to this package (not
    // private) for the assignment to compile.
    instance.tabloManagerVM = tabloManagerVM;
  }

  public static void injectCastCoordinator(MainMenuController instance,
      CastCoordinator castCoordinator) {
    instance.castCoordinator = castCoordinator;
  }
}
