/*
 * Supplies a CastContext to Dagger: each get call takes the Application from the held provider and
 * passes it to MobileModule.provideCastContext.
 */
package com.raltania.tablo.mobile.ui.injection.modules;

import android.app.Application;

import com.google.android.gms.cast.framework.CastContext;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MobileModule_ProvideCastContext$mobile_normalReleaseFactory implements Factory<CastContext> {
  /**
   * Stored unresolved; the Application is fetched inside get, not in the constructor.
   */
  private final Provider<Application> applicationProvider;

  public MobileModule_ProvideCastContext$mobile_normalReleaseFactory(
      Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public CastContext get() {
    // If provideCastContext returns null, checkNotNull throws a NullPointerException carrying this
    // message instead of handing null on.
    return Preconditions.checkNotNull(
        MobileModule.provideCastContext(applicationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CastContext> create(Provider<Application> applicationProvider) {
    return new MobileModule_ProvideCastContext$mobile_normalReleaseFactory(applicationProvider);
  }
}
