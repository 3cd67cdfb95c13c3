/*
 * Logs any throwable passed to it at error level with a keep-alive tag.
 */
package com.raltania.tablo.viewmodel.common.player

import timber.log.Timber

internal object KeepAliveErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Timber.e(error, "PlayerVM KeepAlive error")
    }
}
