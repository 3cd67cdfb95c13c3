/*
 * Dagger members injector for BasicPlaybackFragment. It keeps a provider of TabloManagerViewModel
 * and, in injectMembers, takes one instance from it and stores it in the fragment's tabloManagerVM
 * field. create wraps a provider in a new injector, and the static injectTabloManagerVM sets the
 * field directly.
 */
package com.raltania.tablo.leanback.ui.player;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BasicPlaybackFragment_MembersInjector implements MembersInjector<BasicPlaybackFragment> {
  private final Provider<TabloManagerViewModel> tabloManagerVMProvider;

  public BasicPlaybackFragment_MembersInjector(Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    this.tabloManagerVMProvider = tabloManagerVMProvider;
  }

  public static MembersInjector<BasicPlaybackFragment> create(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    return new BasicPlaybackFragment_MembersInjector(tabloManagerVMProvider);
  }

  @Override
  public void injectMembers(BasicPlaybackFragment instance) {
    injectTabloManagerVM(instance, tabloManagerVMProvider.get());
  }

  public static void injectTabloManagerVM(BasicPlaybackFragment instance,
      TabloManagerViewModel tabloManagerVM) {
    instance.tabloManagerVM = tabloManagerVM;
  }
}
