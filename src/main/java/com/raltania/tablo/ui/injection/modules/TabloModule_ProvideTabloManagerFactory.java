/*
 * Supplies TabloManager objects through the Provider interface: get resolves a Context and passes
 * it to TabloModule.provideTabloManager, which throws IllegalArgumentException unless that Context
 * is the application context.
 */
package com.raltania.tablo.ui.injection.modules;

import android.content.Context;

import com.raltania.tablo.model.pvr.TabloManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TabloModule_ProvideTabloManagerFactory
    implements Factory<TabloManager> {
  private final Provider<Context> applicationContextProvider;

  public TabloModule_ProvideTabloManagerFactory(
      Provider<Context> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  /**
   * Each call runs the module method again, so a single shared manager depends on the caller
   * caching it, as DoubleCheck does in the component; a null return raises NullPointerException.
   */
  @Override
  public TabloManager get() {
    return Preconditions.checkNotNull(
        TabloModule.provideTabloManager(applicationContextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TabloManager> create(Provider<Context> applicationContextProvider) {
    return new TabloModule_ProvideTabloManagerFactory(applicationContextProvider);
  }

  /** Proxies {@link TabloModule#provideTabloManager(Context)}. */
  public static TabloManager proxyProvideTabloManager(Context applicationContext) {
    return TabloModule.provideTabloManager(applicationContext);
  }
}
