/*
 * Supplies LiveTVScheduleFragmentLeanback's Backstack through Dagger's MembersInjector, taking a
 * Backstack from the provider on each injectMembers call and writing it into the fragment.
 */
package com.raltania.tablo.leanback.ui.livetv;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LiveTVScheduleFragmentLeanback_MembersInjector implements MembersInjector<LiveTVScheduleFragmentLeanback> {
  private final Provider<Backstack> mBackstackProvider;

  public LiveTVScheduleFragmentLeanback_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<LiveTVScheduleFragmentLeanback> create(
      Provider<Backstack> mBackstackProvider) {
    return new LiveTVScheduleFragmentLeanback_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(LiveTVScheduleFragmentLeanback instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  /**
   * Assigns the field directly, which needs mBackstack to be non-private and this class to share
   * the fragment's package.
   */
  public static void injectMBackstack(LiveTVScheduleFragmentLeanback instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
