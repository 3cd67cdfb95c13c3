/*
 * Fills ShowOptionSelectFragment's backstack field from a Provider. injectMembers takes one
 * Backstack on each call and passes it to the static injectMBackstack, which assigns the field
 * directly. This is why the fragment's mBackstack is package-private rather than private.
 */
package com.raltania.tablo.leanback.ui.common.options.show.select;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class ShowOptionSelectFragment_MembersInjector implements MembersInjector<ShowOptionSelectFragment> {
  private final Provider<Backstack> mBackstackProvider;

  public ShowOptionSelectFragment_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<ShowOptionSelectFragment> create(
      Provider<Backstack> mBackstackProvider) {
    return new ShowOptionSelectFragment_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(ShowOptionSelectFragment instance) {
    // Calls get() on each injection; whether repeated calls return the same Backstack depends on
    // the provider.
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(ShowOptionSelectFragment instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
