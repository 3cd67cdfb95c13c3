/*
 * Sets the backstack field of a SetupLocationFragment for Dagger: the injector keeps a Provider of
 * Backstack, and injectMembers takes one value from it per call and writes it through the static
 * injectBackstack, which callers may also use with a Backstack of their own.
 */
package com.raltania.tablo.leanback.ui.setup.steps.location;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SetupLocationFragment_MembersInjector implements MembersInjector<SetupLocationFragment> {
  private final Provider<Backstack> backstackProvider;

  public SetupLocationFragment_MembersInjector(Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<SetupLocationFragment> create(Provider<Backstack> backstackProvider) {
    return new SetupLocationFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(SetupLocationFragment instance) {
    injectBackstack(instance, backstackProvider.get());
  }

  public static void injectBackstack(SetupLocationFragment instance, Backstack backstack) {
    instance.backstack = backstack;
  }
}
