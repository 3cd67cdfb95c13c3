/*
 * Dagger injector for ChannelScanFragmentLeanback. It keeps a Backstack provider and, on
 * injectMembers, gets one instance and writes it straight into the fragment's mBackstack field.
 */
package com.raltania.tablo.leanback.ui.channelscan;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChannelScanFragmentLeanback_MembersInjector implements MembersInjector<ChannelScanFragmentLeanback> {
  private final Provider<Backstack> mBackstackProvider;

  public ChannelScanFragmentLeanback_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<ChannelScanFragmentLeanback> create(
      Provider<Backstack> mBackstackProvider) {
    return new ChannelScanFragmentLeanback_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(ChannelScanFragmentLeanback instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  // Static, so the field can be set from an existing Backstack without going through a provider.
  public static void injectMBackstack(ChannelScanFragmentLeanback instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
