/*
 * Kotlin shorthands over the KeyEventUtil checks, each optionally narrowed to one value; a null
 * argument skips that narrowing.
 */
package com.raltania.tablo.ui.extensions

import android.view.KeyEvent
import com.raltania.tablo.ui.util.KeyEventUtil

fun KeyEvent.isKeyDown(code: Int? = null): Boolean = KeyEventUtil.isKeyDown(this) &&
        (code == null || code == keyCode)

fun KeyEvent.isKeyUp(code: Int? = null): Boolean = KeyEventUtil.isKeyUp(this) &&
        (code == null || code == keyCode)

/**
 * Unlike the key checks above, these compare the optional argument with the event's action, not
 * its key code.
 */
fun KeyEvent.isClick(action: Int? = null): Boolean = KeyEventUtil.isClick(this) &&
        (action == null || action == this.action)

fun KeyEvent.isBack(action: Int? = null): Boolean = KeyEventUtil.isBack(this) &&
        (action == null || action == this.action)
