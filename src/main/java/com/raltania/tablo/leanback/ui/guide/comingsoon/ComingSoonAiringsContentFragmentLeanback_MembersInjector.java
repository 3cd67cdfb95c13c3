/*
 * Dagger members injector that fills the coming-soon content fragment's backstack field.
 * injectMembers takes a value from the provider and hands it to the static injectMBackstack, which
 * assigns the field directly.
 */
package com.raltania.tablo.leanback.ui.guide.comingsoon;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ComingSoonAiringsContentFragmentLeanback_MembersInjector implements MembersInjector<ComingSoonAiringsContentFragmentLeanback> {
  private final Provider<Backstack> mBackstackProvider;

  public ComingSoonAiringsContentFragmentLeanback_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<ComingSoonAiringsContentFragmentLeanback> create(
      Provider<Backstack> mBackstackProvider) {
    return new ComingSoonAiringsContentFragmentLeanback_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(ComingSoonAiringsContentFragmentLeanback instance) {
    // A value is taken from the provider on each injectMembers call, so the provider decides
    // whether instances are reused.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(ComingSoonAiringsContentFragmentLeanback instance,
      Backstack mBackstack) {
    // Direct assignment requires mBackstack to stay non-private; making it private would break
    // this line.
    instance.mBackstack = mBackstack;
  }
}
