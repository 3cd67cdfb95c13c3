/*
 * Fills the package-visible view model field of a TabloManagerFragmentLeanback from a Provider
 * kept since construction or create. injectMembers asks that provider for a value on each call.
 */
package com.raltania.tablo.leanback.ui.tablomanagement;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TabloManagerFragmentLeanback_MembersInjector implements MembersInjector<TabloManagerFragmentLeanback> {
  private final Provider<TabloManagerViewModel> mViewModelProvider;

  public TabloManagerFragmentLeanback_MembersInjector(
      Provider<TabloManagerViewModel> mViewModelProvider) {
    this.mViewModelProvider = mViewModelProvider;
  }

  public static MembersInjector<TabloManagerFragmentLeanback> create(
      Provider<TabloManagerViewModel> mViewModelProvider) {
    return new TabloManagerFragmentLeanback_MembersInjector(mViewModelProvider);
  }

  @Override
  public void injectMembers(TabloManagerFragmentLeanback instance) {
    injectMViewModel(instance, mViewModelProvider.get());
  }

  /**
   * The field is assigned directly, so this only works while the field has no private modifier and
   * this class shares the fragment's package.
   */
  public static void injectMViewModel(TabloManagerFragmentLeanback instance,
      TabloManagerViewModel mViewModel) {
    instance.mViewModel = mViewModel;
  }
}
