/*
 * Two-argument view-model action that takes a Context and a PCM volume mode. It forwards only the
 * mode to the provider's setting update; the Context is accepted but not used.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions;

import android.content.Context;

import com.raltania.tablo.viewmodel.action.VMAction2;
import com.raltania.tablo.viewmodel.common.player.PlayerPreferences;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

public final class UpdatePCMVolumeModeAction extends SettingsAction {
    private final VMAction2<Context, PlayerPreferences.PCMVolumeMode, Void> mAction;

    public UpdatePCMVolumeModeAction(SettingsVM.APIProvider apiProvider) {
        super(apiProvider);
        // onErrorComplete turns a failed update into normal completion. Callers of this action
        // therefore see completion whether or not the setting was saved.
        mAction = VMAction2.createFromCompletable(
                (context, pcmVolumeMode) ->
                        apiProvider.updatePCMVolumeModeSetting(pcmVolumeMode)
                                .onErrorComplete());
    }

    public VMAction2<Context, PlayerPreferences.PCMVolumeMode, Void> getAction() {
        return mAction;
    }
}
