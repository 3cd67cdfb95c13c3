/*
 * Sets the fragment's Backstack field from a provider. Each injectMembers call gets a value from
 * the provider and assigns it directly to the fragment's package-visible field through
 * injectMBackstack.
 */
package com.raltania.tablo.leanback.ui.recordings.shows;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RecordedShowsContentFragmentLeanback_MembersInjector implements MembersInjector<RecordedShowsContentFragmentLeanback> {
  /**
   * Only the provider is kept at construction; a Backstack is fetched from it on each injection.
   */
  private final Provider<Backstack> mBackstackProvider;

  public RecordedShowsContentFragmentLeanback_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<RecordedShowsContentFragmentLeanback> create(
      Provider<Backstack> mBackstackProvider) {
    return new RecordedShowsContentFragmentLeanback_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(RecordedShowsContentFragmentLeanback instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(RecordedShowsContentFragmentLeanback instance,
      Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
