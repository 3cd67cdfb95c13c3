/*
 * Sets the fragment's package-visible mViewModel field from a provider, which is why that field
 * cannot be private. injectMembers fetches a value from the provider on each call and hands it to
 * the static setter.
 */
package com.raltania.tablo.leanback.ui.tablomanagement;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TabloManagerContentFragmentLeanback_MembersInjector implements MembersInjector<TabloManagerContentFragmentLeanback> {
  private final Provider<TabloManagerViewModel> mViewModelProvider;

  public TabloManagerContentFragmentLeanback_MembersInjector(
      Provider<TabloManagerViewModel> mViewModelProvider) {
    this.mViewModelProvider = mViewModelProvider;
  }

  public static MembersInjector<TabloManagerContentFragmentLeanback> create(
      Provider<TabloManagerViewModel> mViewModelProvider) {
    return new TabloManagerContentFragmentLeanback_MembersInjector(mViewModelProvider);
  }

  @Override
  public void injectMembers(TabloManagerContentFragmentLeanback instance) {
    // Calls get() on the provider for every injection, so whether the fragment gets a shared or a
    // new view model depends on how the provider is bound.
    injectMViewModel(instance, mViewModelProvider.get());
  }

  public static void injectMViewModel(TabloManagerContentFragmentLeanback instance,
      TabloManagerViewModel mViewModel) {
    instance.mViewModel = mViewModel;
  }
}
