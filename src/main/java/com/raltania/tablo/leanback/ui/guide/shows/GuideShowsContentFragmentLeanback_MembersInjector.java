/*
 * Sets the fragment's backstack field from a provider. create and the constructor hold the
 * provider, and injectMembers fetches a value and assigns it through injectBackstack.
 */
package com.raltania.tablo.leanback.ui.guide.shows;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GuideShowsContentFragmentLeanback_MembersInjector implements MembersInjector<GuideShowsContentFragmentLeanback> {
  private final Provider<Backstack> backstackProvider;

  public GuideShowsContentFragmentLeanback_MembersInjector(Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<GuideShowsContentFragmentLeanback> create(
      Provider<Backstack> backstackProvider) {
    return new GuideShowsContentFragmentLeanback_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(GuideShowsContentFragmentLeanback instance) {
    // The provider is asked again on each injection, so what it returns decides whether instances
    // share one Backstack.
    injectBackstack(instance, backstackProvider.get());
  }

  public static void injectBackstack(
      GuideShowsContentFragmentLeanback instance, Backstack backstack) {
    // Direct field assignment requires the backstack field to be reachable from this package.
    instance.backstack = backstack;
  }
}
