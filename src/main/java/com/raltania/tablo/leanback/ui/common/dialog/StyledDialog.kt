/*
 * Base Dialog that picks its theme from the fullscreen flag and then lets subclasses size the
 * window. With fullscreen it uses the platform fullscreen no-title theme. With theme id 0 it uses
 * the default dialog theme of the context. setWidth and setHeight each copy the window's current
 * attributes, change one dimension and assign the copy back, and setDimensions applies both. The
 * companion helpers resolve a value from a resource id first, then from a fallback, and otherwise
 * throw.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.WindowManager
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import com.raltania.tablo.leanback.R

/**
 * The most generic styled dialog which doesn't make any assumptions about the child view. Good for implementing highly custom styling and layouts.
 *
 * @see SelectItemDialog
 */
abstract class StyledDialog : Dialog {

    /**
     * Initializes a new instance of the [StyledDialog] class.
     *
     * @see SelectItemDialog
     */
    constructor(context: Context, fullscreen: Boolean = true): super(
        context,
        if(fullscreen) {
            android.R.style.Theme_Black_NoTitleBar_Fullscreen
        } else {
            0
        }
    ) {
        // The window may be null, in which case no enter and exit animation style is set.
        window?.let { it.attributes.windowAnimations = R.style.LeanbackDialogAnimation }
    }

    internal fun setDimensions(width: Int, height: Int) {
        setWidth(width)
        setHeight(height)
    }

    internal fun setWidth(width: Int) {
        window?.apply window@{
            val layoutParams = WindowManager.LayoutParams().apply {
                // Copying keeps every other window attribute, and assigning the copy back through
                // attributes is what makes the window apply the new size.
                copyFrom(this@window.attributes)

                this.width = width
            }

            attributes = layoutParams
        }
    }

    internal fun setHeight(height: Int) {
        window?.apply window@{
            val layoutParams = WindowManager.LayoutParams().apply {
                copyFrom(this@window.attributes)

                this.height = height
            }

            attributes = layoutParams
        }
    }

    companion object {
        internal fun resolveString(context: Context, source: String, @StringRes resId: Int? = null,  fallback: CharSequence? = null): CharSequence {
            // A resource id of 0 is handled like null. For example, resId 0 with fallback "OK"
            // returns "OK", and with both missing the exception message names the source.
            if(resId != 0 && resId != null) {
                return context.getString(resId)
            } else if(fallback != null) {
                return fallback
            } else {
                throw IllegalArgumentException("Did not supply a value for: $source.")
            }
        }

        internal fun resolveDimen(context: Context, source: String, @DimenRes resId: Int? = null,  fallback: Float? = null): Float {
            // The resource dimension is returned in pixels for the current display, and the
            // precedence of resource, then fallback, then exception matches resolveString.
            if(resId != 0 && resId != null) {
                return context.resources.getDimension(resId)
            } else if(fallback != null) {
                return fallback
            } else {
                throw IllegalArgumentException("Did not supply a value for: $source.")
            }
        }
    }
}
