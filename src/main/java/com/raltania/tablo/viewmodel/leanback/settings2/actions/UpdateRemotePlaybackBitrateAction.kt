/*
 * Provides a lazily built, one-argument action that takes a bitrate and stores it as an integer
 * under a fixed key in the global preferences.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions

import com.raltania.tablo.model.preferences.GlobalPreferences
import com.raltania.tablo.viewmodel.action.VMAction1
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable

class UpdateRemotePlaybackBitrateAction(api: SettingsVM.APIProvider) : SettingsAction(api) {

    val action: VMAction1<Int, Void> by lazy {
        VMAction1.createFromCompletable<Int, Void> { bitrate ->
            Completable.fromRunnable {
                GlobalPreferences.get().writeInt(
                    "com.raltania.tablo.model.preferences.GlobalPreferences.REMOTE_PLAYBACK_BITRATE",
                    bitrate
                )
            }.subscribeOn(AndroidSchedulers.mainThread())
        }
    }
}
