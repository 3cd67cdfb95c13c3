package com.raltania.tablo.leanback.ui.common.indicators

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.raltania.tablo.leanback.R

/**
 * Coloured rounded bar on an airing cell: nothing when unscheduled, orange when scheduled, red in
 * conflict.
 */
class AiringCellStatusIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class State {
        UNSCHEDULED,
        SCHEDULED,
        CONFLICT
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var state = State.UNSCHEDULED

    var cornerRadiusPx: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    fun update(state: State) {
        this.state = state
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val colorRes = when (state) {
            State.UNSCHEDULED -> return
            State.SCHEDULED -> R.color.tablo_fill_orange
            State.CONFLICT -> R.color.tablo_fill_red
        }
        paint.color = ContextCompat.getColor(context, colorRes)
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, cornerRadiusPx.toFloat(), cornerRadiusPx.toFloat(), paint)
    }
}
