/*
 * Supplies a LocastStatusFragment with its Backstack. injectMembers takes a value from the
 * provider kept at construction and hands it to injectBackstack, which writes the package-visible
 * field.
 */
package com.raltania.tablo.leanback.ui.settings.locast.status;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LocastStatusFragment_MembersInjector implements MembersInjector<LocastStatusFragment> {
  private final Provider<Backstack> backstackProvider;

  public LocastStatusFragment_MembersInjector(Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<LocastStatusFragment> create(
      Provider<Backstack> backstackProvider) {
    return new LocastStatusFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(LocastStatusFragment instance) {
    // One provider lookup per injected fragment. Calling this twice overwrites the field with a
    // fresh value.
    injectBackstack(instance, backstackProvider.get());
  }

  public static void injectBackstack(LocastStatusFragment instance, Backstack backstack) {
    // Direct assignment with no null check.
    instance.backstack = backstack;
  }
}
