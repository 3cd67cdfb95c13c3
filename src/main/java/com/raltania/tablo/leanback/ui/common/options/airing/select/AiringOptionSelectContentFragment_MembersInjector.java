/*
 * Dagger members injector for AiringOptionSelectContentFragment: injectMembers gets a Backstack
 * from the provider on each call and hands it to the static injectMBackstack, which writes the
 * fragment's field.
 */
package com.raltania.tablo.leanback.ui.common.options.airing.select;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("javadoc")
public final class AiringOptionSelectContentFragment_MembersInjector
    implements MembersInjector<AiringOptionSelectContentFragment> {
  private final Provider<Backstack> mBackstackProvider;

  public AiringOptionSelectContentFragment_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<AiringOptionSelectContentFragment> create(
      Provider<Backstack> mBackstackProvider) {
    return new AiringOptionSelectContentFragment_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(AiringOptionSelectContentFragment instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  /**
   * Assigns the field directly, so mBackstack in the fragment cannot be private; the injector must
   * be in the same package to reach it.
   */
  public static void injectMBackstack(AiringOptionSelectContentFragment instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
