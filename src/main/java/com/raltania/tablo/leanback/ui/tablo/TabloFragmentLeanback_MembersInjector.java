/*
 * Fills the two injected fields of TabloFragmentLeanback, the manager view model and the
 * Backstack, from providers held since construction. injectMembers asks each provider once per
 * call and writes the results through the static per-field methods, which can also be called on
 * their own.
 */
package com.raltania.tablo.leanback.ui.tablo;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;
import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TabloFragmentLeanback_MembersInjector implements MembersInjector<TabloFragmentLeanback> {
  private final Provider<TabloManagerViewModel> mTabloManagerViewModelProvider;

  private final Provider<Backstack> mBackstackProvider;

  public TabloFragmentLeanback_MembersInjector(
      Provider<TabloManagerViewModel> mTabloManagerViewModelProvider,
      Provider<Backstack> mBackstackProvider) {
    this.mTabloManagerViewModelProvider = mTabloManagerViewModelProvider;
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<TabloFragmentLeanback> create(
      Provider<TabloManagerViewModel> mTabloManagerViewModelProvider,
      Provider<Backstack> mBackstackProvider) {
    return new TabloFragmentLeanback_MembersInjector(
        mTabloManagerViewModelProvider, mBackstackProvider);
  }

  @Override
  public void injectMembers(TabloFragmentLeanback instance) {
    // The two writes do not depend on each other, so their order does not matter. Each call gets
    // fresh values from the providers.
    injectMTabloManagerViewModel(instance, mTabloManagerViewModelProvider.get());
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMTabloManagerViewModel(
      TabloFragmentLeanback instance, TabloManagerViewModel mTabloManagerViewModel) {
    instance.mTabloManagerViewModel = mTabloManagerViewModel;
  }

  public static void injectMBackstack(TabloFragmentLeanback instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
