/*
 * Supplies an AccountManager to Dagger: each get call asks the held provider for a TabloManager
 * and passes it to MobileModule.provideAccountManager.
 */
package com.raltania.tablo.mobile.ui.injection.modules;

import com.raltania.tablo.model.accountlink.AccountManager;
import com.raltania.tablo.model.pvr.TabloManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MobileModule_ProvideAccountManager$mobile_normalReleaseFactory implements Factory<AccountManager> {
  /**
   * Not resolved here; the TabloManager is requested only when get runs, once per call.
   */
  private final Provider<TabloManager> managerProvider;

  public MobileModule_ProvideAccountManager$mobile_normalReleaseFactory(
      Provider<TabloManager> managerProvider) {
    this.managerProvider = managerProvider;
  }

  @Override
  public AccountManager get() {
    // A null result from provideAccountManager makes checkNotNull throw a NullPointerException
    // with this message, so callers never receive null.
    return Preconditions.checkNotNull(
        MobileModule.provideAccountManager(managerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AccountManager> create(Provider<TabloManager> managerProvider) {
    return new MobileModule_ProvideAccountManager$mobile_normalReleaseFactory(managerProvider);
  }
}
