/*
 * Turns live server data into one stream of screen states for a firmware update, and offers
 * actions to start an update, re-check availability, record when and for which version the user
 * was prompted, and acknowledge completion. Each change in server availability picks one of two
 * state pipelines: one for a running update and one for idle or finished. Entering the Rebooting
 * step starts repeated close/open attempts on the device, and their failures are routed back
 * through rebootErrors as Error states. All device access goes through APIProvider, which
 * createFromTablo backs with a Tablo.
 */
package com.raltania.tablo.viewmodel.leanback.softwareupdating

import com.raltania.rx.kotlin.extensions.log
import com.raltania.rx.kotlin.extensions.retryWithBackoff
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.rx.transformers.retry.BackoffStrategy
import com.raltania.tablo.model.exceptions.api.ClosedException
import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.kotlin.extensions.time.minutesToMillis
import com.raltania.tablo.model.notifier.events.OfflineEvent
import com.raltania.tablo.model.objects.server.ServerInfo
import com.raltania.tablo.model.objects.server.ServerUpdateInfo
import com.raltania.tablo.model.objects.server.ServerUpdateProgress
import com.raltania.tablo.model.objects.server.ServerVersion
import com.raltania.tablo.model.preferences.PreferencesStore
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.model.pvr.TabloType
import com.raltania.tablo.viewmodel.R
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.action.VMAction1
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions
import com.raltania.tablo.viewmodel.localization.LocalizedString

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import timber.log.Timber

/**
 * The base class receives its state stream from onCreateStateSource and tabloDidOpen as its
 * reloader. The only mutable fields here are userMarkedComplete and rebootErrors.
 */
class SoftwareUpdateVM : StatefulViewModel<SoftwareUpdateVM.State> {

    private val api: APIProvider

    /**
     * Wraps the Tablo in the delegating APIProvider built by createFromTablo.
     */
    constructor(tablo: Tablo) : this(APIProvider.createFromTablo(tablo))

    /**
     * Accepts any APIProvider implementation, so the view model can run without a real Tablo.
     */
    constructor(api: APIProvider) {
        this.api = api
    }

    /**
     * Starts false and is set true only by userCompleteUpdateAction, and nothing resets it. Being
     * a BehaviorSubject, it replays its current value to each new subscriber. Both state pipelines
     * read it: the idle one through combineLatest, and the in-progress one once its update stream
     * ends.
     */
    private val userMarkedComplete by lazy {
        BehaviorSubject.createDefault(false)
    }

