/*
 * Supplies WAMP call IDs as freshly generated random UUID strings.
 */
package com.raltania.tablo.model.api.wamp

import java.util.UUID

class DefaultWampCallIDGenerator : WampCallIDGenerator {
    override fun nextCallID() = UUID.randomUUID().toString()
}
