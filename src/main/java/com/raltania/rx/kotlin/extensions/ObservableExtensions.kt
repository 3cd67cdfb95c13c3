package com.raltania.rx.kotlin.extensions

import com.raltania.rx.observers.safeDisposableCompletableObserver
import com.raltania.rx.observers.safeDisposableObserver
import com.raltania.rx.observers.safeDisposableSingleObserver
import com.raltania.rx.transformers.retry.BackoffStrategy

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import timber.log.Timber

/**
 * Relays onNext() values from the current chain to the provided [observer]
 */
fun <T> Observable<T>.relayValues(observer: Observer<T>): Disposable {
  // Only onNext is forwarded; terminal events go to the safe observer's own onComplete/onError, so
  // the relayed observer never sees them.
  return subscribeWith(object : safeDisposableObserver<T>() {
    override fun onNext(t: T) {
      observer.onNext(t)
    }
  })
}

/**
 * Allows for easy mapping of arbitrary errors into other errors.
 */
fun <T> Observable<T>.mapError(mapper: (Throwable) -> Throwable): Observable<T> {
  // The mapper runs once, on the first error; values already emitted stay emitted.
  return onErrorResumeNext { e -> Observable.error(mapper(e)) }
}

/**
 * Allows for easy mapping of arbitrary errors into other errors.
 */
fun <T> Single<T>.mapError(mapper: (Throwable) -> Throwable): Single<T> {
  return onErrorResumeNext { e -> Single.error(mapper(e)) }
}

/**
 * Retries an observable with the given back off [strategy].
 *
 * @param times how many times to retry
 * @param scheduler the scheduler to run on
 */
fun <T> Observable<T>.retryWithBackoff(times: Int, strategy: BackoffStrategy,
    scheduler: Scheduler = Schedulers.computation()): Observable<T> {
  return compose(com.raltania.rx.transformers.retryWithBackoff<T>(times, strategy, scheduler))
}

/**
 * Retries indefinitely an observable with the given back off [strategy].
 *
 * @param scheduler the scheduler to run on
 */
fun <T> Observable<T>.retryForeverWithBackoff(strategy: BackoffStrategy,
    scheduler: Scheduler = Schedulers.computation()): Observable<T> {
  return compose(com.raltania.rx.transformers.retryForeverWithBackoff<T>(strategy, scheduler))
}

/**
 * Performs [action] on error, then passes the error on downstream.
 */
fun <T> Observable<T>.onErrorCompleteWithAction(action: (Throwable) -> Unit): Observable<T> {
  // The action runs when the error reaches this point, and the same error is re-emitted
  // afterwards, so despite the name the stream still ends in error.
  return onErrorResumeNext { e: Throwable ->
    Observable.fromRunnable<T> { action(e) }.concatWith(Observable.error(e))
  }
}

/**
 * Logs the events of this stream, tagged with [tag] if one is given.
 */
fun <T> Observable<T>.log(tag: String? = null): Observable<T> {
  // A null tag picks the untagged transformer instead of passing null through.
  return compose(tag?.run { com.raltania.rx.transformers.log<T>(this) } ?: com.raltania.rx.transformers.log<T>())
}

/**
 * Combines each value with the previous one using [combiner], starting from [initialValue].
 */
fun <T, R> Observable<T>.combinePrevious(initialValue: T, combiner: (current: T, other: T) -> R): Observable<R> {
  return compose(com.raltania.rx.transformers.combinePrevious<T, R>(initialValue, combiner))
}

/**
 * Combines each value with the previous one using [combiner].
 */
fun <T, R> Observable<T>.combinePrevious(combiner: (current: T, other: T) -> R): Observable<R> {
  return compose(com.raltania.rx.transformers.combinePrevious<T, R>(combiner))
}

/**
 * One stats instance is shared by every subscriber to the returned Single, so overlapping
 * subscriptions reset each other's timings.
 */
fun <T> Single<T>.log(tag: String? = null): Single<T> {
  val stats = TimingStats()
  return doOnSubscribe {
        stats.markStartTime()
        // A null tag is printed literally as "null" in these messages.
        Timber.i("$tag: onSubscribe()")
      }
      .doOnSuccess {
        // Before any success this measures from subscribe; read before marking so the value covers
        // the wait up to this emission.
        Timber.i("$tag: [${stats.timeSinceLastItemEmission()}ms] onSuccess($it)")
        stats.markItemEmitted()
      }
      .doOnError {
        Timber.i("$tag: onError($it)")
      }
      .doOnDispose {
        // Logged only on dispose, not after success or error.
        Timber.i("$tag: [${stats.timeSinceStart()}ms] onUnsubscribe()")
      }
}

/**
 * Filters out anything that is not of type [R], and then maps the values to type [R]
 */
inline fun <reified R> Observable<out Any>.filterAs(): Observable<R> {
  // The cast after the filter cannot fail; reified R is what lets the runtime check work for the
  // generic type.
  return filter { it is R }.map { it as R }
}

/**
 * If the [Observable] is empty then [error] is emitted. This can be used to check for null or empty
 * values and throw your own custom checked exceptions instead.
 */
fun <T> Observable<T>.errorIfEmpty(error: Throwable): Observable<T> {
  // The error is built once by the caller and shared by every subscription that finds the source
  // empty.
  return switchIfEmpty(Observable.error(error))
}

/**
 * [Disposable] omitting  boilerplate object creation of subscribing to a [safeDisposableObserver]. If no [onErrorBlock] is provided we will invoke the default onError().
 */
fun <T> Observable<T>.safeSubscribe(onCompleteBlock: (() -> Unit)? = null, onErrorBlock: ((Throwable) -> Unit)? = null, onNextBlock: ((T) -> Unit)? = null): Disposable {
  return subscribeWith(object : safeDisposableObserver<T>() {
    override fun onNext(t: T) {
      onNextBlock?.invoke(t)
    }

    override fun onComplete() {
      onCompleteBlock?.invoke()
    }

    override fun onError(e: Throwable) {
      // Returning Unit from the block is non-null, so the default handler runs only when no block
      // was given.
      onErrorBlock?.invoke(e) ?: super.onError(e)
    }
  })
}

/**
 * [Disposable] omitting  boilerplate object creation of subscribing to a [safeDisposableSingleObserver]. If no [onErrorBlock] is provided we will invoke the default onError().
 */
fun <T> Single<T>.safeSubscribe(onErrorBlock: ((Throwable) -> Unit)? = null, onSuccessBlock: ((T) -> Unit)? = null): Disposable {
  return subscribeWith(object : safeDisposableSingleObserver<T>() {
    override fun onSuccess(t: T) {
      onSuccessBlock?.invoke(t)
    }

    override fun onError(e: Throwable) {
      onErrorBlock?.invoke(e) ?: super.onError(e)
    }
  })
}

/**
 * [Disposable] omitting  boilerplate object creation of subscribing to a [safeDisposableCompletableObserver]. If no [onErrorBlock] is provided we will invoke the default onError().
 */
fun Completable.safeSubscribe(onCompleteBlock: (() -> Unit)? = null, onErrorBlock: ((Throwable) -> Unit)? = null): Disposable {
  return subscribeWith(object : safeDisposableCompletableObserver() {
    override fun onComplete() {
      onCompleteBlock?.invoke()
    }

    override fun onError(e: Throwable) {
      onErrorBlock?.invoke(e) ?: super.onError(e)
    }
  })
}
