/*
 * Fills the Backstack field of an EditLocationContentFragment from a Provider for members
 * injection. injectMembers asks the provider for a Backstack on each call and writes it through
 * the static injectMBackstack, which assigns the package-visible mBackstack field directly, so
 * that field cannot be private.
 */
package com.raltania.tablo.leanback.ui.location;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("KotlinInternalInJava")
public final class EditLocationContentFragment_MembersInjector implements MembersInjector<EditLocationContentFragment> {
  private final Provider<Backstack> mBackstackProvider;

  public EditLocationContentFragment_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<EditLocationContentFragment> create(
      Provider<Backstack> mBackstackProvider) {
    return new EditLocationContentFragment_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(EditLocationContentFragment instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(EditLocationContentFragment instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
