/*
 * Chooses the resource path of a session to delete on a state change: only when the previous state
 * held a channel-playback Tablo session that differs from the next state's session (including when
 * the next state isn't Playable); otherwise absent.
 */
package com.raltania.tablo.viewmodel.common.player

import com.google.common.base.Optional
import com.raltania.tablo.model.objects.paths.ResourcePath

internal object DeletePlaybackSessionOnChannelChangeSelector :
        (PlayerVM.State?, PlayerVM.State) -> Optional<ResourcePath> {
    override fun invoke(prevState: PlayerVM.State?, nextState: PlayerVM.State): Optional<ResourcePath> {
        val prevSession = (prevState as? PlayerVM.State.Playable)?.session as? VideoSession.TabloVideoSession
        val nextSession = (nextState as? PlayerVM.State.Playable)?.session
        return when {
            prevSession?.let {
                it != nextSession && prevSession.isChannelPlayback
            } == true -> Optional.fromNullable(prevSession.resourcePath)
            else -> Optional.absent()
        }
    }
}
