/*
 * Fills the two injected fields of an AboutSectionView, the manager view model and the Backstack,
 * from providers kept at construction. Each injectMembers call takes one value from each provider,
 * view model first. The static inject methods assign the package-visible fields directly and can
 * also be called on their own.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;
import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AboutSectionView_MembersInjector implements MembersInjector<AboutSectionView> {
  /**
   * Queried on each injectMembers call, never in the constructor, so every view gets whatever the
   * provider returns at that moment.
   */
  private final Provider<TabloManagerViewModel> mManagerViewModelProvider;

  private final Provider<Backstack> mBackstackProvider;

  public AboutSectionView_MembersInjector(Provider<TabloManagerViewModel> mManagerViewModelProvider,
      Provider<Backstack> mBackstackProvider) {
    this.mManagerViewModelProvider = mManagerViewModelProvider;
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<AboutSectionView> create(
      Provider<TabloManagerViewModel> mManagerViewModelProvider,
      Provider<Backstack> mBackstackProvider) {
    return new AboutSectionView_MembersInjector(mManagerViewModelProvider, mBackstackProvider);
  }

  /**
   * Both fields are set before injectMembers returns, which is what AboutSectionView.onInit relies
   * on before building its bindings.
   */
  @Override
  public void injectMembers(AboutSectionView instance) {
    injectMManagerViewModel(instance, mManagerViewModelProvider.get());
    injectMBackstack(instance, mBackstackProvider.get());
  }

  public static void injectMManagerViewModel(AboutSectionView instance,
      TabloManagerViewModel mManagerViewModel) {
    instance.mManagerViewModel = mManagerViewModel;
  }

  public static void injectMBackstack(AboutSectionView instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
