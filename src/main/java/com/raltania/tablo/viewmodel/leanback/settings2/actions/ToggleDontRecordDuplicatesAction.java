/*
 * Wraps the provider's toggleDontRecordDuplicatesEnabled completable in a no-argument view-model
 * action. Because a method reference is passed, constructing this class does not change the
 * setting.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions;

import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

public final class ToggleDontRecordDuplicatesAction extends SettingsAction {
    private final VMAction0<Void> mAction;

    public ToggleDontRecordDuplicatesAction(SettingsVM.APIProvider provider) {
        super(provider);
        mAction = VMAction0.createFromCompletable(provider::toggleDontRecordDuplicatesEnabled);
    }

    public VMAction0<Void> getAction() {
        return mAction;
    }
}
