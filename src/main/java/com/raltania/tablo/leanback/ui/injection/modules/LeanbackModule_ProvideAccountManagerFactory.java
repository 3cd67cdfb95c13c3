/*
 * Supplies the AccountManager binding. Each get() fetches the current TabloManager from its
 * provider and passes it to LeanbackModule.provideAccountManager, so this class caches nothing.
 * create() wraps a provider in a new factory. proxyProvideAccountManager calls the module method
 * directly and skips the null check.
 */
package com.raltania.tablo.leanback.ui.injection.modules;

import com.raltania.tablo.model.accountlink.AccountManager;
import com.raltania.tablo.model.pvr.TabloManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LeanbackModule_ProvideAccountManagerFactory implements Factory<AccountManager> {
  private final Provider<TabloManager> managerProvider;

  public LeanbackModule_ProvideAccountManagerFactory(Provider<TabloManager> managerProvider) {
    this.managerProvider = managerProvider;
  }

  @Override
  public AccountManager get() {
    // Throws NullPointerException with this message if the module method returns null, because the
    // binding is not marked @Nullable.
    return Preconditions.checkNotNull(LeanbackModule.provideAccountManager(managerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AccountManager> create(Provider<TabloManager> managerProvider) {
    return new LeanbackModule_ProvideAccountManagerFactory(managerProvider);
  }

  /**
   * Proxies {@link LeanbackModule#provideAccountManager(TabloManager)}.
   */
  public static AccountManager proxyProvideAccountManager(TabloManager tabloManager) {
    return LeanbackModule.provideAccountManager(tabloManager);
  }
}
