/*
 * Builds a new CastCoordinator on every get() call, asking the injected provider for the
 * CastContext each time instead of holding one instance.
 */
package com.raltania.tablo.ui.player.cast;

import com.google.android.gms.cast.framework.CastContext;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CastCoordinator_Factory implements Factory<CastCoordinator> {
  private final Provider<CastContext> castContextProvider;

  public CastCoordinator_Factory(Provider<CastContext> castContextProvider) {
    this.castContextProvider = castContextProvider;
  }

  @Override
  public CastCoordinator get() {
    return new CastCoordinator(castContextProvider.get());
  }

  public static Factory<CastCoordinator> create(Provider<CastContext> castContextProvider) {
    return new CastCoordinator_Factory(castContextProvider);
  }
}
