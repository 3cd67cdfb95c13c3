/*
 * Fills the three injected fields of a MainApplication from providers, asking each provider once
 * per injectMembers call. The static inject methods assign the fields directly, which works only
 * because those fields are not private and this class is in the same package. The static methods
 * can also be called on their own with values already built.
 */
package com.raltania.tablo.ui;

import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the main view model, manager and manager view model fields of a MainApplication.
 */
public final class MainApplication_MembersInjector implements MembersInjector<MainApplication> {
  private final Provider<MainViewModel> mMainViewModelProvider;

  private final Provider<TabloManager> mTabloManagerProvider;

  private final Provider<TabloManagerViewModel> mTabloManagerViewModelProvider;

  public MainApplication_MembersInjector(Provider<MainViewModel> mMainViewModelProvider,
      Provider<TabloManager> mTabloManagerProvider,
      Provider<TabloManagerViewModel> mTabloManagerViewModelProvider) {
    this.mMainViewModelProvider = mMainViewModelProvider;
    this.mTabloManagerProvider = mTabloManagerProvider;
    this.mTabloManagerViewModelProvider = mTabloManagerViewModelProvider;
  }

  /**
   * Static factory that does the same as the constructor.
   */
  public static MembersInjector<MainApplication> create(
      Provider<MainViewModel> mMainViewModelProvider,
      Provider<TabloManager> mTabloManagerProvider,
      Provider<TabloManagerViewModel> mTabloManagerViewModelProvider) {
    return new MainApplication_MembersInjector(mMainViewModelProvider, mTabloManagerProvider,
        mTabloManagerViewModelProvider);
  }

  @Override
  public void injectMembers(MainApplication instance) {
    // Assigns in a fixed order: main view model, then manager, then manager view model. Whether
    // instances are shared between calls depends on what each provider returns from get.
    injectMMainViewModel(instance, mMainViewModelProvider.get());
    injectMTabloManager(instance, mTabloManagerProvider.get());
    injectMTabloManagerViewModel(instance, mTabloManagerViewModelProvider.get());
  }

  public static void injectMMainViewModel(MainApplication instance, MainViewModel mMainViewModel) {
    instance.mMainViewModel = mMainViewModel;
  }

  public static void injectMTabloManager(MainApplication instance, TabloManager mTabloManager) {
    instance.mTabloManager = mTabloManager;
  }

  public static void injectMTabloManagerViewModel(MainApplication instance,
      TabloManagerViewModel mTabloManagerViewModel) {
    instance.mTabloManagerViewModel = mTabloManagerViewModel;
  }
}
