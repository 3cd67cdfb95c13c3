/*
 * Typed wrapper over simple-stack's StateChange direction constants; toRaw returns the int the
 * library expects.
 */
package com.raltania.tablo.leanback.ui.navigation.keys

import com.zhuinden.simplestack.StateChange

enum class StateChangeDirection(private val raw: Int) {
    FORWARD(StateChange.FORWARD),
    BACKWARD(StateChange.BACKWARD),
    REPLACE(StateChange.REPLACE);

    fun toRaw(): Int = raw
}
