/*
 * Fills ShowOptionSelectContentFragment's backstack field from a Provider. injectMembers takes one
 * Backstack from the provider on each call and hands it to the static injectMBackstack, which
 * writes the field directly. That is why mBackstack in the fragment is package-private rather than
 * private.
 */
package com.raltania.tablo.leanback.ui.common.options.show.select;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class ShowOptionSelectContentFragment_MembersInjector implements MembersInjector<ShowOptionSelectContentFragment> {
  private final Provider<Backstack> mBackstackProvider;

  public ShowOptionSelectContentFragment_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<ShowOptionSelectContentFragment> create(
      Provider<Backstack> mBackstackProvider) {
    return new ShowOptionSelectContentFragment_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(ShowOptionSelectContentFragment instance) {
    // Calls get() on each injection; whether repeated calls return the same Backstack depends on
    // the provider.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(ShowOptionSelectContentFragment instance,
      Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
