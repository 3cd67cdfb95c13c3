/*
 * Wraps the provider's cache-clearing completable in a no-argument view-model action. Passing a
 * method reference means building the action does not call the provider.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions;

import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

public final class ClearCacheDataAction extends SettingsAction {
    private final VMAction0<Void> mAction;

    public ClearCacheDataAction(SettingsVM.APIProvider apiProvider) {
        super(apiProvider);
        mAction = VMAction0.createFromCompletable(apiProvider::clearTabloCacheData);
    }

    public VMAction0<Void> getAction() {
        return mAction;
    }
}
