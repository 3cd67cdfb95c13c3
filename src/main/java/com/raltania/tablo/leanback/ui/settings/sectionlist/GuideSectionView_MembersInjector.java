/*
 * Dagger members injector that fills GuideSectionView's package-protected mBackstack field from a
 * Provider each time injectMembers runs.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GuideSectionView_MembersInjector implements MembersInjector<GuideSectionView> {
  private final Provider<Backstack> mBackstackProvider;

  public GuideSectionView_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<GuideSectionView> create(Provider<Backstack> mBackstackProvider) {
    return new GuideSectionView_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(GuideSectionView instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  /**
   * Writes the field directly, which only works because the field is package-visible rather than
   * private.
   */
  public static void injectMBackstack(GuideSectionView instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
