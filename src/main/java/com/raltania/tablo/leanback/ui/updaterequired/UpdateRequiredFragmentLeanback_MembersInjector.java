/*
 * Sets the package-visible TabloManagerViewModel field of an UpdateRequiredFragmentLeanback from a
 * Provider captured by the constructor or by create. Only that field is covered: the fragment's
 * TabloViewModel is not injected here and is fetched in the fragment's own onCreate.
 */
package com.raltania.tablo.leanback.ui.updaterequired;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UpdateRequiredFragmentLeanback_MembersInjector implements MembersInjector<UpdateRequiredFragmentLeanback> {
  private final Provider<TabloManagerViewModel> mTabloManagerViewModelProvider;

  public UpdateRequiredFragmentLeanback_MembersInjector(
      Provider<TabloManagerViewModel> mTabloManagerViewModelProvider) {
    this.mTabloManagerViewModelProvider = mTabloManagerViewModelProvider;
  }

  public static MembersInjector<UpdateRequiredFragmentLeanback> create(
      Provider<TabloManagerViewModel> mTabloManagerViewModelProvider) {
    return new UpdateRequiredFragmentLeanback_MembersInjector(mTabloManagerViewModelProvider);
  }

  @Override
  public void injectMembers(UpdateRequiredFragmentLeanback instance) {
    // The provider is consulted on every injectMembers call, and its result is written straight
    // into the fragment's field.
    injectMTabloManagerViewModel(instance, mTabloManagerViewModelProvider.get());
  }

  public static void injectMTabloManagerViewModel(UpdateRequiredFragmentLeanback instance,
      TabloManagerViewModel mTabloManagerViewModel) {
    instance.mTabloManagerViewModel = mTabloManagerViewModel;
  }
}
