/*
 * Dagger factory for BackstackHolder: create() hands out one shared, stateless factory instance,
 * while each get() call builds a new, empty holder.
 */
package com.raltania.tablo.leanback.ui.navigation;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BackstackHolder_Factory implements Factory<BackstackHolder> {
  private static final BackstackHolder_Factory INSTANCE = new BackstackHolder_Factory();

  @Override
  public BackstackHolder get() {
    return new BackstackHolder();
  }

  public static Factory<BackstackHolder> create() {
    return INSTANCE;
  }
}
