/*
 * Dagger members injector for ManualProgramEditorContentFragment: injectMembers pulls a Backstack
 * from the provider and sets it on the fragment's backstack field through the static
 * injectBackstack.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ManualProgramEditorContentFragment_MembersInjector implements MembersInjector<ManualProgramEditorContentFragment> {
  private final Provider<Backstack> backstackProvider;

  public ManualProgramEditorContentFragment_MembersInjector(
      Provider<Backstack> backstackProvider) {
    this.backstackProvider = backstackProvider;
  }

  public static MembersInjector<ManualProgramEditorContentFragment> create(
      Provider<Backstack> backstackProvider) {
    return new ManualProgramEditorContentFragment_MembersInjector(backstackProvider);
  }

  @Override
  public void injectMembers(ManualProgramEditorContentFragment instance) {
    // The provider is read as soon as injection runs, so a Backstack must be available from it at
    // that moment.
    injectBackstack(instance, backstackProvider.get());
  }

  public static void injectBackstack(ManualProgramEditorContentFragment instance,
      Backstack backstack) {
    // Direct field write: the fragment's backstack field must not be private.
    instance.backstack = backstack;
  }
}
