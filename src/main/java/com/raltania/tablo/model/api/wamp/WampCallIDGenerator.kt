package com.raltania.tablo.model.api.wamp

/**
 * A generator for obtaining identifiers for WAMP calls.
 */
interface WampCallIDGenerator {

    /**
     * Generate the next call ID
     *
     * @return The next call ID
     */
    fun nextCallID(): String
}
