/*
 * Sets the fragment's mBackstack field from a Provider. create wraps a provider in a new injector.
 * injectMembers asks the provider for a Backstack and hands it to the static injectMBackstack,
 * which writes the package-visible field directly.
 */
package com.raltania.tablo.leanback.ui.recordings.recent;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RecentRecordedAiringsContentFragmentLeanback_MembersInjector
    implements MembersInjector<RecentRecordedAiringsContentFragmentLeanback> {
  private final Provider<Backstack> mBackstackProvider;

  public RecentRecordedAiringsContentFragmentLeanback_MembersInjector(
      Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<RecentRecordedAiringsContentFragmentLeanback> create(
      Provider<Backstack> mBackstackProvider) {
    return new RecentRecordedAiringsContentFragmentLeanback_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(RecentRecordedAiringsContentFragmentLeanback instance) {
    // The provider is asked for a value on each injection, so whatever it returns at that moment
    // is what the fragment receives.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(RecentRecordedAiringsContentFragmentLeanback instance,
      Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
