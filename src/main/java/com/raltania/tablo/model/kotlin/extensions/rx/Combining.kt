/*
 * Combines the latest values of two to four observables into a Pair, Triple or array, and the
 * mapping helpers destructure each tuple, pass it to a block and merge the block's observables by
 * switch, flat or concat mapping.
 */
package com.raltania.tablo.model.kotlin.extensions.rx

import io.reactivex.rxjava3.core.Observable

/**
 * switchMap drops the previous block's observable whenever either source emits again, so only the
 * newest combination's results flow.
 */
inline fun <A, B, R> switchCombineLatest(
        streamA: Observable<A>,
        streamB: Observable<B>,
        crossinline block: (A, B) -> Observable<out R>
) = combineLatest(streamA, streamB).switchMap { (a, b) -> block(a, b) }

inline fun <A, B, C, R> switchCombineLatest(
        streamA: Observable<A>,
        streamB: Observable<B>,
        streamC: Observable<C>,
        crossinline block: (A, B, C) -> Observable<out R>
) = combineLatest(streamA, streamB, streamC).switchMap { (a, b, c) -> block(a, b, c) }

/**
 * flatMap keeps earlier block observables subscribed, so their results can interleave with newer
 * ones.
 */
inline fun <A, B, R> flatCombineLatest(
        streamA: Observable<A>,
        streamB: Observable<B>,
        crossinline block: (A, B) -> Observable<out R>
) = combineLatest(streamA, streamB).flatMap { (a, b) -> block(a, b) }

/**
 * concatMap subscribes to each block observable only after the previous one completes.
 */
inline fun <A, B, R> concatCombineLatest(
        streamA: Observable<A>,
        streamB: Observable<B>,
        crossinline block: (A, B) -> Observable<out R>
) = combineLatest(streamA, streamB).concatMap { (a, b) -> block(a, b) }

fun <A, B> combineLatest(
        streamA: Observable<A>,
        streamB: Observable<B>
): Observable<Pair<A, B>> = Observable.combineLatest(streamA, streamB) { a, b -> Pair(a, b) }

fun <A, B, C> combineLatest(
        streamA: Observable<A>,
        streamB: Observable<B>,
        streamC: Observable<C>
): Observable<Triple<A, B, C>> = Observable.combineLatest(streamA, streamB, streamC) { a, b, c -> Triple(a, b, c) }

fun <A, B, C, D> combineLatest(
        streamA: Observable<A>,
        streamB: Observable<B>,
        streamC: Observable<C>,
        streamD: Observable<D>
): Observable<Array<Any>> = Observable.combineLatest(streamA, streamB, streamC, streamD) { a, b, c, d ->
    arrayOf(a, b, c, d)
}
