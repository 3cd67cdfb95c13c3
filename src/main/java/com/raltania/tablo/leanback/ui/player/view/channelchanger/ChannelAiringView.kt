/*
 * A vertical text block for one airing in the channel changer, with a show title, an optional
 * airing title and an optional starts-in label. Each text property writes straight into its
 * TextView, and the two optional ones collapse when blank. Text colours follow the focus of the
 * enclosing ChannelRowView rather than this view's own focus, and are picked again whenever the
 * drawable state changes.
 */
package com.raltania.tablo.leanback.ui.player.view.channelchanger

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.ColourResources
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.util.ViewUtil

class ChannelAiringView : LinearLayout {
    private val showTitleView: TextView by findView(R.id.showTitle)

    private val airingTitleView: TextView by findView(R.id.subtitleWrapper)

    private val startsInView: TextView by findView(R.id.startedLabel)

    /**
     * Built from the context at construction and reused on every drawable state change.
     */
    private val titleColours = TITLE_COLOURS.toConfig(context)
    private val startsInColours = STARTS_IN_COLOURS.toConfig(context)

    /**
     * Every constructor inflates the same layout into this view and then forces vertical
     * orientation, overriding any orientation attribute.
     */
    constructor(context: Context) : super(context) {
        inflate(context, LAYOUT_RESOURCE_ID, this)
        orientation = LinearLayout.VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, LAYOUT_RESOURCE_ID, this)
        orientation = LinearLayout.VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, LAYOUT_RESOURCE_ID, this)
        orientation = LinearLayout.VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, LAYOUT_RESOURCE_ID, this)
        orientation = LinearLayout.VERTICAL
    }

    var showTitle: String
        get() = showTitleView.text.toString()
        set(title) {
            showTitleView.text = title
        }

    var airingTitle: String
        get() = airingTitleView.text.toString()
        set(title) {
            airingTitleView.text = title
            // A blank or whitespace-only title hides the view with GONE, so it takes no layout
            // space. Setting non-blank text makes it visible again.
            airingTitleView.visibility = when {
                title.isNotBlank() -> VISIBLE
                else -> GONE
            }
        }

    var startsIn: String
        get() = startsInView.text.toString()
        set(title) {
            startsInView.text = title
            startsInView.visibility = when {
                title.isNotBlank() -> VISIBLE
                else -> GONE
            }
        }

    /**
     * The colour depends on whether the parent row has focus anywhere inside it, so every airing
     * in a focused row switches together. With no ChannelRowView ancestor, the colours are left
     * unchanged.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()

        val parentRowView = ViewUtil.findFirstParentWithType(this, ChannelRowView::class.java)

        parentRowView?.let {
            val parentFocused = it.hasFocus()

            val titleColour = titleColours.colourForFocus(parentFocused)
            showTitleView.setTextColor(titleColour)
            airingTitleView.setTextColor(titleColour)

            startsInView.setTextColor(startsInColours.colourForFocus(parentFocused))
        }
    }

    companion object {
        @LayoutRes
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_player_channel_changer_airing_info

        private val TITLE_COLOURS = ColourResources(
            R.color.tablo_text_light,
            R.color.tablo_text_dark
        )

        private val STARTS_IN_COLOURS = ColourResources(
            R.color.tablo_text_light_secondary,
            R.color.tablo_text_dark_secondary
        )
    }
}
