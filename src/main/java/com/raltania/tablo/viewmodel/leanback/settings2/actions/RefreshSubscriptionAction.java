/*
 * Offers, through getVMAction, a no-argument action built from the provider's account-info refresh
 * completable. The method reference means construction itself makes no call to the provider.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions;

import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

public final class RefreshSubscriptionAction extends SettingsAction {
    private final VMAction0<Void> mAction;

    public RefreshSubscriptionAction(SettingsVM.APIProvider apiProvider) {
        super(apiProvider);
        // Refresh subscription state
        mAction = VMAction0.createFromCompletable(apiProvider::refreshAccountInfo);
    }

    public VMAction0<Void> getVMAction() {
        return mAction;
    }
}
