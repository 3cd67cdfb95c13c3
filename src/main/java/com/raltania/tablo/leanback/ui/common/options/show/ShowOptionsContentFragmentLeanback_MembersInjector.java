/*
 * Sets the fragment's package-private mBackstack field from a Provider of Backstack. injectMembers
 * asks the provider for an instance on each call and hands it to the static injectMBackstack.
 */
package com.raltania.tablo.leanback.ui.common.options.show;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ShowOptionsContentFragmentLeanback_MembersInjector implements MembersInjector<ShowOptionsContentFragmentLeanback> {
  private final Provider<Backstack> mBackstackProvider;

  public ShowOptionsContentFragmentLeanback_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<ShowOptionsContentFragmentLeanback> create(
      Provider<Backstack> mBackstackProvider) {
    return new ShowOptionsContentFragmentLeanback_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(ShowOptionsContentFragmentLeanback instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(ShowOptionsContentFragmentLeanback instance,
      Backstack mBackstack) {
    // The field can be assigned directly because this class is in the same package as the
    // fragment.
    instance.mBackstack = mBackstack;
  }
}
