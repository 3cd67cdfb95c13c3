/*
 * Receiver-style wrapper for ViewUtil.isViewChildOf, which takes the view first and this group
 * second.
 */
package com.raltania.tablo.ui.extensions

import android.view.View
import android.view.ViewGroup
import com.raltania.tablo.ui.util.ViewUtil

fun ViewGroup.isParentOf(view: View): Boolean = ViewUtil.isViewChildOf(view, this)
