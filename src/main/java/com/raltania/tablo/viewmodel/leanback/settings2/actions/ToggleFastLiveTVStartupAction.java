/*
 * Wraps the provider's fast live TV startup toggle completable in a no-argument view-model action.
 * Because a method reference is passed, constructing this class does not toggle the setting.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions;

import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

public final class ToggleFastLiveTVStartupAction extends SettingsAction {
    private final VMAction0<Void> mAction;

    public ToggleFastLiveTVStartupAction(SettingsVM.APIProvider apiProvider) {
        super(apiProvider);
        mAction = VMAction0.createFromCompletable(apiProvider::toggleFastLiveTVStartup);
    }

    public VMAction0<Void> getAction() {
        return mAction;
    }
}
