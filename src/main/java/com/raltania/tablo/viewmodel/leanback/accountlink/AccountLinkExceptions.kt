/*
 * Maps account-linking failures to user-facing errors. SSL handshake failures become a
 * cannot-connect message, NotFoundException becomes an unsupported-network title with a caption,
 * and everything else uses UserExceptions.fromException.
 */
package com.raltania.tablo.viewmodel.leanback.accountlink

import com.raltania.tablo.model.exceptions.api.NotFoundException
import com.raltania.tablo.viewmodel.R
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions
import com.raltania.tablo.viewmodel.localization.LocalizedString

import javax.net.ssl.SSLHandshakeException

object AccountLinkExceptions {

    /**
     * Only the throwable's own type is tested, so an SSLHandshakeException wrapped inside another
     * exception falls through to the default mapping.
     */
    fun fromException(throwable: Throwable): UserException = when (throwable) {
        is SSLHandshakeException ->
            UserException(LocalizedString(R.string.cannot_connect), throwable)
        is NotFoundException ->
            UserException(
                LocalizedString(R.string.account_link_unsupported_network),
                LocalizedString(R.string.account_link_unsupported_network_caption),
                throwable
            )
        else -> UserExceptions.fromException(throwable)
    }
}
