package com.raltania.tablo.leanback.ui.setup.steps.storage.unavailable

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.raltania.tablo.leanback.R
import com.raltania.tablo.model.pvr.TabloType
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable

class StorageUnavailableView
    : FrameLayout {

    // This init block must stay above the findView properties below, which look up children of the
    // inflated layout.
    init {

        View.inflate(context, R.layout.leanback_view_setup_storage_unavailable, this)
    }

    private val explanationTop      : TextView by findView(R.id.explanationTop)
    private val hintImage           : ImageView by findView(R.id.hintImage)
    private val button              : Button by findView(R.id.button)

    // The view starts in the external-only layout so it is filled in before any state arrives;
    // setTabloType may later switch it.
    init {

        //-- Configure the default "USB Only" unavailable view then update the UI once we know what types of Tablos have been detected
        configureExternalOnly()
    }

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Binds clicks on the button to the specified [action]
     *
     * @param action to execute when the button is clicked
     * @return a [Disposable] for the click binding
     */
    fun bindButtonAction0(action: VMAction0<Void>) : Disposable {

        return VMActions.bindClick(action, button, defaultExecutor())
    }

    fun setTabloType(tabloType: TabloType) {

        when(tabloType) {
            // Only a GIV Tablo gets the SATA text and image; every other type, including any added
            // later, falls back to external-only.
            TabloType.GIV -> configureSATASupported() // When working with a GIV Tablo configure this view to acknowledge that the Tablo supports SATA storage
            else -> configureExternalOnly() // Default behavior is to acknowledge that only external storage is supported by this type of Tablo
        }
    }

    private fun configureSATASupported() {

        explanationTop.setHtml(R.string.setup_storage_unavailable_explanation_top_sata)
        hintImage.setImageResource(R.drawable.setup_storage_accepted_hardware_plus_sata)
    }

    private fun configureExternalOnly() {
        explanationTop.setHtml(R.string.setup_storage_unavailable_explanation_top)
        hintImage.setImageResource(R.drawable.setup_storage_accepted_hardware)
    }

    // Focus entering this view always goes to the button, whatever the direction.
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {

        return button.requestFocus(direction, previouslyFocusedRect)
    }

    // Every focus search returns the button, so directional keys never move focus out of this
    // view.
    override fun focusSearch(focused: View?, direction: Int): View {

        return button
    }
}
