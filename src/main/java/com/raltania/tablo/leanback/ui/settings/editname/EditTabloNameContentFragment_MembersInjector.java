/*
 * Sets the backstack field of an EditTabloNameContentFragment. injectMembers takes a value from
 * the provider on each call and passes it to the static injectBackstack, which can also be called
 * directly with a Backstack already at hand.
 */
package com.raltania.tablo.leanback.ui.settings.editname;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EditTabloNameContentFragment_MembersInjector implements MembersInjector<EditTabloNameContentFragment> {
    private final Provider<Backstack> backstackProvider;

    public EditTabloNameContentFragment_MembersInjector(Provider<Backstack> backstackProvider) {
        this.backstackProvider = backstackProvider;
    }

    public static MembersInjector<EditTabloNameContentFragment> create(Provider<Backstack> backstackProvider) {
        return new EditTabloNameContentFragment_MembersInjector(backstackProvider);
    }

    @Override
    public void injectMembers(EditTabloNameContentFragment instance) {
        // A new get call is made for every instance injected, so what is shared depends on the
        // provider's scope.
        injectBackstack(instance, backstackProvider.get());
    }

    public static void injectBackstack(EditTabloNameContentFragment instance, Backstack backstack) {
        instance.backstack = backstack;
    }
}
