/*
 * Dagger members injector for ConflictResolverFragment: injectMembers fetches a Backstack from the
 * provider and hands it to the static injectBackstack. injectBackstack assigns the fragment's
 * backstack field directly, so that field cannot be private.
 */
package com.raltania.tablo.leanback.ui.guide.conflicts;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConflictResolverFragment_MembersInjector implements MembersInjector<ConflictResolverFragment> {
  private final Provider<Backstack> backstackProvider;

  public ConflictResolverFragment_MembersInjector(Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<ConflictResolverFragment> create(
      Provider<Backstack> backstackProvider) {
    return new ConflictResolverFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(ConflictResolverFragment instance) {
    injectBackstack(instance, backstackProvider.get());
  }

  public static void injectBackstack(ConflictResolverFragment instance, Backstack backstack) {
    // There is no null check: whatever the provider returns, null included, is stored as it is.
    instance.backstack = backstack;
  }
}
