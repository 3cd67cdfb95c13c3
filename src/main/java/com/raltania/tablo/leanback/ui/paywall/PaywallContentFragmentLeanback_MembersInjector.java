/*
 * Dagger members injector for the paywall fragment. It holds a provider of TabloManagerViewModel,
 * and injectMembers takes one instance from it and assigns it to the fragment's package-private
 * mViewModel field. The static create builds an injector, and injectMViewModel sets the field
 * directly without a provider.
 */
package com.raltania.tablo.leanback.ui.paywall;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PaywallContentFragmentLeanback_MembersInjector implements MembersInjector<PaywallContentFragmentLeanback> {
  private final Provider<TabloManagerViewModel> mViewModelProvider;

  public PaywallContentFragmentLeanback_MembersInjector(Provider<TabloManagerViewModel> mViewModelProvider) {
    this.mViewModelProvider = mViewModelProvider;
  }

  public static MembersInjector<PaywallContentFragmentLeanback> create(Provider<TabloManagerViewModel> mViewModelProvider) {
    return new PaywallContentFragmentLeanback_MembersInjector(mViewModelProvider);
  }

  @Override
  public void injectMembers(PaywallContentFragmentLeanback instance) {
    injectMViewModel(instance, mViewModelProvider.get());
  }

  public static void injectMViewModel(PaywallContentFragmentLeanback instance,
      TabloManagerViewModel mViewModel) {
    instance.mViewModel = mViewModel;
  }
}
