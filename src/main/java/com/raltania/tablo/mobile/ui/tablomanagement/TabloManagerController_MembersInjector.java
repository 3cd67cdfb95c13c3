/*
 * Fills the mainVM and tabloManagerVM fields of a TabloManagerController. injectMembers takes one
 * value from each provider, main view model first, and hands each to a static setter that just
 * assigns the field. These setters also let a caller set a single field directly.
 */
package com.raltania.tablo.mobile.ui.tablomanagement;

import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TabloManagerController_MembersInjector implements MembersInjector<TabloManagerController> {
  private final Provider<MainViewModel> mainVMProvider;

  private final Provider<TabloManagerViewModel> tabloManagerVMProvider;

  public TabloManagerController_MembersInjector(
      Provider<MainViewModel> mainVMProvider,
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    this.mainVMProvider = mainVMProvider;
    this.tabloManagerVMProvider = tabloManagerVMProvider;
  }

  public static MembersInjector<TabloManagerController> create(
      Provider<MainViewModel> mainVMProvider,
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    return new TabloManagerController_MembersInjector(mainVMProvider, tabloManagerVMProvider);
  }

  @Override
  public void injectMembers(TabloManagerController instance) {
    // Order only matters on failure: if the tabloManagerVM provider throws after this step, mainVM
    // is already assigned.
    injectMainVM(instance, mainVMProvider.get());
    injectTabloManagerVM(instance, tabloManagerVMProvider.get());
  }

  public static void injectMainVM(TabloManagerController instance, MainViewModel mainVM) {
    instance.mainVM = mainVM;
  }

  public static void injectTabloManagerVM(TabloManagerController instance,
      TabloManagerViewModel tabloManagerVM) {
    // Direct assignment, so the field must not be private.
    instance.tabloManagerVM = tabloManagerVM;
  }
}
