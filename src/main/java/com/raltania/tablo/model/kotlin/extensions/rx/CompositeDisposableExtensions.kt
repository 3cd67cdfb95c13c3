package com.raltania.tablo.model.kotlin.extensions.rx

import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * A helper method to make building composite disposables easier, such as:
 *
 * ```
 * private val disposables = compositeDisposable {
 *     +observable1.subscribe()
 *     +singleOfSomething.subscribe()
 *     onDispose {
 *          // This can be used for any cleanup that might not have an existing observable
 *          // (such as subscriptions or objects that implement Closeable)
 *     }
 * }
 * ```
 *
 * This is equivalent to:
 * ```
 * private val disposables = CompositeDisposable()
 *
 * init {
 *     disposables += observable1.subscribe()
 *     disposables += singleOfSomething.subscribe()
 *     disposables.add(object: Disposable {
 *          override fun dispose() {
 *              // On dispose
 *          }
 *     })
 * }
 * ```
 *
 * Note that the returned disposable is a val since the builder block is used during
 * initialization.
 */
fun compositeDisposable(init: CompositeDisposableDsl.() -> Unit): CompositeDisposable =
        CompositeDisposableDsl(init).disposable
