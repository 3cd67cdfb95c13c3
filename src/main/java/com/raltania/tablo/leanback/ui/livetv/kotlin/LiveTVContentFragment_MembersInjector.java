/*
 * Dagger members injector that fills a LiveTVContentFragment's backstack field. create wraps a
 * Provider, and each injectMembers call takes one Backstack from it and writes it through
 * injectBackstack.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LiveTVContentFragment_MembersInjector implements MembersInjector<LiveTVContentFragment> {
  private final Provider<Backstack> backstackProvider;

  public LiveTVContentFragment_MembersInjector(Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<LiveTVContentFragment> create(
      Provider<Backstack> backstackProvider) {
    return new LiveTVContentFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(LiveTVContentFragment instance) {
    injectBackstack(instance, backstackProvider.get());
  }

  public static void injectBackstack(LiveTVContentFragment instance, Backstack backstack) {
    // Assigns the field directly, so the fragment's backstack field must stay reachable from this
    // package.
    instance.backstack = backstack;
  }
}
