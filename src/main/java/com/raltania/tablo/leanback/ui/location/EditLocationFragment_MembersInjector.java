/*
 * Fills the Backstack field of an EditLocationFragment from a Provider for members injection.
 * injectMembers takes a fresh value from the provider on each call and passes it to the static
 * injectMBackstack, which writes the package-visible mBackstack field directly, so that field
 * cannot be private.
 */
package com.raltania.tablo.leanback.ui.location;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("KotlinInternalInJava")
public final class EditLocationFragment_MembersInjector implements MembersInjector<EditLocationFragment> {
  private final Provider<Backstack> mBackstackProvider;

  public EditLocationFragment_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<EditLocationFragment> create(Provider<Backstack> mBackstackProvider
      ) {
    return new EditLocationFragment_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(EditLocationFragment instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMBackstack(EditLocationFragment instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
