/*
 * Injects the fragment's Backstack field from a provider: injectMembers asks the provider for a
 * value on each call and passes it to the static setter, which writes the field directly.
 */
package com.raltania.tablo.leanback.ui.livetv.airingdetails;

import com.zhuinden.simplestack.Backstack;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LiveTVAiringDetailsContentFragmentLeanback_MembersInjector implements MembersInjector<LiveTVAiringDetailsContentFragmentLeanback> {
    private final Provider<Backstack> mBackstackProvider;

    public LiveTVAiringDetailsContentFragmentLeanback_MembersInjector(Provider<Backstack> mBackstackProvider) {
        this.mBackstackProvider = mBackstackProvider;
    }

    public static MembersInjector<LiveTVAiringDetailsContentFragmentLeanback> create(Provider<Backstack> mBackstackProvider) {
        return new LiveTVAiringDetailsContentFragmentLeanback_MembersInjector(mBackstackProvider);
    }

    @Override
    public void injectMembers(LiveTVAiringDetailsContentFragmentLeanback instance) {
        // The provider is queried per injection, so whether instances share one Backstack depends
        // on how the provider is bound.
        injectMBackstack(instance, mBackstackProvider.get());
    }

    public static void injectMBackstack(LiveTVAiringDetailsContentFragmentLeanback instance, Backstack mBackstack) {
        // Direct assignment works because the fragment's field is package-visible, not private.
        instance.mBackstack = mBackstack;
    }

}
