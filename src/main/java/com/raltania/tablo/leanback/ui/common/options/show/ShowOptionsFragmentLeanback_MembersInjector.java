/*
 * Implements Dagger's MembersInjector for ShowOptionsFragmentLeanback by writing a Backstack taken
 * from a Provider into the fragment's mBackstack field. injectMembers calls get() on the provider
 * each time it runs, and injectMBackstack does the plain field write.
 */
package com.raltania.tablo.leanback.ui.common.options.show;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ShowOptionsFragmentLeanback_MembersInjector implements MembersInjector<ShowOptionsFragmentLeanback> {
  private final Provider<Backstack> mBackstackProvider;

  public ShowOptionsFragmentLeanback_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<ShowOptionsFragmentLeanback> create(
      Provider<Backstack> mBackstackProvider) {
    return new ShowOptionsFragmentLeanback_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(ShowOptionsFragmentLeanback instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(ShowOptionsFragmentLeanback instance, Backstack mBackstack) {
    // The direct write works because mBackstack is package-private and this class is in the same
    // package.
    instance.mBackstack = mBackstack;
  }
}
