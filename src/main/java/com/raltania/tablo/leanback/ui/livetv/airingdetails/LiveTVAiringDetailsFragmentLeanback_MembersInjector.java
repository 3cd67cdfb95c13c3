/*
 * A Dagger members injector that copies a Backstack from its provider into the fragment's
 * package-visible mBackstack field. injectMembers takes a value from the provider on each call,
 * and the static injectMBackstack performs only the assignment.
 */
package com.raltania.tablo.leanback.ui.livetv.airingdetails;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LiveTVAiringDetailsFragmentLeanback_MembersInjector implements MembersInjector<LiveTVAiringDetailsFragmentLeanback> {
  private final Provider<Backstack> mBackstackProvider;

  public LiveTVAiringDetailsFragmentLeanback_MembersInjector(
      Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<LiveTVAiringDetailsFragmentLeanback> create(
      Provider<Backstack> mBackstackProvider) {
    return new LiveTVAiringDetailsFragmentLeanback_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(LiveTVAiringDetailsFragmentLeanback instance) {
    // Called from the fragment's onCreate through its injection, before super.onCreate runs.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(LiveTVAiringDetailsFragmentLeanback instance,
      Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
