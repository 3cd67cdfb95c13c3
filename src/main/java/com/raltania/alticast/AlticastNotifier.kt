package com.raltania.alticast

import com.google.gson.JsonElement
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Fans server pushes out to per-method observers, with one shared subject per method name.
 */
class AlticastNotifier {
    private val lock = Object()
    /**
     * Insertion-ordered, so termination reaches subjects in the order methods were first observed.
     */
    private val observations = LinkedHashMap<String, PublishSubject<MethodUpdate>>()

    // MARK: - Observation Management

    fun observe(methodName: String): Observable<JsonElement> = synchronized(lock) {
        (observations[methodName] ?: addSubjectForMethod(methodName))
            .filter { update -> update.methodName == methodName }
            .map { update -> update.json }
    }

    /**
     * Updates for a method nobody has observed yet are dropped, not buffered.
     */
    fun dispatchUpdatedValue(methodName: String, json: JsonElement) {
        synchronized(lock) {
            observations[methodName]?.onNext(MethodUpdate(methodName, json))
        }
    }

    /**
     * Subjects stay in the map after terminating, so later observe calls for the same name get an
     * already finished stream.
     */
    fun terminateObservations(error: Throwable? = null) = synchronized(lock) {
        observations.values.forEach { subscription ->
            if (error != null) {
                subscription.onError(error)
            } else {
                subscription.onComplete()
            }
        }
    }

    /**
     * Re-entrant on the same lock, so calling it from observe while the lock is held does not
     * deadlock.
     */
    private fun addSubjectForMethod(methodName: String): PublishSubject<MethodUpdate> = synchronized(lock) {
        PublishSubject.create<MethodUpdate>().also { subject ->
            observations[methodName] = subject
        }
    }

    // MARK: - Helpers

    /**
     * Represents an asynchronous [JsonElement] that's been provided by the
     * server for a given [methodName] listener.
     *
     * @param methodName The API method that was an update.
     * @param json The raw [JsonElement] that was sent as an update for the [methodName].
     */
    private data class MethodUpdate(
        val methodName: String,
        val json: JsonElement,
    )
}
