package com.raltania.tablo.mobile.ui.conductor

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets
import androidx.core.util.ObjectsCompat
import androidx.core.view.ViewCompat
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout

/**
 * A [ChangeHandlerFrameLayout] that honours `fitsSystemWindows`.
 *
 * When `fitsSystemWindows` is set it:
 *   1. Lays out behind the system bars via its system UI visibility flags
 *   2. Forwards applied window insets to children that fit system windows,
 *      see [dispatchApplyWindowInsetsToBehaviors]
 */
class ChangeHandlerLayout : ChangeHandlerFrameLayout {

    @Suppress("UNUSED")
    constructor(context: Context) : super(context) {
        setupForInsets()
    }

    @Suppress("UNUSED")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupForInsets()
    }

    @Suppress("UNUSED")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupForInsets()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Suppress("UNUSED")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
        super(context, attrs, defStyleAttr, defStyleRes) {
        setupForInsets()
    }

    private var lastInsets: WindowInsets? = null
    private var mApplyWindowInsetsListener: View.OnApplyWindowInsetsListener? = null

    fun setWindowInsets(insets: WindowInsets): WindowInsets {
        var result = insets
        // Insets equal to the last ones are returned untouched, so repeated identical dispatches
        // neither reach the children again nor trigger another layout pass.
        if (!ObjectsCompat.equals(lastInsets, insets)) {
            lastInsets = insets

            result = insets
            result = dispatchApplyWindowInsetsToBehaviors(result)

            // Children may have changed their padding or margins from the new insets, so the whole
            // layout is measured again.
            requestLayout()
        }

        return result
    }

    override fun setFitsSystemWindows(fitSystemWindows: Boolean) {
        super.setFitsSystemWindows(fitSystemWindows)
        // Re-run after every change so the listener is installed or cleared to match the new
        // value.
        setupForInsets()
    }

    // we need to listen for inset changes and forward them to the children.
    protected fun setupForInsets() {
        if (ViewCompat.getFitsSystemWindows(this)) {
            if (mApplyWindowInsetsListener == null) {
                // The listener is built once and reused, so toggling fitsSystemWindows off and on
                // never stacks up new instances.
                mApplyWindowInsetsListener = View.OnApplyWindowInsetsListener { v, insets -> setWindowInsets(insets) }
            }

            setOnApplyWindowInsetsListener(mApplyWindowInsetsListener)
            // Stable, fullscreen layout lets this view extend behind the status bar while insets
            // stay constant as system bars show and hide.
            systemUiVisibility =
                (SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        } else {
            // Clearing the listener restores the default inset handling of the frame layout.
            setOnApplyWindowInsetsListener(null)
        }
    }

    @Suppress("SameParameterValue")
    protected open fun dispatchApplyWindowInsetsToBehaviors(insets: WindowInsets): WindowInsets {
        val result = insets
        // Insets already consumed, nothing to dispatch
        if (result.isConsumed) return result

        // Hand the insets to every child that fits system windows; the insets
        // returned to the caller stay unchanged.
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.fitsSystemWindows) {
                // Each child gets the same, unconsumed insets; whatever a child returns is
                // ignored, so one child cannot consume insets for its siblings.
                child.onApplyWindowInsets(result)
            }
        }

        return result
    }
}
