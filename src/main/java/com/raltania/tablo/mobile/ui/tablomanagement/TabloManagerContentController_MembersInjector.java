/*
 * Fills the mainVM and tabloManagerVM fields of a TabloManagerContentController. injectMembers
 * asks each of the two providers for one value, main view model first, and passes each to a static
 * setter that assigns the matching field. Either setter can be called alone to set one field
 * without the providers.
 */
package com.raltania.tablo.mobile.ui.tablomanagement;

import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TabloManagerContentController_MembersInjector implements MembersInjector<TabloManagerContentController> {
  private final Provider<MainViewModel> mainVMProvider;

  private final Provider<TabloManagerViewModel> tabloManagerVMProvider;

  public TabloManagerContentController_MembersInjector(
      Provider<MainViewModel> mainVMProvider,
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    this.mainVMProvider = mainVMProvider;
    this.tabloManagerVMProvider = tabloManagerVMProvider;
  }

  public static MembersInjector<TabloManagerContentController> create(
      Provider<MainViewModel> mainVMProvider,
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    return new TabloManagerContentController_MembersInjector(mainVMProvider, tabloManagerVMProvider);
  }

  @Override
  public void injectMembers(TabloManagerContentController instance) {
    // mainVM is fetched and assigned before the manager view model is requested. If that second
    // provider throws, mainVM stays set while tabloManagerVM keeps its old value.
    injectMainVM(instance, mainVMProvider.get());
    injectTabloManagerVM(instance, tabloManagerVMProvider.get());
  }

  public static void injectMainVM(TabloManagerContentController instance, MainViewModel mainVM) {
    // Direct field write; the controller's mainVM must stay reachable from this package.
    instance.mainVM = mainVM;
  }

  public static void injectTabloManagerVM(TabloManagerContentController instance,
      TabloManagerViewModel tabloManagerVM) {
    instance.tabloManagerVM = tabloManagerVM;
  }
}
