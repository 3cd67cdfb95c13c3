/*
 * Adapts ApplicationModule.provideApplicationContext to the Provider interface: it pulls the
 * application from the stored provider and passes it to the module method on every get, with no
 * caching of its own.
 */
package com.raltania.tablo.ui.injection.modules;

import android.content.Context;

import com.raltania.tablo.ui.MainApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvideApplicationContextFactory
    implements Factory<Context> {
  private final Provider<MainApplication> applicationProvider;

  public ApplicationModule_ProvideApplicationContextFactory(
      Provider<MainApplication> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  /**
   * Throws NullPointerException with the given message if the module method returns null; caching,
   * when wanted, comes from the DoubleCheck wrapper DaggerApplicationComponent puts around this
   * factory.
   */
  @Override
  public Context get() {
    return Preconditions.checkNotNull(
        ApplicationModule.provideApplicationContext(applicationProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(Provider<MainApplication> applicationProvider) {
    return new ApplicationModule_ProvideApplicationContextFactory(applicationProvider);
  }

  /** Proxies {@link ApplicationModule#provideApplicationContext(MainApplication)}. */
  public static Context proxyProvideApplicationContext(MainApplication instance) {
    return ApplicationModule.provideApplicationContext(instance);
  }
}
