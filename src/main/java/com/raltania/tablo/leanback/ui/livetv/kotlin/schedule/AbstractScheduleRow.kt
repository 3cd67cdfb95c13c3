package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the horizontally scrolling rows of the schedule (the timeline and the channel lineups).
 */
abstract class AbstractScheduleRow(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : RecyclerView(context, attrs, defStyleAttr) {

    init {
        layoutManager = object : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            // The schedule scrolls all its rows together; a row does not scroll itself to show a
            // focused item (that left the date row out of step with the grid).
            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect,
                                                       immediate: Boolean, focusedChildVisible: Boolean) = false
        }
        // Nested scrolling is off, so a row's scrolling is not dispatched to a scrolling parent.
        isNestedScrollingEnabled = false
        // Rows show no overscroll effect at their edges.
        overScrollMode = OVER_SCROLL_NEVER
    }
}
