/*
 * Shows a UserException as an error screen with an optional recover button and an optional cancel
 * button, each hidden when no label was given. The error and the button labels travel in the
 * arguments Bundle, so they are read back when the view is created. In onViewCreated the views are
 * filled in first, and only then does onBindActions run to wire the button clicks. The create
 * factories fill in the labels and set that hook.
 */
package com.raltania.tablo.mobile.ui.common

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.raltania.tablo.mobile.R
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.common.exceptions.UserException

open class ErrorController(args: Bundle? = null) : MobileController(args) {

    companion object {
        private const val KEY_ERROR = "com.raltania.tablo.mobile.ui.common.ErrorController.KEY_ERROR"
        private const val KEY_RECOVER_BUTTON = "com.raltania.tablo.mobile.ui.common.ErrorController.KEY_RECOVER_BUTTON"
        private const val KEY_CANCEL_BUTTON = "com.raltania.tablo.mobile.ui.common.ErrorController.KEY_CANCEL_BUTTON"

        /**
         * A label that is null is never put in the Bundle, so reading it back gives null and that
         * button is hidden.
         */
        private fun createArgs(error: UserException, recoverButton: String?, cancelButton: String?): Bundle {
            val result = Bundle()
            result.putSerializable(KEY_ERROR, error)
            if (recoverButton != null) {
                result.putString(KEY_RECOVER_BUTTON, recoverButton)
            }
            if (cancelButton != null) {
                result.putString(KEY_CANCEL_BUTTON, cancelButton)
            }
            return result
        }

        /**
         * Passes null for the cancel label, so only the recover button shows and only it gets a
         * click binding.
         */
        fun create(context: Context, error: UserException, recoverAction: VMAction0<Void>) : ErrorController {
            val recoverString = context.getString(R.string.common_recovery)
            val cancelString = context.getString(R.string.common_cancel)
            return ErrorController(error, recoverString, null).apply {
                // This runs from onViewCreated, after the views exist. If disposable is null, the
                // safe call skips the binding.
                onBindActions = {
                    disposable?.add(VMActions.bindClick(recoverAction, recoverButton, defaultExecutor()))
                }
            }
        }

        /**
         * Both labels are set, so both buttons show, and their two click bindings are added
         * together as one composite disposable.
         */
        fun create(context: Context, error: UserException, recoverAction: VMAction0<Void>, cancelAction: VMAction0<Void>) : ErrorController {
            val recoverString = context.getString(R.string.common_recovery)
            val cancelString = context.getString(R.string.common_cancel)
            return ErrorController(error, recoverString, cancelString).apply {
                onBindActions = {
                    addDisposable {
                        compositeDisposable {
                            +VMActions.bindClick(recoverAction, recoverButton, defaultExecutor())
                            +VMActions.bindClick(cancelAction, cancelButton, defaultExecutor())
                        }
                    }
                }
            }
        }
    }

    constructor(error: UserException, recoverButton: String? = null, cancelButton: String? = null)
        : this(createArgs(error, recoverButton, cancelButton))

    /**
     * Read lazily from args, so it gives null when the factory left this label out.
     */
    private val recoverButtonText by lazy {
        this.args.getString(KEY_RECOVER_BUTTON)
    }
    private val cancelButtonText by lazy {
        this.args.getString(KEY_CANCEL_BUTTON)
    }
    private val errorMessage by findView<TextView>(R.id.error_message)
    private val errorDetail by findView<TextView>(R.id.error_detail)
    val recoverButton by findView<Button>(R.id.recover_button)
    val cancelButton by findView<Button>(R.id.cancel_button)

    /**
     * The setter writes to views, so it must only be assigned once the view exists, which is why
     * onViewCreated assigns it. Null clears both text fields.
     */
    private var error: UserException? = null
        set(value) {
            field = value
            when (value) {
                null -> {
                    errorMessage.text = ""
                    errorDetail.text = ""
                }
                else -> {
                    configureViewForError(value)
                }
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.mobile_controller_error, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // A missing or wrongly typed value becomes null through the safe cast, which leaves the
        // text fields empty.
        error = args.getSerializable(KEY_ERROR) as? UserException
        // Called after the error is applied, so buttons are only bound once their visibility and
        // labels are set.
        onBindActions?.invoke()
    }

    private fun configureViewForError(error: UserException) {
        val context = errorMessage.context
        val message = error.localizedStringMessage
                .getLocalizedString(context)
        // For a one-line message, trimIndent drops the blank first and last lines and the
        // indentation, so only the message text is left.
        errorMessage.setHtml(
                """
            $message
        """.trimIndent())

        // When there is no cause or resolution, the detail field gets an empty string.
        val detail = error.localizedStringCauseOrResolution
                ?.getLocalizedString(context) ?: ""
        errorDetail.setHtml(detail)

        recoverButton.setHtml(recoverButtonText ?: "")
        // GONE rather than INVISIBLE, so a missing button takes no space in the layout.
        recoverButton.visibility = if (recoverButtonText != null) View.VISIBLE else View.GONE

        cancelButton.setHtml(cancelButtonText ?: "")
        cancelButton.visibility = if (cancelButtonText != null) View.VISIBLE else View.GONE
    }

    var onBindActions: (() -> Unit)? = null

    override fun onDestroy() {
        super.onDestroy()
        // Drops the hook so the click actions it captured are no longer held after destruction.
        onBindActions = null
    }
}
