/*
 * Runs the first-time setup wizard for a Tablo device as a stream of State values that the UI
 * renders. subscribeState checks once whether the server already reports setup as complete. If it
 * does, it shows Complete. If not, it walks the step list for the current app variant in order,
 * showing each step's screen states until that step's completion signal turns true, and ends with
 * MarkedComplete. Completion signals combine BehaviorSubject flags, which the UI sets through the
 * VMAction0 actions, with server data from APIProvider. Nothing flows until load relays the
 * content source into stateProperty; unload, also called from onCleared, tears this down.
 */
package com.raltania.tablo.viewmodel.leanback.setup

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.raltania.rx.kotlin.extensions.errorIfEmpty
import com.raltania.rx.kotlin.extensions.log
import com.raltania.rx.kotlin.extensions.relayValues
import com.raltania.tablo.analytics.Analytics
import com.raltania.tablo.analytics.events.InitialSetupCompleted
import com.raltania.tablo.analytics.events.InitialSetupStarted
import com.raltania.tablo.model.VariantConfig
import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.network.NetworkInfoProvider
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.server.GuideState
import com.raltania.tablo.model.objects.server.LocationInfo
import com.raltania.tablo.model.objects.server.ResolvedLocationInfo
import com.raltania.tablo.model.objects.server.ServerInfo
import com.raltania.tablo.model.objects.server.ServerUpdateInfo
import com.raltania.tablo.model.objects.server.SettingsInfo
import com.raltania.tablo.model.preferences.PreferencesStore
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.model.pvr.TabloType
import com.raltania.tablo.model.variants.TabloVariant
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.types.ContentSource
import com.raltania.tablo.viewmodel.types.Loaded
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * All server access goes through the injected APIProvider, so the wizard logic does not touch a
 * Tablo directly.
 */
