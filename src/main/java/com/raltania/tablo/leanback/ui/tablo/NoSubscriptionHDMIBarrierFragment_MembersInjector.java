/*
 * Assigns the TabloManagerViewModel field of a NoSubscriptionHDMIBarrierFragment. The injector
 * holds a provider, and each injectMembers call takes one value from it and writes it through
 * injectManagerVM.
 */
package com.raltania.tablo.leanback.ui.tablo;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NoSubscriptionHDMIBarrierFragment_MembersInjector implements MembersInjector<NoSubscriptionHDMIBarrierFragment> {
  private final Provider<TabloManagerViewModel> managerVMProvider;

  public NoSubscriptionHDMIBarrierFragment_MembersInjector(
      Provider<TabloManagerViewModel> managerVMProvider) {
    this.managerVMProvider = managerVMProvider;
  }

  public static MembersInjector<NoSubscriptionHDMIBarrierFragment> create(
      Provider<TabloManagerViewModel> managerVMProvider) {
    return new NoSubscriptionHDMIBarrierFragment_MembersInjector(managerVMProvider);
  }

  @Override
  public void injectMembers(NoSubscriptionHDMIBarrierFragment instance) {
    // Every call asks the provider again, so whether two fragments share a view model depends on
    // how the provider is bound.
    injectManagerVM(instance, managerVMProvider.get());
  }

  public static void injectManagerVM(NoSubscriptionHDMIBarrierFragment instance,
      TabloManagerViewModel managerVM) {
    instance.managerVM = managerVM;
  }
}
