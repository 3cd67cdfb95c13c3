/*
 * Fills PlayerActivity's mainVM and castCoordinator fields. injectMembers draws one value from
 * each of its two providers, main view model first, and routes each through a static setter that
 * only assigns the field. Those setters let a caller set one field alone.
 */
package com.raltania.tablo.mobile.ui.player;

import com.raltania.tablo.ui.player.cast.CastCoordinator;
import com.raltania.tablo.viewmodel.main.MainViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PlayerActivity_MembersInjector implements MembersInjector<PlayerActivity> {
  private final Provider<MainViewModel> mainVMProvider;

  private final Provider<CastCoordinator> castCoordinatorProvider;

  public PlayerActivity_MembersInjector(
      Provider<MainViewModel> mainVMProvider,
      Provider<CastCoordinator> castCoordinatorProvider) {
    this.mainVMProvider = mainVMProvider;
    this.castCoordinatorProvider = castCoordinatorProvider;
  }

  public static MembersInjector<PlayerActivity> create(Provider<MainViewModel> mainVMProvider,
      Provider<CastCoordinator> castCoordinatorProvider) {
    return new PlayerActivity_MembersInjector(mainVMProvider, castCoordinatorProvider);
  }

  @Override
  public void injectMembers(PlayerActivity instance) {
    // If the cast coordinator provider throws after this line, mainVM has already been replaced on
    // the instance.
    injectMainVM(instance, mainVMProvider.get());
    injectCastCoordinator(instance, castCoordinatorProvider.get());
  }

  public static void injectMainVM(PlayerActivity instance, MainViewModel mainVM) {
    // Direct field write; mainVM must stay non-private for this to compile.
    instance.mainVM = mainVM;
  }

  public static void injectCastCoordinator(PlayerActivity instance,
      CastCoordinator castCoordinator) {
    instance.castCoordinator = castCoordinator;
  }
}
