/*
 * Supplies a LocastLoginSuccessFragment with its Backstack. The provider is kept when create or
 * the constructor runs and is only queried later. Each injectMembers call takes one value from it
 * and passes it to the static injectBackstack.
 */
package com.raltania.tablo.leanback.ui.settings.locast.login;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LocastLoginSuccessFragment_MembersInjector implements MembersInjector<LocastLoginSuccessFragment> {
  private final Provider<Backstack> backstackProvider;

  public LocastLoginSuccessFragment_MembersInjector(Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<LocastLoginSuccessFragment> create(
      Provider<Backstack> backstackProvider) {
    return new LocastLoginSuccessFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(LocastLoginSuccessFragment instance) {
    // The provider is queried once per call, not in the constructor, so its value is taken at
    // injection time.
    injectBackstack(instance, backstackProvider.get());
  }

  public static void injectBackstack(LocastLoginSuccessFragment instance, Backstack backstack) {
    // Plain field write. It can also be called directly, without a provider, to set the field.
    instance.backstack = backstack;
  }
}
