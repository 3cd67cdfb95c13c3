/*
 * A TV-style login form that inflates a layout holding username and password fields, a login
 * button and an HTML explanation. Confirming either field moves focus downward, and the password
 * field masks its text. Focus moves between the fields and the button through a ChildFocusHelper,
 * which is tied to the view's window attach and detach. bindLoginAction wires the button to a
 * view-model action: each click reads both fields into credentials and runs the action with them,
 * logging and swallowing any error.
 */
package com.raltania.tablo.leanback.ui.settings.locast.login

import android.content.Context
import android.graphics.Rect
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledActionButton
import com.raltania.tablo.leanback.ui.common.widgets.StyledEditText
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction1
import com.raltania.tablo.viewmodel.leanback.locast.ConfigureLocastVM

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable

import timber.log.Timber

class LocastLoginView : FrameLayout {

    // Inflated before the view delegates below are created.
    init {
        inflate(context, R.layout.leanback_fragment_configure_locast_view, this)
    }

    private val usernameView: StyledEditText by findView(R.id.username)
    private val passwordView: StyledEditText by findView(R.id.password)
    private val loginButton: StyledActionButton by findView(R.id.login)
    private val explanationView: TextView by findView(R.id.locast_explanation)

    /**
     * Created on first use: on attach, on a focus search, or on a field confirm. The delegate
     * builds a fresh list on each call, so the helper always sees the username, password and
     * button in that order.
     */
    private val focusHelper: ChildFocusHelper by lazy {
        ChildFocusHelper(
            this,
            ChildFocusHelper.Delegate { listOf(usernameView, passwordView, loginButton) }
        ).also {
            // With vertical orientation, FOCUS_DOWN searches in the delegate's list order.
            it.orientation = ChildFocusHelper.Orientation.VERTICAL
        }
    }

    /**
     * Each of the four constructors calls a different super constructor and repeats the same
     * setup, so any change here must be made in all four.
     */
    constructor(context: Context) : super(context) {
        // Renders the explanation string resource as HTML rather than plain text.
        explanationView.setHtml(R.string.configure_locast_login_explanation)

        usernameView.listener = object : StyledEditText.Listener {
            override fun onTextChanged(text: CharSequence) {
            }

            override fun onConfirm(text: CharSequence) {
                // Confirming the username moves focus to the next entry in
                // the vertical order (password, then the login button). If nothing lies below, the
                // safe call leaves focus where it is.
                focusHelper.focusSearch(findFocus(), View.FOCUS_DOWN)?.requestFocus(View.FOCUS_DOWN)
            }

            override fun onDismiss() {
            }
        }

        passwordView.listener = object : StyledEditText.Listener {
            // Confirming the password moves focus down, which in list order is the login button.
            // If nothing lies below, focus stays put.
            override fun onConfirm(text: CharSequence) {
                focusHelper.focusSearch(findFocus(), View.FOCUS_DOWN)?.requestFocus(View.FOCUS_DOWN)
            }

            override fun onTextChanged(text: CharSequence) {
            }

            override fun onDismiss() {
            }
        }

        // Masks the typed characters. This is set in code after the listeners, not taken from the
        // layout.
        passwordView.transformationMethod =
            PasswordTransformationMethod.getInstance()
    }

