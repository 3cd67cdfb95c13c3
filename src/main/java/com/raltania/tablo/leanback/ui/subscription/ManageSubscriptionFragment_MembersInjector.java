/*
 * Assigns the Backstack field of a ManageSubscriptionFragment. create builds an injector around a
 * provider, and each injectMembers call takes one value from that provider and writes it through
 * injectBackstack.
 */
package com.raltania.tablo.leanback.ui.subscription;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ManageSubscriptionFragment_MembersInjector implements MembersInjector<ManageSubscriptionFragment> {
  private final Provider<Backstack> backstackProvider;

  public ManageSubscriptionFragment_MembersInjector(Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<ManageSubscriptionFragment> create(
      Provider<Backstack> backstackProvider) {
    return new ManageSubscriptionFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(ManageSubscriptionFragment instance) {
    injectBackstack(instance, backstackProvider.get());
  }

  /**
   * Writes the field directly, so a Backstack can also be set this way without going through a
   * provider.
   */
  public static void injectBackstack(ManageSubscriptionFragment instance, Backstack backstack) {
    instance.backstack = backstack;
  }
}
