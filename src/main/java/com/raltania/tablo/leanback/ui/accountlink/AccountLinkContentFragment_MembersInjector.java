/*
 * Implements Dagger's MembersInjector for AccountLinkContentFragment: injectMembers takes a
 * TabloManagerViewModel from the provider and writes it straight into the fragment's
 * tabloManagerVM field through the static helper, so that field must stay non-private and
 * reachable from this package.
 */
package com.raltania.tablo.leanback.ui.accountlink;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AccountLinkContentFragment_MembersInjector
    implements MembersInjector<AccountLinkContentFragment> {
  private final Provider<TabloManagerViewModel> tabloManagerVMProvider;

  public AccountLinkContentFragment_MembersInjector(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    this.tabloManagerVMProvider = tabloManagerVMProvider;
  }

  public static MembersInjector<AccountLinkContentFragment> create(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    return new AccountLinkContentFragment_MembersInjector(tabloManagerVMProvider);
  }

  @Override
  public void injectMembers(AccountLinkContentFragment instance) {
    // The provider is asked on every call; whether instances are shared depends on the provider's
    // scope.
    injectTabloManagerVM(instance, tabloManagerVMProvider.get());
  }

  public static void injectTabloManagerVM(AccountLinkContentFragment instance,
      TabloManagerViewModel tabloManagerVM) {
    instance.tabloManagerVM = tabloManagerVM;
  }
}
