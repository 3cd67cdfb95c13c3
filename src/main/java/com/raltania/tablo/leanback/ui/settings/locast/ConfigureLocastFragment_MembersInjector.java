/*
 * Supplies a ConfigureLocastFragment with its Backstack. create and the constructor keep a
 * Backstack provider. injectMembers asks that provider for a value on every call and passes it to
 * injectBackstack, which writes the fragment's package-visible field directly.
 */
package com.raltania.tablo.leanback.ui.settings.locast;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConfigureLocastFragment_MembersInjector implements MembersInjector<ConfigureLocastFragment> {
  private final Provider<Backstack> backstackProvider;

  public ConfigureLocastFragment_MembersInjector(Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<ConfigureLocastFragment> create(
      Provider<Backstack> backstackProvider) {
    return new ConfigureLocastFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(ConfigureLocastFragment instance) {
    // A new get call is made for each injected instance. Whether fragments share one Backstack
    // depends on how the provider is bound.
    injectBackstack(instance, backstackProvider.get());
  }

  public static void injectBackstack(ConfigureLocastFragment instance, Backstack backstack) {
    // The value is assigned as given, with no check, so a null from the provider is stored.
    instance.backstack = backstack;
  }
}
