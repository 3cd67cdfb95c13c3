/*
 * Dagger members injector for SoftwareUpdateAvailableContentFragment: injectMembers asks the
 * provider for a Backstack on each call and passes it to the static injectBackstack, which writes
 * the fragment's backstack field.
 */
package com.raltania.tablo.leanback.ui.softwareupdating.progress;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SoftwareUpdateAvailableContentFragment_MembersInjector implements MembersInjector<SoftwareUpdateAvailableContentFragment> {
  private final Provider<Backstack> backstackProvider;

  public SoftwareUpdateAvailableContentFragment_MembersInjector(
      Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<SoftwareUpdateAvailableContentFragment> create(
      Provider<Backstack> backstackProvider) {
    return new SoftwareUpdateAvailableContentFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(SoftwareUpdateAvailableContentFragment instance) {
    injectBackstack(instance, backstackProvider.get());
  }

  /**
   * Assigns the field directly, so the field must be visible from this package; it can also be
   * called on its own with a Backstack already at hand.
   */
  public static void injectBackstack(SoftwareUpdateAvailableContentFragment instance,
      Backstack backstack) {
    instance.backstack = backstack;
  }
}
