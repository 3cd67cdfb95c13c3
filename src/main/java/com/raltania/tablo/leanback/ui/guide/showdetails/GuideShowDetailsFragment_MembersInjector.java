/*
 * Assigns a Backstack to a GuideShowDetailsFragment's mBackstack field. It takes one value from
 * the held Provider on each injectMembers call, or a caller supplies the value through the static
 * injectMBackstack.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GuideShowDetailsFragment_MembersInjector implements MembersInjector<GuideShowDetailsFragment> {
  private final Provider<Backstack> mBackstackProvider;

  public GuideShowDetailsFragment_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<GuideShowDetailsFragment> create(
      Provider<Backstack> mBackstackProvider) {
    return new GuideShowDetailsFragment_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(GuideShowDetailsFragment instance) {
    // Each call asks the Provider again, so the field gets whatever the Provider returns at that
    // moment.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(GuideShowDetailsFragment instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
