/*
 * Supplies MainViewModel instances through the Provider interface, asking the manager provider for
 * a TabloManager and handing it to TabloModule.provideMainViewModel each time get runs.
 */
package com.raltania.tablo.ui.injection.modules;

import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.viewmodel.main.MainViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TabloModule_ProvideMainViewModelFactory
    implements Factory<MainViewModel> {
  private final Provider<TabloManager> managerProvider;

  public TabloModule_ProvideMainViewModelFactory(Provider<TabloManager> managerProvider) {
    this.managerProvider = managerProvider;
  }

  /**
   * Builds a new view model on every call unless the caller caches it; a null from the module
   * method becomes a NullPointerException carrying the given message.
   */
  @Override
  public MainViewModel get() {
    return Preconditions.checkNotNull(
        TabloModule.provideMainViewModel(managerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MainViewModel> create(Provider<TabloManager> managerProvider) {
    return new TabloModule_ProvideMainViewModelFactory(managerProvider);
  }

  /** Proxies {@link TabloModule#provideMainViewModel(TabloManager)}. */
  public static MainViewModel proxyProvideMainViewModel(TabloManager tabloManager) {
    return TabloModule.provideMainViewModel(tabloManager);
  }
}
