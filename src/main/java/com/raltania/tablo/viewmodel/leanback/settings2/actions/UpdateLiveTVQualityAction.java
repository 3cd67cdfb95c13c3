/*
 * One-argument view-model action that passes a RecordingQuality to the provider's live TV quality
 * update completable. Like the recording-quality and subscription actions, it is exposed through
 * getVMAction rather than getAction.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions;

import com.raltania.tablo.model.objects.server.RecordingQuality;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

public final class UpdateLiveTVQualityAction extends SettingsAction {
    private final VMAction1<RecordingQuality, Void> mAction;

    public UpdateLiveTVQualityAction(SettingsVM.APIProvider provider) {
        super(provider);
        mAction = VMAction1.createFromCompletable(provider::updateLiveTVQuality);
    }

    public VMAction1<RecordingQuality, Void> getVMAction() {
        return mAction;
    }
}
