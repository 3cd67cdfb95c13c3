/*
 * Dagger members injector for SoftwareUpdateRequiredFragment: injectMembers takes a
 * TabloManagerViewModel from the provider on every call and passes it to the static
 * injectTabloManagerVM, which sets the fragment's tabloManagerVM field.
 */
package com.raltania.tablo.leanback.ui.softwareupdating.progress;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SoftwareUpdateRequiredFragment_MembersInjector implements MembersInjector<SoftwareUpdateRequiredFragment> {
  private final Provider<TabloManagerViewModel> tabloManagerVMProvider;

  public SoftwareUpdateRequiredFragment_MembersInjector(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    this.tabloManagerVMProvider = tabloManagerVMProvider;
  }

  public static MembersInjector<SoftwareUpdateRequiredFragment> create(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    return new SoftwareUpdateRequiredFragment_MembersInjector(tabloManagerVMProvider);
  }

  @Override
  public void injectMembers(SoftwareUpdateRequiredFragment instance) {
    injectTabloManagerVM(instance, tabloManagerVMProvider.get());
  }

  /**
   * Writes the field directly, so tabloManagerVM must be visible from this package.
   */
  public static void injectTabloManagerVM(SoftwareUpdateRequiredFragment instance,
      TabloManagerViewModel tabloManagerVM) {
    instance.tabloManagerVM = tabloManagerVM;
  }
}
