package com.raltania.tablo.model.kotlin.extensions

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Returns an observable which contains the element.
 */
inline fun <T> T.observe() = Observable.just(this)

/**
 * Returns a single which contains the element.
 */
inline fun <T> T.observeSingle() = Single.just(this)
