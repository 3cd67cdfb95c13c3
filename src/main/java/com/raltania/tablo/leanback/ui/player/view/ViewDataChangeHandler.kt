/*
 * Reacts to a change of the player's view data by refreshing the channel changer items, the
 * commercial-skip switch visibility and the record of the media just left. Channel items are
 * replaced only when the controller builds info for the new channel data.
 */
package com.raltania.tablo.leanback.ui.player.view

import com.raltania.tablo.viewmodel.common.player.PlayerVM
import com.raltania.tablo.viewmodel.common.player.ViewData
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

private class ViewDataChangeHandler(
    private val controller: PlayerController
) : Lambda<Unit>(2), Function2<ViewData?, ViewData?, Unit> {
    override fun invoke(oldData: ViewData?, newData: ViewData?) {
        if (newData is ViewData.Channel) {
            val info = controller.createChannelChangerInfo(newData)

            if (info != null) {
                controller.channelChanger.items = info
            }
        }

        // Runs for every change, including a change to null data.
        controller.updateCommercialSkipSwitchVisible(newData)

        if (oldData != null) {
            val oldObjectPath = (oldData.media as? PlayerVM.PlayableMedia.ApiObject)?.objectPath
            val newObjectPath = (newData?.media as? PlayerVM.PlayableMedia.ApiObject)?.objectPath

            // Records the old media only when it had an API object path that differs from the new
            // one; a new null or non-API media also counts as different.
            if (oldObjectPath != null && oldObjectPath != newObjectPath) {
                // Data of any other type gets an empty display name.
                val oldDisplayName = when (oldData) {
                    is ViewData.Channel -> "${oldData.number} ${oldData.name}"
                    is ViewData.Recording.Show -> oldData.airingTitle.toString()
                    is ViewData.Recording.Movie -> oldData.title.toString()
                    else -> ""
                }

                controller.previousMediaInfo = PlayerController.PreviousMediaInfo(oldDisplayName, oldObjectPath)
            }
        }
    }
}