    /**
     * Same setup as the single-argument constructor, used when the view is inflated from XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        explanationView.setHtml(R.string.configure_locast_login_explanation)

        usernameView.listener = object : StyledEditText.Listener {
            override fun onTextChanged(text: CharSequence) {
            }

            override fun onConfirm(text: CharSequence) {
                focusHelper.focusSearch(findFocus(), View.FOCUS_DOWN)?.requestFocus(View.FOCUS_DOWN)
            }

            override fun onDismiss() {
            }
        }

        passwordView.listener = object : StyledEditText.Listener {
            override fun onConfirm(text: CharSequence) {
                focusHelper.focusSearch(findFocus(), View.FOCUS_DOWN)?.requestFocus(View.FOCUS_DOWN)
            }

            override fun onTextChanged(text: CharSequence) {
            }

            override fun onDismiss() {
            }
        }

        passwordView.transformationMethod =
            PasswordTransformationMethod.getInstance()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        explanationView.setHtml(R.string.configure_locast_login_explanation)

        usernameView.listener = object : StyledEditText.Listener {
            override fun onTextChanged(text: CharSequence) {
            }

            override fun onConfirm(text: CharSequence) {
                focusHelper.focusSearch(findFocus(), View.FOCUS_DOWN)?.requestFocus(View.FOCUS_DOWN)
            }

            override fun onDismiss() {
            }
        }

        passwordView.listener = object : StyledEditText.Listener {
            override fun onConfirm(text: CharSequence) {
                focusHelper.focusSearch(findFocus(), View.FOCUS_DOWN)?.requestFocus(View.FOCUS_DOWN)
            }

            override fun onTextChanged(text: CharSequence) {
            }

            override fun onDismiss() {
            }
        }

        passwordView.transformationMethod =
            PasswordTransformationMethod.getInstance()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        explanationView.setHtml(R.string.configure_locast_login_explanation)

        usernameView.listener = object : StyledEditText.Listener {
            override fun onTextChanged(text: CharSequence) {
            }

            override fun onConfirm(text: CharSequence) {
                focusHelper.focusSearch(findFocus(), View.FOCUS_DOWN)?.requestFocus(View.FOCUS_DOWN)
            }

            override fun onDismiss() {
            }
        }

        passwordView.listener = object : StyledEditText.Listener {
            override fun onConfirm(text: CharSequence) {
                focusHelper.focusSearch(findFocus(), View.FOCUS_DOWN)?.requestFocus(View.FOCUS_DOWN)
            }

            override fun onTextChanged(text: CharSequence) {
            }

            override fun onDismiss() {
            }
        }

        passwordView.transformationMethod =
            PasswordTransformationMethod.getInstance()
    }

    /**
     * The fields are read only when the Single is subscribed, and on the main thread because of
     * subscribeOn, since view text must be read on the UI thread. Null text becomes an empty
     * string, so an empty form yields credentials with a blank username and a blank password.
     */
    private fun readCurrentCredentials(): Single<ConfigureLocastVM.LocastCredentials> =
        Single.create<ConfigureLocastVM.LocastCredentials> { emitter ->
            val username = usernameView.text?.toString() ?: ""
            val password = passwordView.text?.toString() ?: ""
            emitter.onSuccess(
                ConfigureLocastVM.LocastCredentials(
                    username,
                    password
                )
            )
        }.subscribeOn(AndroidSchedulers.mainThread())

    /**
     * The click lambda receives the bound action as given. flatMapObservable hands the freshly
     * read credentials to given.execute. An error is logged and then turned into completion, so a
     * failed login never reaches safeSubscribe as an error. The Disposable returned here is the
     * one bindClick produces.
     */
    fun bindLoginAction(action: VMAction1<ConfigureLocastVM.LocastCredentials, Void>): Disposable =
        VMActions.bindClick(action, loginButton) { given ->
            readCurrentCredentials()
                .flatMapObservable(given::execute)
                .doOnError { e -> Timber.e(e, "Error executing login action") }
                .onErrorComplete()
                .safeSubscribe()
        }

    /**
     * The helper is attached only after the FrameLayout has finished its own attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        focusHelper.onAttachedToWindow()
    }

    /**
     * This is the mirror of the attach order: the helper is detached before the superclass
     * detaches.
     */
    override fun onDetachedFromWindow() {
        focusHelper.onDetachedFromWindow()
        super.onDetachedFromWindow()
    }

    /**
     * Every focus search from inside this view goes to the helper and never to FrameLayout's
     * default, so the result may be null when the helper finds no target.
     */
    override fun focusSearch(
        focused: View?,
        direction: Int
    ): View? = focusHelper.focusSearch(focused, direction)

    override fun onRequestFocusInDescendants(
        direction: Int,
        previouslyFocusedRect: Rect?
    ): Boolean {
        // The helper gets the first chance to place focus. Only if it returns false does the
        // default FrameLayout behaviour choose a descendant.
        return focusHelper.onRequestFocusInDescendants(
            direction,
            previouslyFocusedRect
        ) || super.onRequestFocusInDescendants(
            direction,
            previouslyFocusedRect
        )
    }
}
