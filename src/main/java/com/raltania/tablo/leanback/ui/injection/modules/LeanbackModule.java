/*
 * Adds two objects to the Dagger graph by reading them from objects the graph already holds. The
 * Backstack comes from a BackstackHolder and the AccountManager comes from a TabloManager.
 */
package com.raltania.tablo.leanback.ui.injection.modules;

import com.raltania.tablo.leanback.ui.navigation.BackstackHolder;
import com.raltania.tablo.model.accountlink.AccountManager;
import com.raltania.tablo.model.pvr.TabloManager;
import com.zhuinden.simplestack.Backstack;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
@Singleton
public abstract class LeanbackModule {

  /**
   * This method has no scope annotation, so Dagger calls it on every injection and asks the holder
   * again each time.
   */
  @Provides
  static Backstack provideBackstack(final BackstackHolder backstackHolder) {
    return backstackHolder.getBackstack();
  }

  @Provides
  static AccountManager provideAccountManager(final TabloManager tabloManager) {
    return tabloManager.getAccountManager();
  }
}
