/*
 * Dagger members injector that writes a Backstack into the view's package-visible mBackstack
 * field. injectMembers asks the provider for a value on every call, so the provider's scoping
 * decides whether views share one instance.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AccountSubscriptionSectionView_MembersInjector implements MembersInjector<AccountSubscriptionSectionView> {
  private final Provider<Backstack> mBackstackProvider;

  public AccountSubscriptionSectionView_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<AccountSubscriptionSectionView> create(Provider<Backstack> mBackstackProvider) {
    return new AccountSubscriptionSectionView_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(AccountSubscriptionSectionView instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(
      AccountSubscriptionSectionView instance, Backstack mBackstack) {
    // Plain field assignment that overwrites any earlier value.
    instance.mBackstack = mBackstack;
  }
}
