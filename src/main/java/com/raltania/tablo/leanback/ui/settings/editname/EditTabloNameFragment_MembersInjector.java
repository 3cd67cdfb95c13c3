/*
 * Fills the backstack field of an EditTabloNameFragment. injectMembers asks the stored provider
 * for a Backstack each time and hands it to the static injectBackstack. That method only assigns
 * the field and can also be called directly.
 */
package com.raltania.tablo.leanback.ui.settings.editname;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EditTabloNameFragment_MembersInjector implements MembersInjector<EditTabloNameFragment> {
    private final Provider<Backstack> backstackProvider;

    public EditTabloNameFragment_MembersInjector(Provider<Backstack> backstackProvider) {
        this.backstackProvider = backstackProvider;
    }

    public static MembersInjector<EditTabloNameFragment> create(Provider<Backstack> backstackProvider) {
        return new EditTabloNameFragment_MembersInjector(backstackProvider);
    }

    @Override
    public void injectMembers(EditTabloNameFragment instance) {
        injectBackstack(instance, backstackProvider.get());
    }

    public static void injectBackstack(EditTabloNameFragment instance, Backstack backstack) {
        // The field is written directly, so it must be visible from this package and not private.
        instance.backstack = backstack;
    }
}
