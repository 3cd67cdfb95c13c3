/*
 * Sets the fragment's mBackstack field from a Provider. injectMembers takes a new value from the
 * provider on each call and writes it through the static injectMBackstack. That method assigns the
 * field directly, so the field must stay non-private and in this package.
 */
package com.raltania.tablo.leanback.ui.recordings.showdetails;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RecordedShowDetailsFragment_MembersInjector implements MembersInjector<RecordedShowDetailsFragment> {
  private final Provider<Backstack> mBackstackProvider;

  public RecordedShowDetailsFragment_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<RecordedShowDetailsFragment> create(
      Provider<Backstack> mBackstackProvider) {
    return new RecordedShowDetailsFragment_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(RecordedShowDetailsFragment instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(RecordedShowDetailsFragment instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
