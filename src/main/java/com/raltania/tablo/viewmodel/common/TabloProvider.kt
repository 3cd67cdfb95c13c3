/*
 * Supplies a Tablo as a Single to code that needs one.
 */
package com.raltania.tablo.viewmodel.common

import com.raltania.tablo.model.pvr.Tablo
import io.reactivex.rxjava3.core.Single

interface TabloProvider {
    val tablo: Single<Tablo>
}
