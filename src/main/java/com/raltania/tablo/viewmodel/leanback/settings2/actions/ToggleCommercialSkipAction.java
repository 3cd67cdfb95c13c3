/*
 * Wraps the provider's commercial-skip toggle completable in a no-argument view-model action. This
 * class is not final, unlike most of its sibling actions, so it can be subclassed.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions;

import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

public class ToggleCommercialSkipAction extends SettingsAction {
    private final VMAction0<Void> mAction;

    public ToggleCommercialSkipAction(SettingsVM.APIProvider apiProvider) {
        super(apiProvider);
        mAction = VMAction0.createFromCompletable(apiProvider::toggleCommercialSkip);
    }

    public VMAction0<Void> getAction() {
        return mAction;
    }
}
