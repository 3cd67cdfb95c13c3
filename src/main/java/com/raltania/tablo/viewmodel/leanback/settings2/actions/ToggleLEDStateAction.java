/*
 * Wraps the provider's LED-state toggle completable in a no-argument view-model action. Because a
 * method reference is passed, constructing this class does not change the LED.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions;

import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

public final class ToggleLEDStateAction extends SettingsAction {
    private final VMAction0<Void> mAction;

    public ToggleLEDStateAction(SettingsVM.APIProvider apiProvider) {
        super(apiProvider);
        mAction = VMAction0.createFromCompletable(apiProvider::toggleLEDState);
    }

    public VMAction0<Void> getAction() {
        return mAction;
    }
}
