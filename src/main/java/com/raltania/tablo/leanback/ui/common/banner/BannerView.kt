/*
 * Shows a banner's title and detail text by inflating a fixed layout into this frame and exposing
 * its two text views as string properties whose setters go through setHtml.
 */
package com.raltania.tablo.leanback.ui.common.banner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.ViewFinder
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml

class BannerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    init {
        // The init block runs before the delegated view properties below are initialized, so the
        // layout's children are already inflated into this frame when findView is set up for them.
        inflate(context, LAYOUT_RESOURCE_ID, this)
    }

    private val titleView by findView<TextView>(R.id.titleView)
    private val detailView by findView<TextView>(R.id.detailView)

    /**
     * Reading returns the view's current text, which may differ from the string last passed in,
     * since writing goes through setHtml.
     */
    var title: String
        get() = titleView.text.toString()
        set(value) { titleView.setHtml(value) }
    var detail: String
        get() = detailView.text.toString()
        set(value) { detailView.setHtml(value) }

    companion object {
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_banner
    }
}
