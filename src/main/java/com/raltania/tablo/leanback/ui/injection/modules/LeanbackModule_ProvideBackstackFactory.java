/*
 * Supplies the Backstack binding. Each get() fetches the current BackstackHolder from its provider
 * and passes it to LeanbackModule.provideBackstack, so this class caches nothing. create() wraps a
 * provider in a new factory. proxyProvideBackstack calls the module method directly and skips the
 * null check.
 */
package com.raltania.tablo.leanback.ui.injection.modules;

import com.raltania.tablo.leanback.ui.navigation.BackstackHolder;
import com.zhuinden.simplestack.Backstack;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LeanbackModule_ProvideBackstackFactory implements Factory<Backstack> {
  private final Provider<BackstackHolder> holderProvider;

  public LeanbackModule_ProvideBackstackFactory(Provider<BackstackHolder> holderProvider) {
    this.holderProvider = holderProvider;
  }

  @Override
  public Backstack get() {
    // Throws NullPointerException with this message if the holder's backstack comes back null,
    // because the binding is not @Nullable.
    return Preconditions.checkNotNull(LeanbackModule.provideBackstack(holderProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Backstack> create(Provider<BackstackHolder> holderProvider) {
    return new LeanbackModule_ProvideBackstackFactory(holderProvider);
  }

  /**
   * Proxies {@link LeanbackModule#provideBackstack(BackstackHolder)}.
   */
  public static Backstack proxyProvideBackstack(BackstackHolder backstackHolder) {
    return LeanbackModule.provideBackstack(backstackHolder);
  }
}
