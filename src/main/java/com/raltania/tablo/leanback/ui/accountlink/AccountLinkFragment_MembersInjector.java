/*
 * Implements Dagger's MembersInjector for AccountLinkFragment by fetching a TabloManagerViewModel
 * from its provider in injectMembers and assigning it directly to the fragment's tabloManagerVM
 * field, which therefore cannot be private.
 */
package com.raltania.tablo.leanback.ui.accountlink;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AccountLinkFragment_MembersInjector
    implements MembersInjector<AccountLinkFragment> {
  private final Provider<TabloManagerViewModel> tabloManagerVMProvider;

  public AccountLinkFragment_MembersInjector(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    this.tabloManagerVMProvider = tabloManagerVMProvider;
  }

  public static MembersInjector<AccountLinkFragment> create(
      Provider<TabloManagerViewModel> tabloManagerVMProvider) {
    return new AccountLinkFragment_MembersInjector(tabloManagerVMProvider);
  }

  @Override
  public void injectMembers(AccountLinkFragment instance) {
    injectTabloManagerVM(instance, tabloManagerVMProvider.get());
  }

  /**
   * Static, so a view model can be assigned without a provider or an injector instance.
   */
  public static void injectTabloManagerVM(AccountLinkFragment instance,
      TabloManagerViewModel tabloManagerVM) {
    instance.tabloManagerVM = tabloManagerVM;
  }
}
