/*
 * Sets the tabloManagerVM field on a given TabloNotFoundHelpController. injectMembers draws one
 * TabloManagerViewModel from the held provider and routes it through the static setter, which can
 * also be called on its own.
 */
package com.raltania.tablo.mobile.ui.onboarding.notfound;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TabloNotFoundHelpController_MembersInjector implements MembersInjector<TabloNotFoundHelpController> {
  /**
   * Held unresolved; no view model is requested until injectMembers runs.
   */
  private final Provider<TabloManagerViewModel> tabloManagerVMProvider;

  public TabloNotFoundHelpController_MembersInjector(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    this.tabloManagerVMProvider = tabloManagerVMProvider;
  }

  public static MembersInjector<TabloNotFoundHelpController> create(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    return new TabloNotFoundHelpController_MembersInjector(tabloManagerVMProvider);
  }

  @Override
  public void injectMembers(TabloNotFoundHelpController instance) {
    injectTabloManagerVM(instance, tabloManagerVMProvider.get());
  }

  public static void injectTabloManagerVM(TabloNotFoundHelpController instance,
      TabloManagerViewModel tabloManagerVM) {
    // Writes the field directly, replacing any value it held. The field must not be private for
    // this to compile.
    instance.tabloManagerVM = tabloManagerVM;
  }
}
