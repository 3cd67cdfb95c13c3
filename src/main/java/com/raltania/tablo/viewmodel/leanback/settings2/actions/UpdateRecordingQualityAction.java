/*
 * One-argument view-model action that sends the chosen RecordingQuality to the provider's
 * recording quality update completable. It is exposed through getVMAction, as the live TV quality
 * action is.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions;

import com.raltania.tablo.model.objects.server.RecordingQuality;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

public final class UpdateRecordingQualityAction extends SettingsAction {
    private final VMAction1<RecordingQuality, Void> mAction;

    public UpdateRecordingQualityAction(SettingsVM.APIProvider provider) {
        super(provider);
        mAction = VMAction1.createFromCompletable(provider::updateRecordingQuality);
    }

    public VMAction1<RecordingQuality, Void> getVMAction() {
        return mAction;
    }
}
