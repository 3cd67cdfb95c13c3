/*
 * Sets the fragment's mBackstack field from a provider. create and the constructor hold the
 * provider, and injectMembers fetches a value and hands it to injectMBackstack.
 */
package com.raltania.tablo.leanback.ui.guide.subscription;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SubscriptionRequiredFragment_MembersInjector implements MembersInjector<SubscriptionRequiredFragment> {
  private final Provider<Backstack> mBackstackProvider;

  public SubscriptionRequiredFragment_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<SubscriptionRequiredFragment> create(
      Provider<Backstack> mBackstackProvider) {
    return new SubscriptionRequiredFragment_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(SubscriptionRequiredFragment instance) {
    // The provider is asked again on each injection, so each call may produce a different
    // Backstack, depending on how it is scoped.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(
      SubscriptionRequiredFragment instance, Backstack mBackstack) {
    // This writes the package-visible field directly.
    instance.mBackstack = mBackstack;
  }
}
