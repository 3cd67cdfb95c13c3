/*
 * Turns any throwable into a user-facing exception by delegating to
 * PlaybackExceptions.fromException.
 */
package com.raltania.tablo.viewmodel.common.player

import com.raltania.tablo.viewmodel.common.exceptions.UserException

internal object PlaybackExceptionMapper : (Throwable) -> UserException {
    override fun invoke(error: Throwable): UserException = PlaybackExceptions.fromException(error)
}
