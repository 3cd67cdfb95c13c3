package com.raltania.tablo.leanback.ui.common

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import java.net.URL

/**
 * Full-size screen background: an image loaded from a URL, or a plain placeholder when there is
 * no image.
 */
class BackgroundImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val placeholderDrawable = ColorDrawable(Color.rgb(0x10, 0x14, 0x1c))
    private var currentUrl: String? = null

    /**
     * True while the placeholder is shown instead of an image.
     */
    var placeholder: Boolean = true
        set(value) {
            field = value
            if (value) {
                currentUrl = null
                Glide.with(this).clear(this)
                setImageDrawable(placeholderDrawable)
            }
        }

    init {
        scaleType = ScaleType.CENTER_CROP
        setImageDrawable(placeholderDrawable)
    }

    fun setPlaceholder() {
        placeholder = true
    }

    fun setImageFromURL(url: URL?) {
        setImageFromURL(url?.toString())
    }

    fun setImageFromURL(url: String?) {
        if (url == null) {
            placeholder = true
            return
        }
        if (url == currentUrl) {
            return
        }
        currentUrl = url
        placeholder = false
        Glide.with(this)
            .load(url)
            .placeholder(placeholderDrawable)
            .error(placeholderDrawable)
            .centerCrop()
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(this)
    }
}
