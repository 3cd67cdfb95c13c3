/*
 * Hosts the Tablo list inside a swipe-to-refresh layout and limits its width on wide screens.
 * Every constructor inflates the content layout, reads a width threshold and a width fraction from
 * resources, and tints the refresh spinner. Inflating must come first, because the other steps use
 * views from the layout. During measuring, the refresh layout is measured again at a fraction of
 * this view's width once its own width reaches the threshold.
 */
package com.raltania.tablo.mobile.ui.tablomanagement

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.raltania.tablo.mobile.R
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.findView

class TabloManagerView : FrameLayout {
    /**
     * Views from the inflated layout, visible inside the module so other classes there can set the
     * list and refresh handling.
     */
    internal val swipeRefreshLayout by findView<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
    internal val recycler by findView<RecyclerView>(R.id.recycler)
    private val maximumListWidthThreshold: Int
    private val maximumListWidthPercent: Float

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.mobile_controller_tablo_manager_content, this)
        // getDimension returns pixels as a Float; toInt drops the fractional part.
        maximumListWidthThreshold = resources.getDimension(R.dimen.tablo_management_discovered_tablo_list_max_width_threshold).toInt()
        // Read as a plain float and used as a multiplier of this view's measured width.
        maximumListWidthPercent = ResourcesCompat.getFloat(resources, R.dimen.tablo_management_discovered_tablo_list_max_width_percent)

        swipeRefreshLayout.setColorSchemeColors(context.colorCompat(R.color.tablo_fill_blue))
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        inflate(context, R.layout.mobile_controller_tablo_manager_content, this)
        maximumListWidthThreshold = resources.getDimension(R.dimen.tablo_management_discovered_tablo_list_max_width_threshold).toInt()
        maximumListWidthPercent = ResourcesCompat.getFloat(resources, R.dimen.tablo_management_discovered_tablo_list_max_width_percent)

        swipeRefreshLayout.setColorSchemeColors(context.colorCompat(R.color.tablo_fill_blue))
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle) {
        inflate(context, R.layout.mobile_controller_tablo_manager_content, this)
        maximumListWidthThreshold = resources.getDimension(R.dimen.tablo_management_discovered_tablo_list_max_width_threshold).toInt()
        maximumListWidthPercent = ResourcesCompat.getFloat(resources, R.dimen.tablo_management_discovered_tablo_list_max_width_percent)

        swipeRefreshLayout.setColorSchemeColors(context.colorCompat(R.color.tablo_fill_blue))
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attributeSet, defStyle, defStyleRes) {
        inflate(context, R.layout.mobile_controller_tablo_manager_content, this)
        maximumListWidthThreshold = resources.getDimension(R.dimen.tablo_management_discovered_tablo_list_max_width_threshold).toInt()
        maximumListWidthPercent = ResourcesCompat.getFloat(resources, R.dimen.tablo_management_discovered_tablo_list_max_width_percent)

        swipeRefreshLayout.setColorSchemeColors(context.colorCompat(R.color.tablo_fill_blue))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The normal pass runs first, so the refresh layout has a measured width to compare and a
        // height to keep.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // On wide layouts, narrow the list to a fraction of the available width.
        val swipeRefreshWidth = swipeRefreshLayout.measuredWidth
        // For example, with a 600px threshold and a 0.7 fraction, a 1000px wide view measures the
        // list at 700px. At 500px wide, the first measurement is left as it is.
        if (swipeRefreshWidth >= maximumListWidthThreshold) {
            val maximumWidth = (measuredWidth * maximumListWidthPercent).toInt()
            // The height keeps its first measured value, so only the width changes. This view's
            // own measured size is not changed.
            swipeRefreshLayout.measure(
                    MeasureSpec.makeMeasureSpec(maximumWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(swipeRefreshLayout.measuredHeight, MeasureSpec.EXACTLY))
        }
    }
}
