/*
 * Parses a character sequence's text as HTML into a styled Spanned.
 */
package com.raltania.tablo.ui.extensions

import android.text.Spanned
import com.raltania.common.HtmlCompat

fun CharSequence.fromHtml(): Spanned = HtmlCompat.fromHtml(toString())
