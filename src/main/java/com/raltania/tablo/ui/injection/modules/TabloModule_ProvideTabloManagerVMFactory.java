/*
 * Supplies TabloManagerViewModel objects through the Provider interface, pulling a TabloManager
 * from the stored provider and passing it to TabloModule.provideTabloManagerVM each time get runs.
 */
package com.raltania.tablo.ui.injection.modules;

import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TabloModule_ProvideTabloManagerVMFactory
    implements Factory<TabloManagerViewModel> {
  private final Provider<TabloManager> managerProvider;

  public TabloModule_ProvideTabloManagerVMFactory(Provider<TabloManager> managerProvider) {
    this.managerProvider = managerProvider;
  }

  /**
   * If the manager provider is cached, every view model built here wraps the same manager; a null
   * from the module method becomes a NullPointerException.
   */
  @Override
  public TabloManagerViewModel get() {
    return Preconditions.checkNotNull(
        TabloModule.provideTabloManagerVM(managerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the provider without calling it, so the manager is not created until get runs.
   */
  public static Factory<TabloManagerViewModel> create(Provider<TabloManager> managerProvider) {
    return new TabloModule_ProvideTabloManagerVMFactory(managerProvider);
  }

  /** Proxies {@link TabloModule#provideTabloManagerVM(TabloManager)}. */
  public static TabloManagerViewModel proxyProvideTabloManagerVM(TabloManager tabloManager) {
    return TabloModule.provideTabloManagerVM(tabloManager);
  }
}
