/*
 * Dagger member injector that sets MenuFragmentLeanback.mBackstack from a Provider whenever
 * injectMembers is called.
 */
package com.raltania.tablo.leanback.ui.menu;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MenuFragmentLeanback_MembersInjector implements MembersInjector<MenuFragmentLeanback> {
  private final Provider<Backstack> mBackstackProvider;

  public MenuFragmentLeanback_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<MenuFragmentLeanback> create(
      Provider<Backstack> mBackstackProvider) {
    return new MenuFragmentLeanback_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(MenuFragmentLeanback instance) {
    // The provider is queried on every injection, so each instance gets whatever Backstack the
    // provider returns at that moment.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(MenuFragmentLeanback instance, Backstack mBackstack) {
    // This assigns the field directly, so mBackstack must stay non-private and in this package.
    instance.mBackstack = mBackstack;
  }
}
