/*
 * Displays a UserException with optional recover and cancel labels. The secondary constructor
 * packs these into the argument Bundle. Once the view exists, an embedded ErrorController is built
 * from that Bundle. Its buttons and its onBindActions hook are forwarded through aliases, so
 * callers configure this class instead.
 */
package com.raltania.tablo.mobile.ui.tablo

import android.os.Bundle
import android.view.View
import com.raltania.tablo.mobile.ui.common.ErrorController
import com.raltania.tablo.mobile.ui.common.TabloBarFrameController
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.viewmodel.common.exceptions.UserException

class TabloErrorController(args: Bundle? = null): TabloBarFrameController(args) {

    /**
     * The cast requires the Bundle to hold a UserException under KEY_ERROR. The secondary
     * constructor always writes one there.
     */
    private val error: UserException by lazy { this.args.getSerializable(KEY_ERROR) as UserException }
    private val recoverButtonText: String? by lazy { this.args.getString(KEY_RECOVER_BUTTON) }
    private val cancelButtonText: String? by lazy { this.args.getString(KEY_CANCEL_BUTTON) }

    /**
     * The inner controller is built only once, lazily. The aliases and onViewCreated therefore all
     * share the same instance.
     */
    private val errorController by lazy {
        ErrorController(
            error,
            recoverButtonText,
            cancelButtonText
        )
    }

    val recoverButton by alias(errorController::recoverButton)
    val cancelButton by alias(errorController::cancelButton)

    /**
     * Reading or assigning onBindActions goes through errorController and forces it to be created
     * from the arguments.
     */
    var onBindActions by alias(errorController::onBindActions)

    constructor(error: UserException, recoverButtonText: String? = null, cancelButtonText: String? = null): this(
        Bundle().apply {
            putSerializable(KEY_ERROR, error)
            // A null label is never stored, so getString later returns null for it.
            recoverButtonText?.let  { putString(KEY_RECOVER_BUTTON, it) }
            cancelButtonText?.let   { putString(KEY_CANCEL_BUTTON, it) }
        }
    )

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setContentController(errorController, false)
    }

    ///// COMPANION OBJECT
    companion object {
        /**
         * Each key is prefixed with the class's full name to keep these entries apart from other
         * keys in the Bundle.
         */
        private const val KEY_ERROR = "com.raltania.tablo.mobile.ui.tablo.TabloErrorController.KEY_ERROR"
        private const val KEY_RECOVER_BUTTON = "com.raltania.tablo.mobile.ui.tablo.TabloErrorController.KEY_RECOVER_BUTTON"
        private const val KEY_CANCEL_BUTTON = "com.raltania.tablo.mobile.ui.tablo.TabloErrorController.KEY_CANCEL_BUTTON"

    }
}
