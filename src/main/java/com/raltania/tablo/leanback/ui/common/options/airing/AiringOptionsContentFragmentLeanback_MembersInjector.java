/*
 * Sets the Backstack field of AiringOptionsContentFragmentLeanback from a Provider. injectMembers
 * asks the provider for a Backstack on each call and hands it to injectMBackstack, which assigns
 * the package-visible field directly.
 */
package com.raltania.tablo.leanback.ui.common.options.airing;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AiringOptionsContentFragmentLeanback_MembersInjector implements MembersInjector<AiringOptionsContentFragmentLeanback> {
  private final Provider<Backstack> mBackstackProvider;

  public AiringOptionsContentFragmentLeanback_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<AiringOptionsContentFragmentLeanback> create(
      Provider<Backstack> mBackstackProvider) {
    return new AiringOptionsContentFragmentLeanback_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(AiringOptionsContentFragmentLeanback instance) {
    // A new get() is made for each injection, so the provider decides whether Backstack instances
    // are shared.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(AiringOptionsContentFragmentLeanback instance,
      Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
