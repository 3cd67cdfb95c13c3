/*
 * Dagger MembersInjector for SubscriptionSectionView that sets its package-visible mBackstack
 * field. It stores a Backstack provider, and injectMembers pulls one instance per call and assigns
 * it through injectMBackstack. The static create wraps a provider, and injectMBackstack can set
 * the field without an injector instance.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SubscriptionSectionView_MembersInjector implements MembersInjector<SubscriptionSectionView> {
  private final Provider<Backstack> mBackstackProvider;

  public SubscriptionSectionView_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<SubscriptionSectionView> create(
      Provider<Backstack> mBackstackProvider) {
    return new SubscriptionSectionView_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(SubscriptionSectionView instance) {
    // Each call asks the provider again; no Backstack instance is cached in the injector.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(SubscriptionSectionView instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
