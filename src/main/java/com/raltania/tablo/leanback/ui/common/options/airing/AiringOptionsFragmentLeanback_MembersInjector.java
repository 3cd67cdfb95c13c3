/*
 * Sets the Backstack field of AiringOptionsFragmentLeanback, the same way the content fragment's
 * injector does. injectMembers takes a Backstack from the provider on each call and passes it to
 * injectMBackstack, which writes the package-visible field.
 */
package com.raltania.tablo.leanback.ui.common.options.airing;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AiringOptionsFragmentLeanback_MembersInjector implements MembersInjector<AiringOptionsFragmentLeanback> {
  private final Provider<Backstack> mBackstackProvider;

  public AiringOptionsFragmentLeanback_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<AiringOptionsFragmentLeanback> create(
      Provider<Backstack> mBackstackProvider) {
    return new AiringOptionsFragmentLeanback_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(AiringOptionsFragmentLeanback instance) {
    // The provider is queried on every injection, so whether fragments share one Backstack depends
    // on the provider.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(AiringOptionsFragmentLeanback instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
