/*
 * Dagger members injector for SoftwareUpdateAvailableFragment: each injectMembers call takes a
 * Backstack from the provider and hands it to the static injectBackstack, which writes the
 * fragment's backstack field.
 */
package com.raltania.tablo.leanback.ui.softwareupdating.progress;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SoftwareUpdateAvailableFragment_MembersInjector implements MembersInjector<SoftwareUpdateAvailableFragment> {
  private final Provider<Backstack> backstackProvider;

  public SoftwareUpdateAvailableFragment_MembersInjector(
      Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<SoftwareUpdateAvailableFragment> create(
      Provider<Backstack> backstackProvider) {
    return new SoftwareUpdateAvailableFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(SoftwareUpdateAvailableFragment instance) {
    injectBackstack(instance, backstackProvider.get());
  }

  /**
   * A direct field write, so the field has to be reachable from this package.
   */
  public static void injectBackstack(SoftwareUpdateAvailableFragment instance,
      Backstack backstack) {
    instance.backstack = backstack;
  }
}