    /**
     * Flipping the flag makes the idle pipeline re-emit UpdateComplete with userMarkedComplete =
     * true, because combineLatest reacts to every new flag value.
     */
    val userCompleteUpdateAction: VMAction0<Void> by lazy {
        VMAction0.createFromCompletable {
            Completable
                    .fromRunnable {
                        userMarkedComplete.onNext(true)
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * The update request's own items are discarded. The action completes only once the server info
     * reports SOFTWARE_UPDATING, so it stays busy until the switch is visible and not just until
     * the request returns. It is enabled only while the state is UpdateAvailable, as set in
     * bindStartUpdateActionEnabled.
     */
    val startUpdateAction: VMAction0<Void> by lazy {
        VMAction0.createFromCompletable {
            api
                    .startFirmwareUpdate()
                    .ignoreElements()
                    .andThen(
                            api.subscribeServerInfo()
                                    .filter { it.availability == ServerInfo.Availability.SOFTWARE_UPDATING }
                                    .take(1)
                                    .ignoreElements()
                    )
        }
    }

    /**
     * The ServerUpdateInfo returned by the check is thrown away; the action completes when the
     * check's stream completes and errors if it errors.
     */
    val refreshUpdateInfoAction: VMAction0<Void> by lazy {
        VMAction0.createFromCompletable {
            api
                    .checkForAvailableFirmwareUpdate()
                    .ignoreElements()
        }
    }

    val updateLastPromptDateAction: VMAction1<Date, Void> by lazy {
        // After the write, a 10-second timer must run out before the action completes, so the
        // action counts as running for about 10 seconds longer than the write itself.
        VMAction1.createFromCompletable { date -> updateLastPromptDate(date).concatWith(Observable.timer(10, TimeUnit.SECONDS).take(1).ignoreElements()) }
    }

    val updateLastPromptVersionAction: VMAction1<ServerVersion, Void> by lazy {
        // Completes as soon as the version string has been written.
        VMAction1.createFromCompletable { version -> updateLastPromptVersion(version) }
    }

    /**
     * Stores Date.time, the milliseconds since the epoch, as a long. The write runs on the Android
     * main thread inside the Tablo's preferences scope.
     */
    private fun updateLastPromptDate(date: Date): Completable {
        return api.usingTabloPreferences { preferences ->
            Observable
                    .fromRunnable<Void> {
                        preferences.writeLong("Tablo.Preferences.Key.PREFERENCES_KEY_LAST_UPDATE_PROMPT_TIME", date.time)
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
        }.ignoreElements()
    }

    /**
     * Stores the version through its toString() form, so reading it back depends on that format.
     */
    private fun updateLastPromptVersion(version: ServerVersion): Completable {
        return api.usingTabloPreferences { preferences ->
            Observable
                    .fromRunnable<Void> {
                        preferences.writeString("Tablo.Preferences.Key.PREFERENCES_KEY_LAST_UPDATE_PROMPT_VERSION", version.toString())
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
        }.ignoreElements()
    }

    /**
     * Carries errors from the reboot binding into the state source. A PublishSubject does not
     * replay, so errors emitted before onCreateStateSource is subscribed are not seen there.
     */
    private val rebootErrors = PublishSubject.create<Throwable>()

    override fun onCreateStateReloader(): Observable<in Any> =
            api.tabloDidOpen()

    /**
     * Both bindings go into one composite that is added to the supplied disposable, so disposing
     * that disposable stops both.
     */
    override fun onSetupBindings(disposable: CompositeDisposable) {
        disposable.add(compositeDisposable {
            +bindReOpenOnReboot()
            +bindStartUpdateActionEnabled()
        })
    }

    /**
     * switchMapCompletable cancels the running reopen attempt on every new state, so leaving
     * Rebooting stops it, and any later Rebooting emission restarts the 10-minute window. An error
     * is forwarded to rebootErrors and then turned into completion, which ends this binding, so
     * later Rebooting states start no further attempts.
     */
    private fun bindReOpenOnReboot(): Disposable =
            state
                    .switchMapCompletable { state ->
                        if (state is State.UpdateInProgress && state.currentStepInfo is StepInfo.Rebooting) {
                            // 10 minutes is 600,000 ms.
                            attemptReOpenTablo(10.minutesToMillis())
                        } else {
                            Completable.complete()
                        }
                    }
                    .doOnError { rebootErrors.onNext(it) }
                    .onErrorComplete()
                    .safeSubscribe()

    /**
     * distinctUntilChanged keeps repeated states of the same kind from pushing the same enabled
     * value again.
     */
    private fun bindStartUpdateActionEnabled(): Disposable {
        val isEnabled = state
                .map { it is State.UpdateAvailable }
                .distinctUntilChanged()

        return startUpdateAction.bindEnabled(isEnabled)
    }

    /**
     * Errors inside either sub-pipeline first go through retryWithBackoff. Only what escapes it
     * reaches onErrorResumeNext below.
     */
    override fun onCreateStateSource(): Observable<State> {
        val initialState = State.Loading.observe()

        // switchMap drops the previous sub-pipeline each time ServerInfo emits, so a change
        // between SOFTWARE_UPDATING and any other availability swaps pipelines at once.
        val serverInfoStates = api
                .subscribeServerInfo()
                .switchMap { info ->
                    if (info.availability == ServerInfo.Availability.SOFTWARE_UPDATING) {
                        subscribeUpdateInProgressStates(info).log("subscribeUpdateInProgressStates")
                    } else {
                        subscribeUpdateNotInProgressStates(info).log("subscribeUpdateNotInProgressStates")
                    }
                }
                .retryWithBackoff(
                        5,
                        BackoffStrategy.exponential(5, 2.0, 60000)
                )

        // A TimeoutException can only come from attemptReOpenTablo's outer timeout, so it gets the
        // reboot-specific message and resolution. Every other error uses the generic conversion.
        val rebootStates = rebootErrors
                .map { error ->
                    if (error is TimeoutException) {
                        UserException(
                                LocalizedString(R.string.software_update_reboot_error_message),
                                LocalizedString(R.string.software_update_reboot_error_resolution),
                                error
                        )
                    } else {
                        UserExceptions.fromException(error)
                    }
                }
                .map { userException -> State.Error(userException) as State }

        // concat makes Loading always the first state. Reboot errors are merged in, so they can
        // interrupt at any time.
        return Observable
                .concat(initialState, serverInfoStates)
                .mergeWith(rebootStates)
                .onErrorResumeNext { error: Throwable ->
                    // A ClosedException is ignored so the current state is kept.
                    if (error is ClosedException || error.cause is ClosedException) {
                        // Returning empty completes the state stream, so the last emitted state
                        // stays as the final one.
                        Timber.d("subscribeState(): Ignoring ClosedException = $error")
                        Observable.empty<State>()
                    } else {
                        // A non-closed error yields a single Error state, after which the stream
                        // completes.
                        val userException = UserExceptions.fromException(error)
                        State.Error(userException).observe()
                    }
                }
                .log("subscribeState")
    }

    // Closes and reopens the Tablo every 5 seconds until the timeout elapses.
    private fun attemptReOpenTablo(timeoutMs: Long): Completable {
        // The first tick comes 5 s after subscription. Each cycle is capped at 10 s for close plus
        // 10 s for open, and its failures are swallowed, so a cycle never errors.
        // concatMapCompletable runs the cycles one after another. Because the interval never ends,
        // the result finishes only by disposal or by the outer timeout firing with a
        // TimeoutException after timeoutMs.
        return Observable.
                interval(5, TimeUnit.SECONDS)
                .toFlowable(BackpressureStrategy.LATEST)
                .toObservable()
                .concatMapCompletable {
                    // Close is always tried before open, so every attempt begins from a closed
                    // connection.
                    val closeStep = api
                            .close()
                            .timeout(10, TimeUnit.SECONDS)
                            .onErrorComplete()
                    val openStep = api
                            .open()
                            .timeout(10, TimeUnit.SECONDS)
                            .onErrorComplete()
                    Completable.concatArray(closeStep, openStep)
                }
                .timeout(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /**
     * combineLatest waits for both sources. The flag subject emits its current value at once, so
     * the first state depends only on update info. Example: availableUpdate non-null gives
     * UpdateAvailable whatever the flag is; null with flag false gives UpdateComplete(type,
     * false), and after the user action UpdateComplete(type, true).
     */
    private fun subscribeUpdateNotInProgressStates(serverInfo: ServerInfo): Observable<State> {
        val markedComplete = userMarkedComplete.log("subscribeUpdateNotInProgressStates.userMarkedComplete")

        return Observable
                .combineLatest(
                        api.subscribeServerUpdateInfo().log("subscribeUpdateNotInProgressStates.serverUpdateInfo"),
                        markedComplete,
                        BiFunction { serverUpdateInfo: ServerUpdateInfo, userMarkedComplete: Boolean ->
                            val availableUpdate = serverUpdateInfo.availableUpdate
                            // An available release takes precedence over the completion flag.
                            if (availableUpdate != null) {
                                State.UpdateAvailable(availableUpdate) as State
                            } else {
                                State.UpdateComplete(
                                        deviceType = serverInfo.model.type,
                                        userMarkedComplete = userMarkedComplete
                                )
                            }
                        }
                )
    }

    /**
     * For each ServerUpdateInfo, merges step-based progress with reboot offline events into
     * UpdateInProgress states. The concatWith part runs only after the update-info stream
     * completes; it reads the flag's current value once and emits a final UpdateComplete.
     */
    private fun subscribeUpdateInProgressStates(serverInfo: ServerInfo): Observable<State> {
        return api
                .subscribeServerUpdateInfo()
                .switchMap { updateInfo ->

                    val progressFromSteps = updateInfo
                            .let(this::subscribeStepInfo)

                    val rebootingIsOffline = api
                            .subscribeOfflineEvents()
                            .filter { it is OfflineEvent.SoftwareUpdateReboot }
                            .map {
                                // indexOf gives -1 when the sequence has no REBOOTING step, and
                                // that -1 then becomes the step index.
                                val rebootingIndex = updateInfo.updateStepSequence.indexOf(ServerUpdateInfo.UpdateStep.REBOOTING)
                                StepInfo.Rebooting(rebootingIndex) as StepInfo
                            }

                    // stepSequenceSize is taken from the same updateInfo as the step, so index and
                    // size always come from one snapshot.
                    Observable
                            .merge(progressFromSteps, rebootingIsOffline)
                            .map { stepInfo ->
                                State.UpdateInProgress(
                                        deviceType = serverInfo.model.type,
                                        currentStepInfo = stepInfo,
                                        stepSequenceSize = updateInfo.updateStepSequence.size
                                ) as State
                            }
                }
                .concatWith(
                        userMarkedComplete
                                .take(1)
                                .map { userMarkedComplete -> State.UpdateComplete(serverInfo.model.type, userMarkedComplete) }
                )
    }

    /**
     * Maps the current step to a StepInfo, streaming progress for download and install. Example:
     * sequence [DOWNLOADING, INSTALLING, REBOOTING] with index 1 gives Installing(1,
     * installProgress) for each progress update.
     */
    private fun subscribeStepInfo(updateInfo: ServerUpdateInfo): Observable<StepInfo> {
        val sequence = updateInfo.updateStepSequence
        // With no current index the update is treated as preparing at step 0. An index outside the
        // sequence throws, and that error goes to the retry and error handling above.
        val index = updateInfo.currentUpdateStepIndex ?: return StepInfo.Preparing(0).observe()
        return when (sequence[index]) {
            ServerUpdateInfo.UpdateStep.DOWNLOADING -> api
                    .subscribeServerUpdateProgress()
                    .map { progress -> StepInfo.Downloading(index, progress.downloadProgress) }

            ServerUpdateInfo.UpdateStep.INSTALLING -> api
                    .subscribeServerUpdateProgress()
                    .map { progress -> StepInfo.Installing(index, progress.installProgress) }

            ServerUpdateInfo.UpdateStep.REBOOTING -> StepInfo.Rebooting(index).observe()

            ServerUpdateInfo.UpdateStep.UNKNOWN -> StepInfo.Preparing(index).observe()
        }
    }

    /**
     * Rendered screen states. Error wraps a UserException that is ready for display.
     */
    sealed class State {
        object Loading : State()
        data class Error(val error: UserException) : State()
        data class UpdateComplete(
                val deviceType: TabloType,
                val userMarkedComplete: Boolean
        ) : State()
        data class UpdateInProgress(
                val deviceType: TabloType,
                val currentStepInfo: StepInfo,
                val stepSequenceSize: Int
        ) : State()
        data class UpdateAvailable(
                val releaseInfo: ServerUpdateInfo.AvailableReleaseInfo
        ) : State()
    }

    /**
     * stepIndex is a position in updateStepSequence. A Rebooting value from an offline event can
     * carry -1. Installing progress may be null.
     */
    sealed class StepInfo {
        abstract val stepIndex: Int
        data class Preparing(override val stepIndex: Int) : StepInfo()
        data class Rebooting(override val stepIndex: Int) : StepInfo()
        data class Downloading(override val stepIndex: Int, val progress: Float) : StepInfo()
        data class Installing(override val stepIndex: Int, val progress: Float? = null) : StepInfo()
    }

    /**
     * Every device operation the view model uses. createFromTablo gives the standard
     * implementation, and any other subclass can be passed to the constructor instead.
     */
    abstract class APIProvider {
		abstract fun checkForAvailableFirmwareUpdate(): Observable<ServerUpdateInfo>

		abstract fun close(): Completable

		abstract fun open(): Completable

		abstract fun startFirmwareUpdate(): Observable<ServerUpdateInfo>

		abstract fun subscribeOfflineEvents(): Observable<OfflineEvent>

		abstract fun subscribeServerInfo(): Observable<ServerInfo>

		abstract fun subscribeServerUpdateInfo(): Observable<ServerUpdateInfo>

		abstract fun subscribeServerUpdateProgress(): Observable<ServerUpdateProgress>

		abstract fun tabloDidOpen(): Observable<Any>

		abstract fun <T : Any> usingTabloPreferences(block: (PreferencesStore) -> Observable<T>): Observable<T>
		abstract fun waitUntilTabloOpen(): Completable

        companion object {
            @JvmStatic
            fun createFromTablo(tablo: Tablo): APIProvider {
                // Forwards each call to the Tablo or its api. open and waitUntilTabloOpen drop
                // their emitted items and report only completion or error.
                return object : APIProvider() {

                    override fun checkForAvailableFirmwareUpdate(): Observable<ServerUpdateInfo> {
                        return tablo.api.checkForAvailableFirmwareUpdate()
                    }

                    override fun close(): Completable {
                        return tablo.close()
                    }

                    override fun open(): Completable {
                        return tablo.open().ignoreElements()
                    }

                    override fun startFirmwareUpdate(): Observable<ServerUpdateInfo> {
                        return tablo.api.startFirmwareUpdate()
                    }

                    override fun subscribeOfflineEvents(): Observable<OfflineEvent> {
                        return tablo.api.subscribeOfflineEvents()
                    }

                    override fun subscribeServerInfo(): Observable<ServerInfo> {
                        return tablo.api.subscribeServerInfo()
                    }

                    override fun subscribeServerUpdateInfo(): Observable<ServerUpdateInfo> {
                        return tablo.api.subscribeServerUpdateInfo()
                    }

                    override fun subscribeServerUpdateProgress(): Observable<ServerUpdateProgress> {
                        return tablo.api.subscribeServerUpdateProgress()
                    }

                    override fun tabloDidOpen(): Observable<Any> {
                        return tablo.didOpen()
                    }

                    /**
                     * The block runs within the Tablo's preferences scope, and its stream is
                     * returned unchanged.
                     */
                    override fun <T : Any> usingTabloPreferences(block: (PreferencesStore) -> Observable<T>): Observable<T> {
                        return tablo.usingPreferences { prefs ->
                            block(prefs)
                        }
                    }

                    override fun waitUntilTabloOpen(): Completable {
                        return tablo.waitUntilOpened().ignoreElements()
                    }

                }
            }
        }
    }
}
