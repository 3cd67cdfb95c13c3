/*
 * Renders the account-linking panel: a PIN code, the ISP name and icon, website instructions
 * carrying the link URI, and a pin-expired notice with a refresh button. Every constructor
 * inflates the same layout into this FrameLayout and fills the first instruction line from an HTML
 * string resource. Callers then push data through the properties and setters and bind the refresh
 * action. They also dispose the Disposable that binding returns.
 */
package com.raltania.tablo.leanback.ui.accountlink

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledActionButton
import com.raltania.tablo.ui.animateVisibility
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.getHtml
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function

import java.net.URI

class AccountLinkFragmentView : FrameLayout {

    private val pinCodeView: PinCodeView by findView(R.id.pinCodeView)
    private val signInlabel: TextView by findView(R.id.signInlabel)
    private val pinExpiredContainer: ViewGroup by findView(R.id.pinExpiredContainer)
    private val instructionsAutomaticUpdate: TextView by findView(R.id.instructionsAutomaticUpdate)
    private val refreshCodeButton: StyledActionButton by findView(R.id.refreshCodeButton)
    private val instructionsGoToWebsite_1: TextView by findView(R.id.instructionsGoToWebsite_1)
    private val instructionsGoToWebsite_2: TextView by findView(R.id.instructionsGoToWebsite_2)
    private val ispIcon: ImageView by findView(R.id.ispIcon)

    /**
     * Each of the four constructors repeats the same inflate-then-fill steps. The inflate must
     * come first, since the text is set on a child view that the inflate adds.
     */
    constructor(context: Context) : super(context) {
        inflate(this.context, LAYOUT_RESOURCE_ID, this)
        instructionsGoToWebsite_1.text =
            instructionsGoToWebsite_1.context.getHtml(R.string.account_linking_instructions_go_to_website_1)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(this.context, LAYOUT_RESOURCE_ID, this)
        instructionsGoToWebsite_1.text =
            instructionsGoToWebsite_1.context.getHtml(R.string.account_linking_instructions_go_to_website_1)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(this.context, LAYOUT_RESOURCE_ID, this)
        instructionsGoToWebsite_1.text =
            instructionsGoToWebsite_1.context.getHtml(R.string.account_linking_instructions_go_to_website_1)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        inflate(this.context, LAYOUT_RESOURCE_ID, this)
        instructionsGoToWebsite_1.text =
            instructionsGoToWebsite_1.context.getHtml(R.string.account_linking_instructions_go_to_website_1)
    }

    /**
     * A non-null URI is loaded by Glide into ispIcon, which then animates visible; null clears any
     * Glide load on ispIcon.
     */
    var ispIconUri: URI? = null
        set(value) {
            field = value

            value?.let {
                Glide.with(this)
                    .load(value)
                    .into(ispIcon)
                ispIcon.animateVisibility(View.VISIBLE)
            } ?: Glide.with(this)
                .clear(ispIcon)
        }

    /**
     * Null leaves the label's existing text and visibility untouched. A non-null name is passed as
     * the format argument of the account_linking_sign_in string.
     */
    var ispName: String? = null
        set(value) {
            field = value

            value?.let {
                signInlabel.text = resources.getString(R.string.account_linking_sign_in, value)
                signInlabel.animateVisibility(View.VISIBLE)
            }
        }

    /**
     * The URI's string form becomes the format argument of an HTML string resource, so the shown
     * text comes from that resource with the link filled in.
     */
    fun setUserLinkUri(uri: URI) {
        instructionsGoToWebsite_2.text = instructionsGoToWebsite_2.context.getHtml(
            R.string.account_linking_instructions_go_to_website_2, uri.toString()
        )
    }

    fun setPinCode(pinCode: String?) {
        pinCodeView.digits = pinCode
    }

    /**
     * Every call clears the PIN digits, whether expired or not, so a new code must be set
     * afterwards through setPinCode.
     */
    fun setPinExpired(expired: Boolean) {
        setPinCode(null)
        // The expired notice and the automatic-update line are always shown opposite each other.
        // INVISIBLE rather than GONE keeps their layout space.
        pinExpiredContainer.animateVisibility(if (expired) View.VISIBLE else View.INVISIBLE)
        instructionsAutomaticUpdate.animateVisibility(if (expired) View.INVISIBLE else View.VISIBLE)

        // Focus moves only when the button's own visibility is VISIBLE, so a hidden refresh button
        // never takes focus.
        if (refreshCodeButton.visibility == View.VISIBLE) {
            refreshCodeButton.requestFocus()
        }
    }

    /**
     * Click wiring is delegated to VMActions.bindClick with the caller's execute function.
     * Disposing the returned Disposable unbinds the button.
     */
    fun bindRefreshCodeAction(
        action: VMAction0<Void>,
        execute: Function<VMAction0<Void>, Disposable>
    ): Disposable = refreshCodeButton.let {
        VMActions.bindClick(action, it, execute)
    }

    companion object {
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_account_link_fragment
    }
}
