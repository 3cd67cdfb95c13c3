/*
 * Turns a stream of Alticast sessions into typed request/response calls, fire-and-forget commands
 * and live state streams. Every request goes through usingSession* helpers, which take the first
 * session from one replayed source, and gets an id from a shared counter. After load() has been
 * called, the domain info is fetched; once both it and the notification subscription succeed,
 * three notification streams are folded into BehaviorSubjects that the subscribe* methods expose.
 * unload() sends a close on the session and disposes everything load() started.
 */
package com.raltania.alticast

import com.google.gson.JsonElement
import com.raltania.alticast.objects.DomainInfo
import com.raltania.alticast.objects.PlaybackSeekInfo
import com.raltania.alticast.objects.ServiceInfo
import com.raltania.alticast.objects.TunerStatus
import com.raltania.alticast.responses.ServiceListUpdate
import com.raltania.alticast.responses.ServiceSelectionState
import com.raltania.alticast.responses.TunerStateUpdate
import com.raltania.rx.kotlin.extensions.log
import com.raltania.rx.kotlin.extensions.safeSubscribe
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Headers.Companion.toHeaders
import timber.log.Timber

class AlticastApi(
    sessionSource: Observable<AlticastSession>
) {
    /**
     * replay(1).autoConnect() subscribes to the upstream once, on first use, and hands every later
     * caller the latest session, so all calls and notification streams share one session; it stays
     * connected even when no one is subscribed.
     */
    private val sharedSessionSource = sessionSource.replay(1).autoConnect()
    /**
     * incrementAndGet makes the first id 1; call and send share this counter, so ids are never
     * reused within one instance.
     */
    private val idGenerator = AtomicInteger(0)

    /**
     * BehaviorSubjects keep the latest value, so a subscriber that arrives after an update still
     * receives the current state at once.
     */
    private val domainInfoSubject = BehaviorSubject.create<DomainInfo>()
    private val tunerStatusSubject = BehaviorSubject.create<TunerStatus>()
    private val serviceInfoSubject = BehaviorSubject.create<ServiceInfo>()
    private val selectionStateSubject = BehaviorSubject.create<ServiceSelectionState>()

    /**
     * Holds everything started by load(); it is null before load() and after unload().
     */
    private var disposable: CompositeDisposable? = null

    /**
     * Each call builds a new CompositeDisposable and overwrites the field, so unload() disposes
     * only the one from the most recent load().
     */
    fun load() {
        val disposable = CompositeDisposable()
        disposable.addAll(
            bindDomainInfo(),
            bindState(disposable)
        )

        this.disposable = disposable
    }

    fun unload() {
        // The close is subscribed on its own, outside the composite, so disposing below does not
        // cancel it; onErrorComplete drops any error from closing.
        usingSessionCompletable { it.close() }.onErrorComplete().subscribe()

        disposable?.dispose()
        disposable = null
    }

    /**
     * distinctUntilChanged depends on the type's equals, so a repeated equal value is not
     * re-emitted to subscribers.
     */
    fun subscribeDomainInfo(): Observable<DomainInfo> = domainInfoSubject.distinctUntilChanged()

    fun subscribeTunerStatus(): Observable<TunerStatus> = tunerStatusSubject.distinctUntilChanged()

    fun subscribeServiceInfo(): Observable<ServiceInfo> = serviceInfoSubject.distinctUntilChanged()

    fun subscribeServiceSelectionState(): Observable<ServiceSelectionState> = selectionStateSubject.distinctUntilChanged()

    private fun bindDomainInfo(): Disposable {
        return requestDomainInfo().safeSubscribe {
            domainInfoSubject.onNext(it)
        }
    }

    /**
     * Single.zip waits for both the first domain info and the subscribe call; if either fails, zip
     * fails and the three update bindings are never added.
     */
    private fun bindState(disposable: CompositeDisposable): Disposable {
        // Wait for the domain info and the notification subscription before binding updates
        return Single.zip(
            domainInfoSubject.firstOrError(),
            subscribeMethods(),
            BiFunction { domainInfo: DomainInfo, _: AlticastResponse.CallResult ->
                domainInfo
            })
            .safeSubscribe {
                // These are added to the composite captured in load(), so they live until unload()
                // even though they start later.
                disposable.addAll(
                    bindTunerStateUpdates(),
                    bindServiceListUpdates(),
                    bindSelectionStateUpdates()
                )
            }
    }

    /**
     * The fetched status seeds scan, which emits it first; each updateTuneState notification then
     * replaces the lock state and location of the tuner with a matching id. For example, tuners A
     * and B with an update for A yield A with the new values and B unchanged. An update whose id
     * matches no tuner still emits a TunerStatus holding the same tuners.
     */
    private fun bindTunerStateUpdates(): Disposable {
        return requestTunerStatus()
            .flatMapObservable { state ->
                usingSession { session ->
                    session.notifier.observe("updateTuneState")
                        .decodeJson<TunerStateUpdate>()
                }.scan(state, BiFunction { lastState: TunerStatus, update: TunerStateUpdate ->
                    val newTuners = lastState.tuners.map {
                        if (it.id == update.id) {
                            it.copy(locked = update.locked, location = update.location)
                        } else {
                            it
                        }
                    }
                    TunerStatus(newTuners)
                })
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                Timber.d("bindTunerStateUpdates() state = $it")
                tunerStatusSubject.onNext(it)
            }
    }

    /**
     * The scan is seeded with an empty list, so an empty ServiceInfo is emitted first. Each update
     * is applied in order: remove, then modify, then add. For [s1, s2] with remove s1, modify s2
     * setting only channelName, and add s3, the result is [s2 with the new name, s3]. A service
     * both removed and modified is dropped. Null modify fields keep the old value. Modify entries
     * for absent services are ignored, and added services are appended even if their id already
     * exists.
     */
    private fun bindServiceListUpdates(): Disposable {
        return usingSession { session ->
                session.notifier.observe("updateServiceList")
                    .decodeJson<ServiceListUpdate>()
            }.scan(ServiceInfo(services = emptyList()), BiFunction { lastInfo: ServiceInfo, update: ServiceListUpdate ->
                // Drop removed services, merge modified ones, then append the added ones
                val services = lastInfo.services
                    .filter { service ->
                        update.remove.none { remove ->
                            remove.serviceId == service.serviceId
                        }
                    }
                    .map { service ->
                        update.modify
                            .firstOrNull { modify ->
                                modify.serviceId == service.serviceId
                            }
                            ?.let { modify ->
                                service.copy(
                                    serviceId = modify.serviceId,
                                    domainId = modify.domainId ?: service.domainId,
                                    channelName = modify.channelName ?: service.channelName,
                                    videoHeight = modify.videoHeight ?: service.videoHeight,
                                    channelNumber = modify.channelNumber ?: service.channelNumber
                                )
                            } ?: service
                    } + update.add

                ServiceInfo(services)
            })
            .safeSubscribe {
                Timber.d("bindServiceListUpdates() serviceInfo = $it")
                serviceInfoSubject.onNext(it)
            }
    }

    /**
     * No folding here: each decoded selection notification is forwarded as the new state.
     */
    private fun bindSelectionStateUpdates(): Disposable {
        return usingSession { session ->
                session.notifier.observe("updateSelection")
                    .decodeJson<ServiceSelectionState>()
            }
            .safeSubscribe {
                Timber.d("bindSelectionStateUpdates() selectionState = $it")
                selectionStateSubject.onNext(it)
            }
    }

    /**
     * Uses a zero-offset seek from the current position, so the reply carries the current seek
     * info.
     */
    fun requestCurrentPlaybackSeekInfo(): Single<PlaybackSeekInfo> {
        return requestPlayerSeek(SeekWhence.Current, 0.0)
            .log("requestCurrentPlaybackSeekInfo")
    }

    fun requestPlayerSeek(whence: SeekWhence, offset: Double, rate: Double? = null): Single<PlaybackSeekInfo> {
        // Maps the enum to the strings sent as the "whence" parameter.
        val whenceValue = when (whence) {
            SeekWhence.Start -> "start"
            SeekWhence.Current -> "current"
            SeekWhence.End -> "end"
            SeekWhence.Set -> "set"
        }
        val parameters = mutableMapOf<String, Any>("whence" to whenceValue, "offset" to offset)
        // rate is left out of the parameters entirely when null, not sent as a null value.
        if (rate != null) {
            parameters["rate"] = rate
        }

        return call("seek", parameters)
            .deserialize<PlaybackSeekInfo>()
    }

    fun requestDomainInfo(): Single<DomainInfo> {
        return call("queryDomains")
            .deserialize<DomainInfo>()
    }

    fun requestTunerStatus(): Single<TunerStatus> {
        return call("getTunerStatus")
            .deserialize<TunerStatus>()
    }

    /**
     * Goes through the String overload, so the id is sent as a single Value parameter;
     * deselectService sends the same method with no parameters.
     */
    fun selectService(serviceId: String) = send("select", serviceId)

    fun deselectService() = send("select")

    fun loadServiceList(): Single<AlticastResponse.CallResult> {
        return call("loadServiceList")
    }

    fun subscribeMethods(vararg methodNames: String): Single<AlticastResponse.CallResult> {
        return subscribeMethods(methodNames.toList())
    }

    fun subscribeMethods(methodNames: List<String>? = null): Single<AlticastResponse.CallResult> {
        return call("subscribe", methodNames?.let { mapOf("methods" to it) })
    }

    /**
     * Builds the location as "domainId:frequency", e.g. 600000000 with the default domain gives
     * "atsc1:600000000".
     */
    fun requestTune(frequencyHz: Long, domainId: String = "atsc1"): Single<String> {
        return requestTune(domainId, "$domainId:$frequencyHz")
    }

    fun requestTune(domainId: String, location: String): Single<String> {
        // If the result has no tunerId, get returns null and asString throws inside map, which
        // fails the Single.
        return call("requestTune", mapOf("domainId" to domainId, "location" to location))
            .map { it.resultJson.asJsonObject.get("tunerId").asString }
    }

    fun releaseTune(frequencyHz: Long, domainId: String = "atsc1"): Single<AlticastResponse.CallResult> {
        return releaseTune(domainId, "$domainId:$frequencyHz")
    }

    fun releaseTune(domainId: String, location: String): Single<AlticastResponse.CallResult> {
        return call("releaseTune", mapOf("domainId" to domainId, "location" to location))
    }

    /**
     * The Completable is turned into an Observable only so log can wrap it; ignoreElements turns
     * it back, keeping completion and errors.
     */
    fun requestSetClosedCaptionsEnabled(enabled: Boolean): Completable {
        return send("setComponentPreferences", mapOf("closedcaption" to mapOf("enabled" to enabled)))
            .toObservable<Any>()
            .log("requestSetClosedCaptionsEnabled")
            .ignoreElements()
    }

    /**
     * Extracts the result JSON from the call reply and decodes it into the reified type.
     */
    private inline fun <reified T : Any> Single<AlticastResponse.CallResult>.deserialize(): Single<T> {
        return map { it.resultJson }.decodeJson<T>()
    }

    private inline fun <reified T : Any> Observable<AlticastResponse.CallResult>.deserialize(): Observable<T> {
        return map { it.resultJson }.decodeJson<T>()
    }

    /**
     * This overload takes no parameters, so call("x") resolves here instead of being ambiguous
     * among the nullable overloads below; the same holds for send(method).
     */
    private fun call(method: String): Single<AlticastResponse.CallResult> {
        return callInternal(method, null)
    }

    /**
     * A non-null map becomes an Object parameter; null sends the call with no parameters.
     */
    private fun call(method: String, params: Map<String, Any>? = null): Single<AlticastResponse.CallResult> {
        return callInternal(method, params?.let { AlticastRequest.Parameters.Object(it) })
    }

    private fun call(method: String, params: Array<String>? = null): Single<AlticastResponse.CallResult> {
        return call(method, params?.toList())
    }

    private fun call(method: String, params: List<String>? = null): Single<AlticastResponse.CallResult> {
        return callInternal(method, params?.let { AlticastRequest.Parameters.Array(it) })
    }

    private fun call(method: String, params: String? = null): Single<AlticastResponse.CallResult> {
        return callInternal(method, params?.let { AlticastRequest.Parameters.Value(it) })
    }

    private fun call(method: String, params: Number? = null): Single<AlticastResponse.CallResult> {
        return callInternal(method, params?.let { AlticastRequest.Parameters.Value(it) })
    }

    private fun call(method: String, params: Boolean? = null): Single<AlticastResponse.CallResult> {
        return callInternal(method, params?.let { AlticastRequest.Parameters.Value(it) })
    }

    /**
     * Each call takes the next id; a reply that is not a CallResult fails the Single with
     * IllegalStateException.
     */
    private fun callInternal(method: String, params: AlticastRequest.Parameters? = null): Single<AlticastResponse.CallResult> {
        return usingSessionSingle { session ->
            session.call(
                AlticastRequest.Call(
                    id = idGenerator.incrementAndGet(),
                    method = method,
                    params = params
                )
            ).map {
                if (it !is AlticastResponse.CallResult) {
                    throw IllegalStateException("Invalid response message: $it")
                }
                it
            }.log("callInternal($method)")
        }
    }

    private fun send(method: String): Completable {
        return sendInternal(method, null)
    }

    private fun send(method: String, params: Map<String, Any>? = null): Completable {
        return sendInternal(method, params?.let { AlticastRequest.Parameters.Object(it) })
    }

    private fun send(method: String, params: Array<String>? = null): Completable {
        return send(method, params?.toList())
    }

    private fun send(method: String, params: List<String>? = null): Completable {
        return sendInternal(method, params?.let { AlticastRequest.Parameters.Array(it) })
    }

    private fun send(method: String, params: String? = null): Completable {
        return sendInternal(method, params?.let { AlticastRequest.Parameters.Value(it) })
    }

    private fun send(method: String, params: Number? = null): Completable {
        return sendInternal(method, params?.let { AlticastRequest.Parameters.Value(it) })
    }

    private fun send(method: String, params: Boolean? = null): Completable {
        return sendInternal(method, params?.let { AlticastRequest.Parameters.Value(it) })
    }

    /**
     * Same request shape as callInternal, but through session.send, so no reply is awaited or
     * checked.
     */
    private fun sendInternal(method: String, params: AlticastRequest.Parameters? = null): Completable {
        return usingSessionCompletable { session ->
            session.send(
                AlticastRequest.Call(
                    id = idGenerator.incrementAndGet(),
                    method = method,
                    params = params
                )
            )
        }
    }

    /**
     * Parses the JSON on the computation scheduler, so the caller's thread does not do the
     * parsing.
     */
    private fun <T : Any> deserialize(json: JsonElement, clazz: Class<T>): Single<T> {
        return Single.fromCallable {
            AlticastParser.fromJson(json, clazz)
        }.subscribeOn(Schedulers.computation())
    }

    /**
     * take(1) binds the delegate to the first session only; switchMap forwards its emissions until
     * disposed.
     */
    private fun <T> usingSession(delegate: (AlticastSession) -> Observable<T>): Observable<T> {
        return sharedSessionSource.take(1).switchMap { delegate(it) }
    }

    private fun <T> usingSessionSingle(delegate: (AlticastSession) -> Single<T>): Single<T> {
        // firstOrError fails the Single if the session source completes without emitting.
        return sharedSessionSource.firstOrError().flatMap(delegate)
    }

    private fun usingSessionCompletable(delegate: (AlticastSession) -> Completable): Completable {
        return sharedSessionSource.firstOrError().flatMapCompletable(delegate)
    }

    /**
     * Reference point for a seek offset; requestPlayerSeek maps each constant to its wire string.
     */
    enum class SeekWhence {
        Start,
        Current,
        End,
        Set
    }

    companion object {
        @JvmStatic
        fun test() {
            // Opens a session to a fixed WebSocket URL with the alt_ws subprotocol header, passes
            // the resulting session stream to the constructor and calls load() on it.
            val url = URI.create("ws://192.168.1.5:8083/unifiedtv")

            AlticastClient()
                .openSession(
                    url,
                    headers = mapOf("Sec-WebSocket-Protocol" to "alt_ws").toHeaders()
                )
                .let(::AlticastApi)
                .load()
        }
    }
}
