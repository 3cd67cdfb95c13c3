/*
 * Assigns a Backstack to a GuideShowDetailsContentFragment's mBackstack field. injectMembers takes
 * a new value from the held Provider on each call, and the static injectMBackstack sets a value
 * the caller already has.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GuideShowDetailsContentFragment_MembersInjector implements MembersInjector<GuideShowDetailsContentFragment> {
  private final Provider<Backstack> mBackstackProvider;

  public GuideShowDetailsContentFragment_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<GuideShowDetailsContentFragment> create(
      Provider<Backstack> mBackstackProvider) {
    return new GuideShowDetailsContentFragment_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(GuideShowDetailsContentFragment instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(GuideShowDetailsContentFragment instance,
      Backstack mBackstack) {
    // The field is written directly, so it cannot be private to the fragment.
    instance.mBackstack = mBackstack;
  }
}
