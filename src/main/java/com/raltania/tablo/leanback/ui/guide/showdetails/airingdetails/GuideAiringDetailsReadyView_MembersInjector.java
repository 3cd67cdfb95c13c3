/*
 * Dagger members injector for the ready view. Each time injectMembers runs, it asks the Backstack
 * provider for a value and writes it straight into the view's mBackstack field through the static
 * helper.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airingdetails;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GuideAiringDetailsReadyView_MembersInjector implements MembersInjector<GuideAiringDetailsReadyView> {
  private final Provider<Backstack> mBackstackProvider;

  public GuideAiringDetailsReadyView_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<GuideAiringDetailsReadyView> create(
      Provider<Backstack> mBackstackProvider) {
    return new GuideAiringDetailsReadyView_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(GuideAiringDetailsReadyView instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  /**
   * Assigns the field directly, so mBackstack must stay non-private and in this package for this
   * class to compile.
   */
  public static void injectMBackstack(GuideAiringDetailsReadyView instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
