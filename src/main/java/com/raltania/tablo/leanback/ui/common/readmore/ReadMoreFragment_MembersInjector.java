/*
 * Sets ReadMoreFragment's back stack field from a Provider when the fragment is injected.
 */
package com.raltania.tablo.leanback.ui.common.readmore;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReadMoreFragment_MembersInjector implements MembersInjector<ReadMoreFragment> {
  private final Provider<Backstack> mBackstackProvider;

  public ReadMoreFragment_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<ReadMoreFragment> create(Provider<Backstack> mBackstackProvider) {
    return new ReadMoreFragment_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(ReadMoreFragment instance) {
    // Each injectMembers call asks the provider again; whether instances share one Backstack
    // depends on the provider.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(ReadMoreFragment instance, Backstack mBackstack) {
    // Assigns the field directly, so this class must stay in the fragment's package.
    instance.mBackstack = mBackstack;
  }
}
