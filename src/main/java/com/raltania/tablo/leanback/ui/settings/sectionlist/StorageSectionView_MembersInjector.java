/*
 * Dagger MembersInjector for StorageSectionView that sets its package-visible mBackstack field. It
 * keeps a Backstack provider, and injectMembers takes one instance from it and assigns it through
 * injectMBackstack. The static create builds the injector, and injectMBackstack can also set the
 * field directly.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StorageSectionView_MembersInjector implements MembersInjector<StorageSectionView> {
  private final Provider<Backstack> mBackstackProvider;

  public StorageSectionView_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<StorageSectionView> create(Provider<Backstack> mBackstackProvider) {
    return new StorageSectionView_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(StorageSectionView instance) {
    // The provider is queried on each call, so every injected view receives whatever the provider
    // returns at that time.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(StorageSectionView instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
