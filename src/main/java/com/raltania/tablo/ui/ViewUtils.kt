/*
 * Extension helpers for Android views. Visibility changes, parent lookups and child checks are
 * handed to ViewUtil. Progress animation, child iteration, canvas save/restore and readable names
 * for focus and scroll constants are written here.
 */
package com.raltania.tablo.ui

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.raltania.common.utils.MathUtil
import com.raltania.tablo.ui.util.ViewUtil

fun View.animateVisibility(visibility: Int) = ViewUtil.animateUpdateViewVisibility(this, visibility)

fun View.animateVisibility(visibility: Int, onAnimationComplete: () -> Unit) =
    ViewUtil.animateUpdateViewVisibility(this, visibility, onAnimationComplete)

/**
 * Animates from the progress at call time to updatedProgress over 200 ms. For example, 20 to 80
 * shows 50 at fraction 0.5, truncated by toInt. The animator is returned already started, so the
 * caller can cancel it.
 */
fun ProgressBar.animateProgress(updatedProgress: Int): ValueAnimator {
    val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
    val start = progress.toFloat()
    val end = updatedProgress.toFloat()
    animator.addUpdateListener { valueAnimator ->
        this.progress = MathUtil.lerp(start, end, valueAnimator.animatedFraction).toInt()
    }
    animator.duration = 200
    animator.start()
    return animator
}

/**
 * Yields children lazily in index order. Each iterator starts at 0 and rereads childCount on every
 * hasNext, so children added or removed during iteration change what is visited.
 */
val ViewGroup.children: Sequence<View>
    get() {
        return object : Sequence<View> {
            override fun iterator(): Iterator<View> {
                return object : Iterator<View> {
                    var current = 0
                    override fun hasNext(): Boolean {
                        return childCount > current
                    }

                    override fun next(): View {
                        return getChildAt(current).apply { current += 1 }
                    }
                }
            }
        }
    }

/**
 * Keeps only children of type T before casting them, so the cast in map does not fail.
 */
inline fun <reified T> ViewGroup.childrenAs(): Sequence<T> = children.filter { it is T }.map { it as T }

fun View.isChildOf(viewParent: ViewParent) = ViewUtil.isViewChildOf(this, viewParent)

fun <T : ViewGroup> View.findFirstParentWithType(type: Class<T>) = ViewUtil.findFirstParentWithType(this, type)

fun <T> View.findFirstParentWithInterface(type: Class<T>) = ViewUtil.findFirstParentWithInterface(this, type)

inline fun <reified T> View.findFirstParentWithInterface() = findFirstParentWithInterface(T::class.java)

inline fun <reified T : ViewGroup> View.findFirstParentWithType() = findFirstParentWithType(T::class.java)

/**
 * Pairs save with restore around block, so matrix or clip changes made inside it do not outlast
 * it.
 */
inline fun Canvas.saveRestore(block: () -> Unit) {
    save()
    block()
    restore()
}

/**
 * Maps View focus direction constants to their names; any other value gives UNKNOWN.
 */
fun focusDirectionString(direction: Int) = when(direction) {
    View.FOCUS_BACKWARD -> "FOCUS_BACKWARD"
    View.FOCUS_FORWARD -> "FOCUS_FORWARD"
    View.FOCUS_LEFT -> "FOCUS_LEFT"
    View.FOCUS_UP -> "FOCUS_UP"
    View.FOCUS_RIGHT -> "FOCUS_RIGHT"
    View.FOCUS_DOWN -> "FOCUS_DOWN"
    else -> "UNKNOWN"
}

fun scrollStateString(state: Int) = when(state) {
    RecyclerView.SCROLL_STATE_IDLE -> "SCROLL_STATE_IDLE"
    RecyclerView.SCROLL_STATE_DRAGGING -> "SCROLL_STATE_DRAGGING"
    RecyclerView.SCROLL_STATE_SETTLING -> "SCROLL_STATE_SETTLING"
    else -> "Unknown SCROLL_STATE"
}
