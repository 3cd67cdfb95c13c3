/*
 * Dagger injector that sets the backstack field of a SetupChannelsFragment: create wraps a
 * Provider of Backstack, and every injectMembers call pulls one Backstack from it and passes it to
 * injectBackstack, which assigns the field directly.
 */
package com.raltania.tablo.leanback.ui.setup.steps;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SetupChannelsFragment_MembersInjector implements MembersInjector<SetupChannelsFragment> {
  private final Provider<Backstack> backstackProvider;

  public SetupChannelsFragment_MembersInjector(Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<SetupChannelsFragment> create(Provider<Backstack> backstackProvider) {
    return new SetupChannelsFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(SetupChannelsFragment instance) {
    injectBackstack(instance, backstackProvider.get());
  }

  public static void injectBackstack(SetupChannelsFragment instance, Backstack backstack) {
    // Needs the field to be visible within this package.
    instance.backstack = backstack;
  }
}
