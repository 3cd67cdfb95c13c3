/*
 * Dagger members injector for SoftwareUpdateRequiredContentFragment: each injectMembers call gets
 * a TabloManagerViewModel from the provider and passes it to injectTabloManagerVM, which assigns
 * the fragment's tabloManagerVM field.
 */
package com.raltania.tablo.leanback.ui.softwareupdating.progress;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SoftwareUpdateRequiredContentFragment_MembersInjector implements MembersInjector<SoftwareUpdateRequiredContentFragment> {
  private final Provider<TabloManagerViewModel> tabloManagerVMProvider;

  public SoftwareUpdateRequiredContentFragment_MembersInjector(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    this.tabloManagerVMProvider = tabloManagerVMProvider;
  }

  public static MembersInjector<SoftwareUpdateRequiredContentFragment> create(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    return new SoftwareUpdateRequiredContentFragment_MembersInjector(tabloManagerVMProvider);
  }

  /**
   * Whether each injection gets a new or a shared view model depends on the provider's binding,
   * not on this class.
   */
  @Override
  public void injectMembers(SoftwareUpdateRequiredContentFragment instance) {
    injectTabloManagerVM(instance, tabloManagerVMProvider.get());
  }

  public static void injectTabloManagerVM(SoftwareUpdateRequiredContentFragment instance,
      TabloManagerViewModel tabloManagerVM) {
    instance.tabloManagerVM = tabloManagerVM;
  }
}