class SetupVM(application: Application, val api: APIProvider) :
    AndroidViewModel(application) {

    /**
     * Convenience constructor that wraps a Tablo in the forwarding APIProvider built by
     * createFromTablo.
     */
    constructor(application: Application, tablo: Tablo) : this(
        application,
        APIProvider.createFromTablo(tablo)
    )

    /**
     * Holds the subscriptions started by load; it is null whenever the view model is not loaded.
     */
    private var disposable: Disposable? = null

    /**
     * Backed by a BehaviorSubject, so a new subscriber gets the current state at once. The
     * step-completion actions depend on this when they filter for a state change. It emits nothing
     * until load has relayed a first value.
     */
    val state: Observable<State>
        get() = stateProperty.distinctUntilChanged()

    /**
     * Lazy, so the subscribeState chain is built only once. The chain is cold and re-runs the
     * whole step walk from the start each time it is subscribed.
     */
    private val stateSource: Observable<State> by lazy { subscribeState() }

    /**
     * Written only by the relay set up in load; every reader goes through state.
     */
    private val stateProperty = BehaviorSubject.create<State>()

    /**
     * Shared by load, unload and reloadAction, so all three act on the same wrapped stateSource.
     */
    private val stateContentSource: ContentSource<State> by lazy { ContentSource(stateSource) }

    val reloadAction: VMAction0<Void> by lazy { stateContentSource.createReloadVMAction() }

    /**
     * Each step flag starts false and is set to true only by its action; no shown code sets it
     * back to false. A step finished before a reload therefore counts as finished again.
     */
    private val welcomeStepComplete = BehaviorSubject.createDefault(false)
    private val setupNetworkStepComplete = BehaviorSubject.createDefault(false)
    private val wifiPerformanceWarningAccepted = BehaviorSubject.createDefault(false)
    private val setupAntennaStepComplete = BehaviorSubject.createDefault(false)
    private val setupStorageStepComplete = BehaviorSubject.createDefault(false)
    private val setupLocationStepComplete = BehaviorSubject.createDefault(false)
    private val setupCompleteContinued = BehaviorSubject.createDefault(false)
    /**
     * Sets the flag on the main thread, then logs the start event on the io scheduler, ignoring
     * errors from either. It completes only once state has moved past Welcome, so the caller can
     * wait for the next screen.
     */
    val welcomeCompleteAction: VMAction0<Void> =
        VMAction0.createFromCompletable {
            Completable.fromRunnable { welcomeStepComplete.onNext(true) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .onErrorComplete()
                .andThen(
                    Completable.fromRunnable { Analytics.getInstance().logEvent(InitialSetupStarted()) }
                        .subscribeOn(Schedulers.io())
                        .onErrorComplete()
                )
                .andThen(state.filter { it !is State.Welcome }.take(1).ignoreElements())
        }

    /**
     * The flag alone does not advance the step: subscribeNetworkSetupComplete also requires a
     * finished network check with internet access. Whether the action is enabled is bound in
     * bindSetupNetworkCompleteActionEnabled.
     */
    val setupNetworkCompleteAction: VMAction0<Void> =
        VMAction0.createFromCompletable {
            Completable.fromRunnable { setupNetworkStepComplete.onNext(true) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .andThen(state.filter { it !is State.SetupNetwork }.take(1).ignoreElements())
        }

    /**
     * Completes when state is no longer SetupAntenna. Because the antenna step depends only on
     * this flag, that happens as soon as the flag is set.
     */
    val setupAntennaCompleteAction: VMAction0<Void> =
        VMAction0.createFromCompletable {
            Completable.fromRunnable { setupAntennaStepComplete.onNext(true) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .andThen(state.filter { it !is State.SetupAntenna }.take(1).ignoreElements())
        }

    val setupStorageCompleteAction: VMAction0<Void> =
        VMAction0.createFromCompletable {
            Completable.fromRunnable { setupStorageStepComplete.onNext(true) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .andThen(state.filter { it !is State.SetupStorage }.take(1).ignoreElements())
        }

    /**
     * For this step the flag is combined with the server's location info. The action's completion
     * therefore waits until the server also reports a location.
     */
    val setupLocationCompleteAction: VMAction0<Void> =
        VMAction0.createFromCompletable {
            Completable.fromRunnable { setupLocationStepComplete.onNext(true) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .andThen(state.filter { it !is State.SetupLocation }.take(1).ignoreElements())
        }

    /**
     * Unlike the other actions, this one does not wait for a state change. It completes after the
     * completion analytics event is logged. The Complete step still needs the server to report
     * setup as done.
     */
    val setupCompleteContinueAction: VMAction0<Void> =
        VMAction0.createFromCompletable {
            Completable.fromRunnable { setupCompleteContinued.onNext(true) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .andThen(
                    Completable.fromRunnable { Analytics.getInstance().logEvent(InitialSetupCompleted()) }
                        .subscribeOn(Schedulers.io())
                )
        }

    /**
     * Idempotent while a live disposable exists: a second call logs a warning and returns the same
     * disposable. Bindings and the relay are added before stateContentSource.load(), so the relay
     * is in place before loading starts.
     */
    fun load(): Disposable {
        val disposable = this.disposable

        if (disposable == null || disposable.isDisposed) {
            val newDisposable = compositeDisposable {
                +bindActionsEnabled(getApplication<Application>())
                +(stateContentSource.values.relayValues(this@SetupVM.stateProperty))
                +stateContentSource.load()
            }
            this.disposable = newDisposable
            return newDisposable
        } else {
            Timber.w("Already loaded. Ignoring load request.")
        }
        return disposable
    }

    /**
     * Returns Unit when something was unloaded and null when nothing was loaded, so callers can
     * chain with ?. and tell the two cases apart. The content source is unloaded before the
     * subscriptions are disposed.
     */
    fun unload(): Unit? {
        val disposable = this.disposable

        if (disposable != null) {
            stateContentSource.unload()
            disposable.dispose()
            this.disposable = null
            return Unit
        }
        return null
    }

    /**
     * Makes sure the subscriptions started by load do not outlive the view model.
     */
    override fun onCleared() {
        super.onCleared()
        unload()
    }

    /**
     * One value per wizard screen. HDMISetupNotSupported is emitted instead of any step when the
     * server is an HDMI product and the app acts as a remote server. MarkedComplete follows the
     * last step of the list.
     */
    sealed class State {
        object HDMISetupNotSupported : State()
        data class Welcome(val tabloType: TabloType) : State()
        data class SetupNetwork(val networkInfo: Loaded<NetworkInfoProvider.NetworkInfo>) : State()
        data class SoftwareUpdate(val tabloType: TabloType) : State()
        object SetupAntenna : State()
        object SetupLocation : State()
        object SetupStorage : State()
        object SetupChannels : State()
        object SetupGuide : State()
        data class Complete(val tabloType: TabloType) : State()
        object MarkedComplete : State()
    }

    /**
     * The order of the enum constants does not drive the wizard; the two arrays below do.
     */
    enum class SetupStep {
        Welcome,
        SetupNetwork,
        SoftwareUpdate,
        SetupAntenna,
        SetupLocation,
        SetupStorage,
        SetupChannels,
        SetupGuide,
        Complete;

        companion object {
            /**
             * Used by the HDMI client variants; it is the only list that includes SetupNetwork,
             * placed right after Welcome.
             */
            val hdmiSetupSteps = arrayOf(
                Welcome,
                SetupNetwork,
                SoftwareUpdate,
                SetupAntenna,
                SetupLocation,
                SetupStorage,
                SetupChannels,
                SetupGuide,
                Complete
            )
            val setupSteps = arrayOf(
                Welcome,
                SoftwareUpdate,
                SetupAntenna,
                SetupLocation,
                SetupStorage,
                SetupChannels,
                SetupGuide,
                Complete
            )
        }
    }

    /**
     * Raised by waitForStepCompletion and delivered as an error on the state stream, which ends
     * the wizard.
     */
    class SetupStepFailedError(message: String) : RuntimeException(message)

    private fun bindActionsEnabled(context: Context): CompositeDisposable {
        return compositeDisposable {
            +bindSetupNetworkCompleteActionEnabled(context)
        }
    }

    /**
     * The concat emits the waitingForLocationPermission value first and follows networkHasInternet
     * only once that source completes. The action is enabled only while state is SetupNetwork with
     * a finished check that is connected and has internet access. Every other state disables it.
     */
    private fun bindSetupNetworkCompleteActionEnabled(context: Context): Disposable {
        val waitingForLocationPermission = false.observe()

        val networkHasInternet = state
            .map { state ->
                if (state is State.SetupNetwork && state.networkInfo.isDone) {
                    val result = state.networkInfo.value
                    // The NotConnected check comes first, so a disconnected result never counts as
                    // online.
                    result !is NetworkInfoProvider.NetworkInfo.NotConnected && result.hasInternetAccess
                } else false
            }

        return setupNetworkCompleteAction.bindEnabled(
            Observable.concat(
                waitingForLocationPermission,
                networkHasInternet
            )
        )
    }

    /**
     * take(1) on the setup-complete flag means a later change of that flag does not restart the
     * wizard mid-way. An already set-up device gets a single Complete state.
     */
    private fun subscribeState(): Observable<State> {
        return api.subscribeSetupComplete()
            .take(1)
            .switchMap { setupComplete ->
                if (setupComplete) {
                    subscribeSetupCompleteState().take(1)
                } else {
                    api.subscribeServerInfo()
                        .map { it.product === ServerInfo.Product.TABLO_HDMI }
                        .take(1)
                        .switchMap {
                            // Example: a TABLO_HDMI product under a remote-server behaviour gives
                            // HDMISetupNotSupported, and no steps are run.
                            if (it && VariantConfig.getServerBehaviour().isRemoteServer) {
                                State.HDMISetupNotSupported.observe()
                            } else {
                                // Any exception thrown by stepsForAppVariant happens inside this
                                // switchMap mapper, so RxJava delivers it as an error on the state
                                // stream.
                                subscribeStatesForSteps()
                            }
                        }
                }
            }
            .log("subscribeState")
    }

    /**
     * concatMap runs the steps strictly one after another. For each step, takeUntil ends the
     * completion stream on its first true value, and switchMap turns that true into empty, which
     * disposes the step's screen states. Screen streams therefore need not complete. If a step's
     * first value is already true, it is skipped with no state shown. Example: the antenna flag is
     * false, so SetupAntenna is emitted. When the action sets it to true, the step completes and
     * SetupLocation follows.
     */
    private fun subscribeStatesForSteps(): Observable<State> {
        return stepsForAppVariant()
            .concatMap { step ->
                subscribeStepComplete(step).log("subscribeStepComplete($step)").distinctUntilChanged()
                    .takeUntil { it }.switchMap {
                        if (!it) {
                            // waitForStepCompletion is subscribed only if the screen-state stream
                            // completes first, as a single-item state would. It is a guard against
                            // the completion source finishing without ever turning true.
                            Observable.concat(
                                subscribeStatesForStep(step).log("subscribeStatesForStep($step)"),
                                waitForStepCompletion(step).log("waitForStepCompletion($step)")
                            )
                        } else Observable.empty()
                    }
            }
            .concatWith(State.MarkedComplete.observe())
    }

    /**
     * The variant picks the step list. Any variant not listed throws IllegalStateException.
     */
    private fun stepsForAppVariant(): Observable<SetupStep> {
        when (TabloVariant.currentVariant()) {
            TabloVariant.HDMI_CLIENT,
            TabloVariant.ALTICAST_HDMI_CLIENT ->
                return Observable.fromArray(*SetupStep.hdmiSetupSteps)
            TabloVariant.CLIENT,
            TabloVariant.PREVIEW_CLIENT ->
                return Observable.fromArray(*SetupStep.setupSteps)
            else ->
                throw IllegalStateException("Variant is not eligible for setup: " + TabloVariant.currentVariant())
        }
    }

    /**
     * The when is exhaustive over SetupStep, so adding a step needs a branch here and in
     * subscribeStepComplete.
     */
    private fun subscribeStatesForStep(step: SetupStep): Observable<out State> {
        return when (step) {
            SetupStep.Welcome -> subscribeWelcomeState()
            SetupStep.SetupNetwork -> subscribeSetupNetworkState()
            SetupStep.SetupAntenna -> subscribeSetupAntennaState()
            SetupStep.SetupLocation -> subscribeSetupLocationState()
            SetupStep.SetupStorage -> subscribeSetupStorageState()
            SetupStep.SoftwareUpdate -> subscribeSoftwareUpdateState()
            SetupStep.Complete -> subscribeSetupCompleteState()
            SetupStep.SetupChannels -> subscribeSetupChannelsState()
            SetupStep.SetupGuide -> subscribeSetupGuideState()
        }
    }

    /**
     * distinctUntilChanged keeps repeated server-info updates for the same device type from
     * re-emitting the screen.
     */
    private fun subscribeWelcomeState(): Observable<State.Welcome> {
        return api.subscribeServerInfo().map { State.Welcome(it.model.type) }.distinctUntilChanged()
    }

    /**
     * Emits a loading state at once. Each network result is then delayed by two seconds before it
     * replaces the loading state.
     */
    private fun subscribeSetupNetworkState(): Observable<State.SetupNetwork> {
        val loading = State.SetupNetwork(
                Loaded.loading()
            ).observe()
        val setup = NetworkInfoProvider.subscribeNetworkInfo(
            getApplication<Application>(),
            true,
            testInternetConnectionViaRestApi()
        ).map { networkInfo -> State.SetupNetwork(Loaded.done(networkInfo)) }
            .delay(2, TimeUnit.SECONDS)

        return Observable.concatArray(loading, setup)
    }

    // A successful location lookup shows that the REST API is reachable.
    private fun testInternetConnectionViaRestApi(): Single<Boolean> {
        // defer runs a fresh lookup on each subscription. firstOrError takes the first result, and
        // any error, including an empty result, maps to false, so this Single never fails.
        return Single.defer {
            api.resolveLocation(CONNECTION_TEST_POSTAL_CODE)
                .log("testInternetConnectionViaRestApi.resolveLocation")
                .firstOrError()
                .map { true }
                .onErrorReturnItem(false)
        }.log("testInternetConnectionViaRestApi")
    }

    /**
     * Shown only while subscribeSoftwareUpdateComplete reports false, meaning an update is
     * available.
     */
    private fun subscribeSoftwareUpdateState(): Observable<State.SoftwareUpdate> {
        return api.subscribeServerInfo().map { State.SoftwareUpdate(it.model.type) }.distinctUntilChanged()
    }

    /**
     * A single fixed state; whether the step is finished is decided only by
     * setupAntennaStepComplete.
     */
    private fun subscribeSetupAntennaState(): Observable<State.SetupAntenna> {
        return State.SetupAntenna.observe()
    }

    private fun subscribeSetupLocationState(): Observable<State.SetupLocation> {
        return State.SetupLocation.observe()
    }

    private fun subscribeSetupStorageState(): Observable<State.SetupStorage> {
        return State.SetupStorage.observe()
    }

    private fun subscribeSetupChannelsState(): Observable<State.SetupChannels> {
        return State.SetupChannels.observe()
    }

    private fun subscribeSetupGuideState(): Observable<State.SetupGuide> {
        return State.SetupGuide.observe()
    }

    /**
     * Also used by subscribeState, with take(1), when the server already reports setup as
     * complete.
     */
    private fun subscribeSetupCompleteState(): Observable<State.Complete> {
        return api.subscribeServerInfo().map { State.Complete(it.model.type) }.distinctUntilChanged()
    }

    /**
     * Emits no states and completes on the first true value. If the completion stream ends with
     * only false values, it errors with SetupStepFailedError instead.
     */
    private fun waitForStepCompletion(step: SetupStep): Observable<out State> {
        return subscribeStepComplete(step)
            .log("waitForStepCompletion() step=$step")
            .filter { it }
            .take(1)
            .errorIfEmpty(SetupStepFailedError("Step ended without completing: $step"))
            .ignoreElements()
            .toObservable()
    }

    /**
     * defaultIfEmpty(true) treats a completion source that completes without emitting as a
     * finished step, so that step is skipped.
     */
    private fun subscribeStepComplete(step: SetupStep): Observable<Boolean> {
        return when (step) {
            SetupStep.Welcome -> subscribeWelcomeComplete()
            SetupStep.SetupNetwork -> subscribeNetworkSetupComplete()
            SetupStep.SetupAntenna -> subscribeSetupAntennaComplete()
            SetupStep.SetupLocation -> subscribeLocationSetupComplete()
            SetupStep.SetupStorage -> subscribeSetupStorageComplete()
            SetupStep.SoftwareUpdate -> subscribeSoftwareUpdateComplete()
            SetupStep.Complete -> subscribeSetupCompleted()
            SetupStep.SetupChannels -> subscribeSetupChannelsComplete()
            SetupStep.SetupGuide -> subscribeGuideDownloadComplete()
        }.defaultIfEmpty(true)
    }

    private fun subscribeWelcomeComplete(): Observable<Boolean> {
        return welcomeStepComplete
    }

    /**
     * allowContinue reads this view model's own state, so it only emits once SetupNetwork is being
     * shown. The leading false makes the step start unfinished, so its screen is shown before
     * combineLatest can emit. Example: a finished check with internet plus the flag set to true
     * gives true, and the step ends.
     */
    private fun subscribeNetworkSetupComplete(): Observable<Boolean> {
        val allowContinue = state
            .filter { it is State.SetupNetwork }
            .map { it as State.SetupNetwork }
            .map { it.networkInfo.isDone && it.networkInfo.value.hasInternetAccess }
            .distinctUntilChanged()
        return Observable.concat(
            Observable.just(false),
            Observable.combineLatest(allowContinue, setupNetworkStepComplete,
                BiFunction<Boolean, Boolean, Boolean> { x, y -> x && y })
        )
    }

    /**
     * The firmware check runs first, and its items are dropped; the server update info is
     * subscribed only after the check completes. No available update gives true, so the step is
     * skipped. Any error is logged and also treated as complete.
     */
    private fun subscribeSoftwareUpdateComplete(): Observable<Boolean> {
        return Observable.concatArray(
            api.checkForAvailableFirmwareUpdate().ignoreElements().toObservable(),
            api.subscribeServerUpdateInfo().map { it.availableUpdate == null })
            .onErrorReturn { error ->
                Timber.e(error, "subscribeSoftwareUpdateComplete")
                true
            }
    }

    private fun subscribeSetupStorageComplete(): Observable<Boolean> {
        return setupStorageStepComplete
    }

    private fun subscribeSetupAntennaComplete(): Observable<Boolean> {
        return setupAntennaStepComplete
    }

    /**
     * Both the user's confirmation and a location on the server are required; distinctUntilChanged
     * stops repeated location updates from re-emitting.
     */
    private fun subscribeLocationSetupComplete(): Observable<Boolean> {
        return Observable.combineLatest(
            setupLocationStepComplete,
            api.subscribeLocationInfo(),
            BiFunction<Boolean, LocationInfo, Boolean> { userMarkedLocationSetupComplete, locationInfo ->
                userMarkedLocationSetupComplete && locationInfo.location.isPresent
            }
        )
            .distinctUntilChanged()
    }

    /**
     * Needs no user action: the step finishes once the server has at least one guide channel and a
     * location set.
     */
    private fun subscribeSetupChannelsComplete(): Observable<Boolean> {
        val hasCommittedChannels = api.subscribeGuideChannels().map { it.size() > 0 }
        val hasLocation = api.subscribeLocationInfo().map { it.location.isPresent }

        return Observable.combineLatest(
            hasCommittedChannels,
            hasLocation,
            BiFunction<Boolean, Boolean, Boolean> { isCommitted, hasLocationSet -> isCommitted && hasLocationSet }
        )
    }

    /**
     * Finishes when the server reports the guide as seeded.
     */
    private fun subscribeGuideDownloadComplete(): Observable<Boolean> {
        return api.subscribeGuideState().map { it.isSeeded }
    }

    /**
     * Both the user's continue action and the server's setup-complete flag must be true.
     */
    private fun subscribeSetupCompleted(): Observable<Boolean> {
        return Observable.combineLatest(
            setupCompleteContinued,
            api.subscribeSetupComplete(),
            BiFunction<Boolean, Boolean, Boolean> { userCompletedSetup, setupComplete ->
                userCompletedSetup && setupComplete
            }
        )
    }

    /**
     * The server operations this view model can use; createFromTablo forwards each one to a Tablo.
     */
    abstract class APIProvider {
        abstract fun subscribeServerInfo(): Observable<ServerInfo>
        abstract fun subscribePreferences(): Observable<PreferencesStore>
        abstract fun subscribeGuideChannels(): Observable<FulfilledList<GuideChannel>>
        abstract fun subscribeLocationInfo(): Observable<LocationInfo>
        abstract fun subscribeGuideState(): Observable<GuideState>
        abstract fun subscribeSetupComplete(): Observable<Boolean>
        abstract fun checkForAvailableFirmwareUpdate(): Observable<ServerUpdateInfo>
        abstract fun subscribeServerUpdateInfo(): Observable<ServerUpdateInfo>
        abstract fun updateCommercialSkipEnabled(enabled: Boolean): Completable
        abstract fun subscribeSettingsInfo(): Observable<SettingsInfo>
        abstract fun updateCommercialSkipPlayerPreference(commercialSkipEnabled: Boolean): Completable
        abstract fun subscribePremiumServicesAvailable(): Observable<Boolean>
        abstract fun subscribeCommercialSkipSupported(): Observable<Boolean>
        abstract fun resolveLocation(postalCode: String): Observable<ResolvedLocationInfo>

        companion object {
            fun createFromTablo(tablo: Tablo): APIProvider {
                return object : APIProvider() {
                    override fun subscribeServerInfo(): Observable<ServerInfo> {
                        return tablo.api.serverInfo
                    }

                    override fun subscribePreferences(): Observable<PreferencesStore> {
                        return tablo.usingPreferences { Observable.just<PreferencesStore>(it) }
                    }

                    override fun subscribeGuideChannels(): Observable<FulfilledList<GuideChannel>> {
                        return tablo.api.subscribeGuideChannels()
                    }

                    override fun subscribeLocationInfo(): Observable<LocationInfo> {
                        return tablo.api.locationInfo
                    }

                    override fun subscribeGuideState(): Observable<GuideState> {
                        return tablo.api.guideState
                    }

                    /**
                     * Derives the setup-complete flag from getServerInfo rather than through
                     * subscribeServerInfo.
                     */
                    override fun subscribeSetupComplete(): Observable<Boolean> {
                        return tablo.api.getServerInfo().map { it.isSetupCompleted }
                    }

                    override fun checkForAvailableFirmwareUpdate(): Observable<ServerUpdateInfo> {
                        return tablo.api.checkForAvailableFirmwareUpdate()
                    }

                    override fun subscribeServerUpdateInfo(): Observable<ServerUpdateInfo> {
                        return tablo.api.serverUpdateInfo
                    }

                    override fun updateCommercialSkipEnabled(enabled: Boolean): Completable {
                        return tablo.api.updateCommercialSkipEnabled(enabled)
                    }

                    override fun subscribeSettingsInfo(): Observable<SettingsInfo> {
                        return tablo.api.settingsInfo
                    }

                    override fun updateCommercialSkipPlayerPreference(commercialSkipEnabled: Boolean): Completable {
                        // Writes the preference on the main thread; ignoreElements turns the write
                        // into a Completable that finishes when the write completes.
                        return tablo.usingPreferences { preferences ->
                            Observable.fromRunnable<Any> {
                                preferences.writeBoolean(
                                    "com.raltania.tablo.viewmodel.common.player.COMMERCIAL_SKIP",
                                    commercialSkipEnabled
                                )
                            }.subscribeOn(AndroidSchedulers.mainThread())
                        }.ignoreElements()
                    }

                    override fun subscribePremiumServicesAvailable(): Observable<Boolean> {
                        return tablo.api.accountInfo.map { accountInfo ->
                            val premiumServicesSubscription =
                                accountInfo.premiumServicesSubscription
                            // A missing subscription or a missing state counts as not available.
                            premiumServicesSubscription?.state?.isActiveOrTrial == true
                        }
                    }

                    override fun subscribeCommercialSkipSupported(): Observable<Boolean> {
                        // Supported for any setting other than None.
                        return tablo.api.settingsInfo.map { settings -> settings.commercialSkipSetting != SettingsInfo.CommercialSkipSetting.None }
                    }

                    override fun resolveLocation(postalCode: String): Observable<ResolvedLocationInfo> {
                        return tablo.api.resolveLocation(postalCode)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Used only as the input for the connectivity lookup in testInternetConnectionViaRestApi.
         * Whether the lookup succeeds matters, not what it returns.
         */
        private const val CONNECTION_TEST_POSTAL_CODE = "K2K2X3"
    }
}
