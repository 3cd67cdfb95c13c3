/*
 * Runs the block only at API level api or higher, else returns null.
 */
package com.raltania.tablo.model.kotlin.extensions

import android.os.Build

inline fun <T> targetApi(api: Int, block: () -> T): T? =
        if (Build.VERSION.SDK_INT >= api) {
            block.invoke()
        } else {
            null
        }
