/*
 * Dagger members injector for SetupStorageStateFragment with a single dependency: each
 * injectMembers call requests a Backstack from the stored Provider and hands it to
 * injectBackstack.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SetupStorageStateFragment_MembersInjector implements MembersInjector<SetupStorageStateFragment> {
  private final Provider<Backstack> backstackProvider;

  public SetupStorageStateFragment_MembersInjector(Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<SetupStorageStateFragment> create(
      Provider<Backstack> backstackProvider) {
    return new SetupStorageStateFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(SetupStorageStateFragment instance) {
    // The provider is asked on every injection, so injecting the same fragment again fetches the
    // Backstack again.
    injectBackstack(instance, backstackProvider.get());
  }

  public static void injectBackstack(SetupStorageStateFragment instance, Backstack backstack) {
    instance.backstack = backstack;
  }
}
