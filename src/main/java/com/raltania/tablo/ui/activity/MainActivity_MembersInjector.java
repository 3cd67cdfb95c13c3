/*
 * Fills the view model field of a MainActivity from a provider: injectMembers asks the provider
 * for one MainViewModel on each call and passes it to the static injectMViewModel, which assigns
 * it to the activity.
 */
package com.raltania.tablo.ui.activity;

import com.raltania.tablo.viewmodel.main.MainViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the main view model field of a MainActivity.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<MainViewModel> mViewModelProvider;

  public MainActivity_MembersInjector(Provider<MainViewModel> mViewModelProvider) {
    this.mViewModelProvider = mViewModelProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<MainViewModel> mViewModelProvider) {
    return new MainActivity_MembersInjector(mViewModelProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectMViewModel(instance, mViewModelProvider.get());
  }

  public static void injectMViewModel(MainActivity instance, MainViewModel mViewModel) {
    // Assigns the field directly, so the field must not be private for this class to reach it.
    instance.mViewModel = mViewModel;
  }
}
