/*
 * Supplies SupportServer objects through the Provider interface by resolving a Context and passing
 * it to TabloModule.provideSupportServer on each get.
 */
package com.raltania.tablo.ui.injection.modules;

import android.content.Context;

import com.raltania.tablo.viewmodel.support.SupportServer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TabloModule_ProvideSupportServerFactory
    implements Factory<SupportServer> {
  private final Provider<Context> applicationContextProvider;

  public TabloModule_ProvideSupportServerFactory(
      Provider<Context> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  /**
   * No caching happens here, so every call builds a new server, and a null result is turned into a
   * NullPointerException with the stated message.
   */
  @Override
  public SupportServer get() {
    return Preconditions.checkNotNull(
        TabloModule.provideSupportServer(applicationContextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Both create and the constructor only store the provider; nothing is resolved until get runs.
   */
  public static Factory<SupportServer> create(Provider<Context> applicationContextProvider) {
    return new TabloModule_ProvideSupportServerFactory(applicationContextProvider);
  }

  /** Proxies {@link TabloModule#provideSupportServer(Context)}. */
  public static SupportServer proxyProvideSupportServer(Context applicationContext) {
    return TabloModule.provideSupportServer(applicationContext);
  }
}
