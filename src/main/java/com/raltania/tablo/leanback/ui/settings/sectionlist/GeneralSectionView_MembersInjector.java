/*
 * Sets GeneralSectionView's Backstack field from a Provider each time injectMembers is called.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GeneralSectionView_MembersInjector implements MembersInjector<GeneralSectionView> {
  private final Provider<Backstack> mBackstackProvider;

  public GeneralSectionView_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<GeneralSectionView> create(Provider<Backstack> mBackstackProvider) {
    return new GeneralSectionView_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(GeneralSectionView instance) {
    // get() is called on every injection, so each instance receives whatever the provider returns
    // at that moment.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(GeneralSectionView instance, Backstack mBackstack) {
    // The field is written directly, which needs it to be at least package-visible.
    instance.mBackstack = mBackstack;
  }
}
