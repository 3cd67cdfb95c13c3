/*
 * Two-argument view-model action that takes a Context and a surround sound passthrough choice. It
 * passes only the choice to the provider's setting update; the Context goes unused.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions;

import android.content.Context;

import com.raltania.tablo.viewmodel.action.VMAction2;
import com.raltania.tablo.viewmodel.common.player.PlayerPreferences;
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM;

public final class UpdateSurroundSoundPassthroughAction extends SettingsAction {
    private final VMAction2<Context, PlayerPreferences.SurroundSoundPassthrough, Void> mAction;

    public UpdateSurroundSoundPassthroughAction(SettingsVM.APIProvider apiProvider) {
        super(apiProvider);
        // onErrorComplete swallows any error from the update, so the action finishes normally even
        // when the passthrough setting could not be saved. This is the same handling as the PCM
        // volume mode action.
        mAction = VMAction2.createFromCompletable(
                (context, surroundSoundPassthrough) ->
                        apiProvider.updateSurroundSoundPassthroughSetting(surroundSoundPassthrough)
                                .onErrorComplete());
    }

    public VMAction2<Context, PlayerPreferences.SurroundSoundPassthrough, Void> getAction() {
        return mAction;
    }
}
