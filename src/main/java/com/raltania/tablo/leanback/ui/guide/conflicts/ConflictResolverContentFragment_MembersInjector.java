/*
 * Dagger members injector for ConflictResolverContentFragment: injectMembers asks the held
 * provider for one Backstack and passes it to the static injectBackstack. injectBackstack writes
 * it straight into the fragment's backstack field, and it can also be called on its own with a
 * Backstack already in hand.
 */
package com.raltania.tablo.leanback.ui.guide.conflicts;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConflictResolverContentFragment_MembersInjector implements MembersInjector<ConflictResolverContentFragment> {
  private final Provider<Backstack> backstackProvider;

  public ConflictResolverContentFragment_MembersInjector(Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<ConflictResolverContentFragment> create(
      Provider<Backstack> backstackProvider) {
    return new ConflictResolverContentFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(ConflictResolverContentFragment instance) {
    // get() runs again on every injection, so whether fragments end up sharing one Backstack
    // depends on how the provider is scoped.
    injectBackstack(instance, backstackProvider.get());
  }

  public static void injectBackstack(ConflictResolverContentFragment instance, Backstack backstack) {
    // The field is assigned directly from another class, so it has to stay visible to this
    // package.
    instance.backstack = backstack;
  }
}
