/*
 * Wraps a Controller in a RouterTransaction and pushes it, setting only the optional parts the
 * caller supplies.
 */
package com.raltania.tablo.mobile.ui.conductor

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction

fun Router.pushController(
    controller: Controller,
    tag: String? = null,
    pushChangeHandler: ControllerChangeHandler? = null,
    popChangeHandler: ControllerChangeHandler? = null
) {
    pushController(
        RouterTransaction.with(controller)
            .apply {
                // A null argument skips its setter, so the transaction keeps its own default for
                // that part.
                tag?.let { tag(it) }
                pushChangeHandler?.let { pushChangeHandler(it) }
                popChangeHandler?.let { popChangeHandler(it) }
            }
    )
}
