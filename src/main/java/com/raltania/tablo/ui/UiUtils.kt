package com.raltania.tablo.ui

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.DimenRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.raltania.common.HtmlCompat
import com.raltania.tablo.ui.util.UiUtils

/**
 * Whether on the main thread.
 */
val isMainThread: Boolean
    get() = Looper.getMainLooper().thread == Thread.currentThread()

fun Fragment.onNextCycle(block: () -> Unit) {
    // With a 1 ms delay the block runs after the current message is handled. With no fragment
    // view, it is posted to the main looper so it still runs.
    view?.postDelayed({
        block()
    }, 1L)
        ?: Handler(Looper.getMainLooper()).postDelayed(
        {
            block()
        },
        1L
    )
}

fun View.onNextCycle(block: () -> Unit) {
    postDelayed(
        {
            block()
        },
        1L
    )
}

/**
 * Returns null when the fragment has no view, and the block is then never posted.
 */
fun <T : Fragment> T.postDelayed(delayMs: Long, block: () -> Unit): Boolean? {
    return view?.postDelayed(
        {
            block()
        },
        delayMs
    )
}

fun <T : View> T.postDelayed(delayMs: Long, block: () -> Unit) = postDelayed(
    {
        block()
    },
    delayMs
)

/**
 * Get an [ActivityViewFinder] instance by the supplied ID.
 */
fun <T : View> AppCompatActivity.findView(id: Int, lazyInitBlock: ((T) -> Unit)? = null) =
    ActivityViewFinder<T>(id, lazyInitBlock)

/**
 * Get a [FragmentViewFinder] instance by the supplied ID.
 */
fun <T : View> Fragment.findView(id: Int, lazyInitBlock: ((T) -> Unit)? = null) =
    FragmentViewFinder<T>(id, lazyInitBlock)

/**
 * Get a [ViewFinder] instance by the supplied ID.
 */
fun <T : View> View.findView(id: Int, lazyInitBlock: ((T) -> Unit)? = null) =
    ViewFinder<T>(id, lazyInitBlock)

/**
 * Hide the soft input for the supplied focused [View].
 */
fun View.hideSoftInputFromWindow(view: View): Boolean {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    // Flag 0 hides the keyboard unconditionally. It returns false if the keyboard was not shown
    // for that window token.
    return inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Get HTML formatted text for the supplied string resource.
 */
fun Resources.getHtml(id: Int): Spanned {
    return HtmlCompat.fromHtml(getString(id))
}

/**
 * Get HTML formatted text for the supplied string resource.
 */
fun Resources.getHtml(id: Int, vararg args: String): Spanned {
    // The args are formatted into the string before HTML parsing, so any markup inside them is
    // parsed too.
    return HtmlCompat.fromHtml(getString(id, *args))
}

/**
 * Get HTML formatted text for the supplied string resource.
 */
fun Context.getHtml(id: Int): Spanned {
    return resources.getHtml(id)
}

/**
 * Get HTML formatted text for the supplied string resource.
 */
fun Context.getHtml(id: Int, vararg args: String): Spanned {
    return resources.getHtml(id, *args)
}

/**
 * Get HTML formatted text for the supplied string resource.
 */
fun View.getHtml(id: Int, vararg args: String): Spanned {
    return context.getHtml(id, *args)
}

/**
 * Set HTML formatted text to this text view.
 */
fun android.widget.TextView.setHtml(id: Int): android.widget.TextView {
    // Returns the same view so calls can be chained.
    text = resources.getHtml(id)
    return this
}

/**
 * Set HTML formatted text to this text view.
 */
fun android.widget.TextView.setHtml(html: String): android.widget.TextView {
    text = HtmlCompat.fromHtml(html)
    return this
}

/**
 * Set the text size using a pixel precise resource.
 */
fun android.widget.TextView.setTextSizePx(@DimenRes resId: Int) {
    // COMPLEX_UNIT_PX stops TextView from scaling the value again. getDimension has already
    // converted it to pixels.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(resId))
}

/**
 * Get a property delegate for dimension resources.
 */
fun View.dimension(@DimenRes id: Int) = ViewDimensionResource(id)

/**
 * Convert an integer representing dip to pixels using the provided [Context].
 */
fun Context.dpToPx(dp: Int) = UiUtils.convertDpToPixel(this, dp)

/**
 * Convert an integer representing sp to pixels using the provided [Context].
 */
fun Context.spToPx(sp: Int) = UiUtils.convertSpToPixel(this, sp)
