/*
 * Sets the tabloManagerVM field on a given OnboardingController. injectMembers takes one
 * TabloManagerViewModel from the held provider and passes it to the static setter, which callers
 * may also use directly.
 */
package com.raltania.tablo.mobile.ui.onboarding;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OnboardingController_MembersInjector implements MembersInjector<OnboardingController> {
  private final Provider<TabloManagerViewModel> tabloManagerVMProvider;

  public OnboardingController_MembersInjector(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    this.tabloManagerVMProvider = tabloManagerVMProvider;
  }

  public static MembersInjector<OnboardingController> create(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    return new OnboardingController_MembersInjector(tabloManagerVMProvider);
  }

  @Override
  public void injectMembers(OnboardingController instance) {
    // The provider is asked once per injection, so injecting the same instance twice fetches again
    // and overwrites the field.
    injectTabloManagerVM(instance, tabloManagerVMProvider.get());
  }

  public static void injectTabloManagerVM(OnboardingController instance,
      TabloManagerViewModel tabloManagerVM) {
    // Direct assignment; the field must be reachable from this package.
    instance.tabloManagerVM = tabloManagerVM;
  }
}
