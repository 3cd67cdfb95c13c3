/*
 * Sets MainController's mainVM field, either through injectMembers, which reads the provider on
 * each call, or through the static injectMainVM, which takes a ready instance. The direct field
 * write means mainVM must not be private.
 */
package com.raltania.tablo.mobile.ui;

import com.raltania.tablo.viewmodel.main.MainViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainController_MembersInjector implements MembersInjector<MainController> {
  private final Provider<MainViewModel> mainVMProvider;

  public MainController_MembersInjector(Provider<MainViewModel> mainVMProvider) {
    this.mainVMProvider = mainVMProvider;
  }

  public static MembersInjector<MainController> create(Provider<MainViewModel> mainVMProvider) {
    return new MainController_MembersInjector(mainVMProvider);
  }

  @Override
  public void injectMembers(MainController instance) {
    // Each call asks the provider again; whether the same view model comes back depends on that
    // provider.
    injectMainVM(instance, mainVMProvider.get());
  }

  public static void injectMainVM(MainController instance, MainViewModel mainVM) {
    instance.mainVM = mainVM;
  }
}
