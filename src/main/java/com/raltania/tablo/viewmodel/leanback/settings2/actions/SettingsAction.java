/*
 * Base class for settings actions. bindEnabled delegates to onBindEnabled, whose default returns
 * an empty CompositeDisposable that holds nothing to dispose; a subclass overrides it to bind its
 * enabled state.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions;

import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public abstract class SettingsAction {
    /**
     * Package-private, so only classes in this package can subclass. The provider is not stored.
     */
    SettingsAction(SettingsVM.APIProvider apiProvider) {

    }

    protected Disposable onBindEnabled(SettingsVM.APIProvider apiProvider) {
        return new CompositeDisposable();
    }

    public Disposable bindEnabled(SettingsVM.APIProvider apiProvider) {
        return onBindEnabled(apiProvider);
    }
}
