/*
 * A menu header that inflates its own layout in every constructor and then shows a device picture
 * and name. bind maps the header's tabloType to a drawable through TabloDeviceImage and writes
 * tabloName into the text view. It can be called again to show a different header.
 */
package com.raltania.tablo.mobile.ui.menu

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import com.raltania.tablo.mobile.R
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.tablo.TabloDeviceImage

class MenuHeaderView : FrameLayout {
    private val deviceImage: ImageView by findView(R.id.device_image)
    private val tabloName by findView<TextView>(R.id.tablo_name)

    constructor(context: Context) : super(context) {
        // Every constructor inflates the same layout into this view, so device_image and
        // tablo_name exist however the view is created.
        inflate(context, LAYOUT_RESOURCE_ID, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, LAYOUT_RESOURCE_ID, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(context, LAYOUT_RESOURCE_ID, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        inflate(context, LAYOUT_RESOURCE_ID, this)
    }

    fun bind(header: MenuItem.Header) {
        @DrawableRes val imageResource =
            TabloDeviceImage.imageResourceForTablo(header.tabloType)
        deviceImage.setImageResource(imageResource)
        tabloName.text = header.tabloName
    }

    companion object {
        @LayoutRes
        private val LAYOUT_RESOURCE_ID = R.layout.mobile_view_main_menu_header
    }
}
