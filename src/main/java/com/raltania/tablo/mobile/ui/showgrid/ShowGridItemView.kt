/*
 * Renders one grid cell whose content is driven by the sealed DisplayInfo state passed to
 * setDisplayInfo. Every state first cancels any Glide load on the poster and shows the placeholder
 * drawable. Only Ready with a non-null URL then starts a new Glide load into the poster view.
 * applySize writes the inner container's width and height directly into its existing layout
 * params.
 */
package com.raltania.tablo.mobile.ui.showgrid

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.request.transition.NoTransition
import com.raltania.tablo.mobile.R
import com.raltania.tablo.ui.dpToPx
import com.raltania.tablo.ui.findView

/**
 * Grid cell showing a show's poster with its title along the bottom.
 */
class ShowGridItemView : FrameLayout {

    private val container: ViewGroup by findView(R.id.container)
    private val posterView: ImageView by findView(R.id.poster)
    private val titleView: TextView by findView(R.id.title)

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0,
        defStyleRes: Int = 0
    ) : super(context, attrs, defStyle, defStyleRes) {
        // After this call the inflated container, poster and title become children of this view,
        // so the findView lookups can resolve.
        inflate(context, R.layout.mobile_view_show_grid_item, this)

        // The cell shows the placeholder artwork from construction, before any DisplayInfo
        // arrives.
        setPlaceholderBackground()

        clipToPadding = false
        clipToOutline = false
        // The shadow from the 3dp elevation follows the view bounds inset by padding, and that
        // shadow is drawn into the padding area.
        outlineProvider = ViewOutlineProvider.PADDED_BOUNDS
        elevation = context.dpToPx(3).toFloat()
    }

    fun applySize(width: Int, height: Int) {
        // This changes the layout params the container received from inflation rather than
        // replacing them.
        container.layoutParams.width = width
        container.layoutParams.height = height
    }

    fun setDisplayInfo(info: DisplayInfo) {
        // The trailing empty let makes this when an expression, so the compiler requires every
        // DisplayInfo subtype to be handled.
        when (info) {
            DisplayInfo.Loading -> {
                titleView.text = ""
                setPlaceholderBackground()
            }
            is DisplayInfo.Ready -> {
                titleView.text = info.title
                setPlaceholderBackground()
                // A Ready without a URL keeps the placeholder that was just set.
                info.posterImageUrl?.let { setImageUrl(it) }
            }
            DisplayInfo.Error -> {
                titleView.text = "Error"
                setPlaceholderBackground()
            }
        }.let { }
    }

    private fun setImageUrl(url: String) {
        val options = RequestOptions()
            .centerCrop()
            .placeholder(placeholderBackgroundRes)

        Glide.with(this)
            .load(url)
            .apply(options)
            .transition(
                // Cross-fade only for images fetched from the network
                DrawableTransitionOptions.with { dataSource, isFirstResource ->
                    if (dataSource != DataSource.REMOTE) {
                        // Images served from Glide's memory or disk cache appear at once. Network
                        // images cross-fade over 200 ms.
                        NoTransition.get()
                    } else {
                        DrawableCrossFadeFactory
                            .Builder(200)
                            .build()
                            .build(dataSource, isFirstResource)
                    }
                }
            )
            .into(posterView)
    }

    private fun setImageResource(resource: Int) {
        posterView.setImageResource(resource)
    }

    private fun setPlaceholderBackground() {
        // Clearing first cancels any earlier request, so an image from a previous Ready state
        // cannot land on this cell afterwards.
        Glide.with(this).clear(posterView)
        setImageResource(placeholderBackgroundRes)
    }

    companion object {
        private val placeholderBackgroundRes = R.drawable.show_grid_item_background_placeholder_boxart
    }

    /**
     * Loading shows an empty title, Ready shows its own title, and Error shows the literal text
     * "Error".
     */
    sealed class DisplayInfo {
        object Loading : DisplayInfo()
        data class Ready(
            val title: CharSequence,
            val posterImageUrl: String? = null
        ) : DisplayInfo()
        object Error : DisplayInfo()
    }
}
