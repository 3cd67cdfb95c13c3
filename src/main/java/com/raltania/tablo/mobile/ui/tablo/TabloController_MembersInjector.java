/*
 * Sets the tabloManagerVM field of a TabloController. Each injectMembers call takes a
 * TabloManagerViewModel from the held provider and assigns it through the static setter, which
 * callers may also use directly.
 */
package com.raltania.tablo.mobile.ui.tablo;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TabloController_MembersInjector implements MembersInjector<TabloController> {
  private final Provider<TabloManagerViewModel> tabloManagerVMProvider;

  public TabloController_MembersInjector(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    this.tabloManagerVMProvider = tabloManagerVMProvider;
  }

  public static MembersInjector<TabloController> create(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    return new TabloController_MembersInjector(tabloManagerVMProvider);
  }

  @Override
  public void injectMembers(TabloController instance) {
    // The provider is queried once per call, so injecting twice overwrites the field with a second
    // fetched value.
    injectTabloManagerVM(instance, tabloManagerVMProvider.get());
  }

  public static void injectTabloManagerVM(TabloController instance,
      TabloManagerViewModel tabloManagerVM) {
    // Plain assignment; the field must not be private.
    instance.tabloManagerVM = tabloManagerVM;
  }
}
