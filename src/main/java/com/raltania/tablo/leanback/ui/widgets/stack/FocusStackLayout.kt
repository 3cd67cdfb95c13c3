package com.raltania.tablo.leanback.ui.widgets.stack

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.raltania.tablo.ui.common.ScrollView2D

/**
 * Lays its children out one below the other and, when focus moves to another child, scrolls that
 * child to the top, telling [OnFocusBehaviourAnimationUpdate] how the move goes.
 */
class FocusStackLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView2D(context, attrs, defStyleAttr) {

    /**
     * opaqueChildCount is the number of children from the first one up to and including the one
     * focus moves to; fineFactor runs from 0 to 1 over the animation.
     */
    interface OnFocusBehaviourAnimationUpdate {
        fun onStackAnimationStarted(fromView: View?, toView: View?, opaqueChildCount: Int)
        fun onStackAnimationFinished(fromView: View?, toView: View?, opaqueChildCount: Int)
        fun onStackAnimationCancelled(fromView: View?, toView: View?, opaqueChildCount: Int)
        fun onStackAnimationUpdated(fromView: View?, toView: View?, opaqueChildCount: Int, fineFactor: Float)
    }

    private var onFocusBehaviourAnimationUpdate: OnFocusBehaviourAnimationUpdate? = null
    private var focusedStackChild: View? = null
    private var animationFrom: View? = null
    private var animationTo: View? = null
    private var animationOpaqueCount = 0

    init {
        scrollListener = object : ScrollListener {
            override fun onScrollStarted() {
                onFocusBehaviourAnimationUpdate?.onStackAnimationStarted(animationFrom, animationTo, animationOpaqueCount)
            }

            override fun onScrollUpdate(fraction: Float, scrollOffsetX: Int, scrollOffsetY: Int) {
                onFocusBehaviourAnimationUpdate?.onStackAnimationUpdated(animationFrom, animationTo, animationOpaqueCount, fraction)
            }

            override fun onScrollFinished() {
                onFocusBehaviourAnimationUpdate?.onStackAnimationFinished(animationFrom, animationTo, animationOpaqueCount)
            }

            override fun onScrollCancelled() {
                onFocusBehaviourAnimationUpdate?.onStackAnimationCancelled(animationFrom, animationTo, animationOpaqueCount)
            }
        }
    }

    fun setOnFocusBehaviourAnimationUpdate(listener: OnFocusBehaviourAnimationUpdate?) {
        onFocusBehaviourAnimationUpdate = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (stackChildren()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun requestChildFocus(child: View, focused: View) {
        super.requestChildFocus(child, focused)
        if (child === focusedStackChild) {
            return
        }
        animationFrom = focusedStackChild
        animationTo = child
        animationOpaqueCount = indexOfChild(child) + 1
        focusedStackChild = child
        val lp = child.layoutParams as LayoutParams
        scrollToPosition(0, lp.y, ANIMATION_DURATION_MS)
    }

    /**
     * Places every visible child below the previous one; returns true when a position changed.
     */
    private fun stackChildren(): Boolean {
        var changed = false
        var y = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as LayoutParams
            if (lp.x != 0 || lp.y != y) {
                lp.x = 0
                lp.y = y
                changed = true
            }
            y += lp.topMargin + child.measuredHeight + lp.bottomMargin
        }
        return changed
    }

    private companion object {
        const val ANIMATION_DURATION_MS = 300L
    }
}
