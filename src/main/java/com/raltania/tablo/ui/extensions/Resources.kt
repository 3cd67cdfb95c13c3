/*
 * Routes color, drawable and font lookups through the AndroidX compat helpers, with Resources and
 * Context variants side by side.
 */
package com.raltania.tablo.ui.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

@SuppressLint("ResourceType")
fun Resources.colorCompat(@ColorRes id: Int): Int {
    // The null theme means theme attributes inside the color resource are not resolved against any
    // theme.
    return ResourcesCompat.getColor(this, id, null)
}

@SuppressLint("ResourceType")
fun Resources.drawableCompat(@DrawableRes id: Int): Drawable {
    // The !! throws when the lookup returns null, unlike the Context variant below, which hands
    // back a nullable drawable.
    return ResourcesCompat.getDrawable(this, id, null)!!
}

fun Context.colorCompat(@ColorRes id: Int): Int {
    return ContextCompat.getColor(this, id)
}

fun Context.drawableCompat(@DrawableRes id: Int): Drawable? {
    return ContextCompat.getDrawable(this, id)
}

/**
 * The result stays nullable, matching what ResourcesCompat.getFont declares.
 */
fun Context.fontCompat(@FontRes id: Int): Typeface? {
    return ResourcesCompat.getFont(this, id)
}
