/*
 * Implements Dagger's MembersInjector for the details fragment: it holds a Backstack provider and,
 * on each injectMembers call, gets a Backstack from it and assigns it to the fragment's mBackstack
 * field.
 */
package com.raltania.tablo.leanback.ui.recordings.showdetails;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RecordedShowDetailsContentFragment_MembersInjector implements MembersInjector<RecordedShowDetailsContentFragment> {
  private final Provider<Backstack> mBackstackProvider;

  public RecordedShowDetailsContentFragment_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<RecordedShowDetailsContentFragment> create(
      Provider<Backstack> mBackstackProvider) {
    return new RecordedShowDetailsContentFragment_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(RecordedShowDetailsContentFragment instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(RecordedShowDetailsContentFragment instance,
      Backstack mBackstack) {
    // Assigns the field directly, which works because the field is package-private and this class
    // is in the same package.
    instance.mBackstack = mBackstack;
  }
}
