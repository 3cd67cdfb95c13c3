/*
 * Dagger members injector for PlayerActivity: injectMembers pulls a MainViewModel from the
 * provider it was built with and assigns it to the activity's mainVM field through the static
 * injectMainVM, which callers can also use to set the field directly.
 */
package com.raltania.tablo.leanback.ui.player;

import com.raltania.tablo.viewmodel.main.MainViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PlayerActivity_MembersInjector implements MembersInjector<PlayerActivity> {
  private final Provider<MainViewModel> mainVMProvider;

  public PlayerActivity_MembersInjector(Provider<MainViewModel> mainVMProvider) {
    this.mainVMProvider = mainVMProvider;
  }

  public static MembersInjector<PlayerActivity> create(Provider<MainViewModel> mainVMProvider) {
    return new PlayerActivity_MembersInjector(mainVMProvider);
  }

  @Override
  public void injectMembers(PlayerActivity instance) {
    injectMainVM(instance, mainVMProvider.get());
  }

  public static void injectMainVM(PlayerActivity instance, MainViewModel mainVM) {
    instance.mainVM = mainVM;
  }
}
