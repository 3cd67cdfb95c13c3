/*
 * Dagger injector for ChannelScanContentFragmentLeanback. It holds a Backstack provider, and on
 * each injectMembers call it fetches one instance and assigns it to the fragment's package-visible
 * mBackstack field.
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
public final class ChannelScanContentFragmentLeanback_MembersInjector implements MembersInjector<ChannelScanContentFragmentLeanback> {
  private final Provider<Backstack> mBackstackProvider;

  public ChannelScanContentFragmentLeanback_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<ChannelScanContentFragmentLeanback> create(
      Provider<Backstack> mBackstackProvider) {
    return new ChannelScanContentFragmentLeanback_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(ChannelScanContentFragmentLeanback instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  // Static, so a caller holding a Backstack can set the field without a provider. It is a plain
  // field assignment.
  public static void injectMBackstack(ChannelScanContentFragmentLeanback instance,
      Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
