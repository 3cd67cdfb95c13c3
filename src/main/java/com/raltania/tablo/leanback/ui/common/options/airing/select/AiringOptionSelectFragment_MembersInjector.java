/*
 * Dagger members injector for AiringOptionSelectFragment: injectMembers gets a Backstack from the
 * provider on each call and passes it to the static injectMBackstack, which writes the fragment's
 * field.
 */
package com.raltania.tablo.leanback.ui.common.options.airing.select;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("javadoc")
public final class AiringOptionSelectFragment_MembersInjector
    implements MembersInjector<AiringOptionSelectFragment> {
  private final Provider<Backstack> mBackstackProvider;

  public AiringOptionSelectFragment_MembersInjector(Provider<Backstack> mBackstackProvider) {
    this.mBackstackProvider = mBackstackProvider;
  }

  public static MembersInjector<AiringOptionSelectFragment> create(
      Provider<Backstack> mBackstackProvider) {
    return new AiringOptionSelectFragment_MembersInjector(mBackstackProvider);
  }

  @Override
  public void injectMembers(AiringOptionSelectFragment instance) {
    injectMBackstack(instance, mBackstackProvider.get());
  }

  /**
   * Direct field assignment, which works only because mBackstack is package-private and this class
   * is in the same package.
   */
  public static void injectMBackstack(AiringOptionSelectFragment instance, Backstack mBackstack) {
    instance.mBackstack = mBackstack;
  }
}
