/*
 * Logs any throwable passed to it at error level under a fixed restart tag.
 */
package com.raltania.tablo.viewmodel.common.player

import timber.log.Timber

internal object AttemptRestartChannelPlaybackErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Timber.e(error, "attemptRestartChannelPlayback")
    }
}
