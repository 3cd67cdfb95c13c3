/*
 * Wraps a raw string as a LocalizedString, or resolves a LocalizedString to text using a Context.
 */
package com.raltania.tablo.viewmodel.kotlin.extensions

import android.content.Context

import com.raltania.tablo.viewmodel.localization.LocalizedString

fun String.localize(): LocalizedString = LocalizedString(this)

fun LocalizedString.localize(context: Context): String = getLocalizedString(context)
