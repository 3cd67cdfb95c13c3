/*
 * Drives a screen that creates, edits or deletes a manual recording program. The starting
 * configuration comes from supplied defaults, an existing program or generated defaults, and is
 * pushed into currentConfigProperty. Each distinct configuration is combined with the live channel
 * list to rebuild a Ready state. The public update methods read one Ready state, transform its
 * program or keep configuration, and push the result back into the subject, which emits a new
 * state. Save and delete read one Ready state and call the API, and their enabled flags follow
 * that state's validity and editing mode.
 */
package com.raltania.tablo.viewmodel.leanback.guide.manualprogram

import com.raltania.rx.kotlin.extensions.relayValues
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.kotlin.extensions.time.minutesToMillis
import com.raltania.tablo.model.kotlin.extensions.time.snapToIntervalMultipleFromStartOfDay
import com.raltania.tablo.model.objects.common.KeepConfig
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.guide.GuideManualProgram
import com.raltania.tablo.model.objects.guide.GuideManualProgramConfig
import com.raltania.tablo.model.objects.guide.ManualProgramDay
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions
import com.raltania.tablo.viewmodel.common.options.show.select.KeepConfigOptionSelectVM

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * All server access goes through APIProvider, so a Tablo-backed implementation or any other
 * subclass can be passed in. The arguments choose between a blank new program, editing an existing
 * program, or a new program seeded with a given configuration.
 */
class ManualProgramEditorVM(
    private val api: APIProvider,
    val arguments: Arguments = Arguments.None
) : StatefulViewModel<ManualProgramEditorVM.State>() {

    /**
     * Convenience constructor that wraps a Tablo in the delegating APIProvider from
     * createFromTablo.
     */
    constructor(tablo: Tablo, arguments: Arguments) : this(APIProvider.createFromTablo(tablo), arguments)

    // region APIProvider

    abstract class APIProvider {

        // Its emissions are returned unchanged as the state reloader.
        abstract fun didOpen(): Observable<Any>

        // Gates both the state source and the initial configuration read, so neither starts until
        // this completes.
        abstract fun waitUntilTabloOpen(): Completable

        // Feeds both the Ready state and the default configuration; both of those index
        // channels[0], so an empty list makes them throw.
        abstract fun subscribeGuideChannels(): Observable<List<GuideChannel>>

        abstract fun subscribeGuideManualProgram(path: ObjectPath): Observable<GuideManualProgram>

        abstract fun updateGuideManualProgram(
            programPath: ObjectPath,
            programConfig: GuideManualProgramConfig,
            keepConfig: KeepConfig
        ): Observable<GuideManualProgram>

        abstract fun createGuideManualProgram(
            programConfig: GuideManualProgramConfig,
            keepConfig: KeepConfig
        ): Observable<GuideManualProgram>

        abstract fun deleteGuideManualProgram(programPath: ObjectPath): Completable

        companion object {
            @JvmStatic
            fun createFromTablo(tablo: Tablo): APIProvider {
                // Each member simply forwards to the Tablo or its api, except the two that reshape
                // a result.
                return object : APIProvider() {
                    override fun didOpen(): Observable<Any> = tablo.didOpen()

                    /**
                     * ignoreElements discards the opened values and completes only when
                     * waitUntilOpened itself completes.
                     */
                    override fun waitUntilTabloOpen(): Completable = tablo.waitUntilOpened().ignoreElements()

                    override fun subscribeGuideChannels(): Observable<List<GuideChannel>> {
                        // Only fulfilled responses pass, and each is unwrapped into a plain
                        // channel list.
                        return tablo.api.subscribeGuideChannels()
                            .filter { it.isFulfilled }
                            .map { it.extractObjects() }
                    }

                    override fun subscribeGuideManualProgram(path: ObjectPath): Observable<GuideManualProgram> {
                        return tablo.api.subscribeGuideManualProgram(path)
                    }

                    override fun updateGuideManualProgram(
                        programPath: ObjectPath,
                        programConfig: GuideManualProgramConfig,
                        keepConfig: KeepConfig
                    ): Observable<GuideManualProgram> {
                        return tablo.api.updateGuideManualProgram(programPath, programConfig, keepConfig)
                    }

                    override fun createGuideManualProgram(
                        programConfig: GuideManualProgramConfig,
                        keepConfig: KeepConfig
                    ): Observable<GuideManualProgram> {
                        return tablo.api.createGuideManualProgram(programConfig, keepConfig)
                    }

                    override fun deleteGuideManualProgram(programPath: ObjectPath): Completable {
                        return tablo.api.deleteGuideManualProgram(programPath)
                    }
                }
            }
        }
    }

    // endregion

    // region ModelTypes: Arguments, ManualProgramConfiguration, State

    sealed class Arguments {
        /**
         * None builds a generated default, EditProgram loads and later updates or deletes the
         * program at the path, and CreateWithDefaults starts from the given config.
         */
        object None : Arguments()
        data class EditProgram(val programPath: ObjectPath) : Arguments()
        data class CreateWithDefaults(val defaultConfig: GuideManualProgramConfig) : Arguments()
    }

    /**
     * The single editable value held by currentConfigProperty, so title, schedule, channel and
     * keep choices always change together.
     */
    data class ManualProgramConfiguration(
        val programConfig: GuideManualProgramConfig,
        val keepConfig: KeepConfig
    )

    sealed class State {
        object Loading : State()
        data class Ready(
            val isEditing: Boolean,
            val channels: List<GuideChannel>,
            val keepOptions: List<KeepConfig>,
            val currentConfig: ManualProgramConfiguration
        ) : State() {
            /**
             * Uses the channel whose path matches the config, else the first channel. An empty
             * channel list throws IndexOutOfBoundsException.
             */
            val selectedChannel: GuideChannel by lazy {
                channels.find { it.path == currentConfig.programConfig.channelPath } ?: channels[0]
            }

            /**
             * Computed once per Ready instance, which is enough because every change produces a
             * new Ready.
             */
            val configurationIsValid: Boolean by lazy {
                val config = currentConfig.programConfig

                val titleIsValid = config.title.isNotBlank()
                val scheduleIsValid = when (config) {
                    is GuideManualProgramConfig.Recurring -> config.days.isNotEmpty()
                    is GuideManualProgramConfig.Once -> {
                        val currentTime = Calendar.getInstance()
                        // set leaves seconds and milliseconds at the current values. Because
                        // startTime is created after currentTime, a start in the current minute
                        // still counts as not before now. Example: at 14:05:30, a 14:05 start
                        // today is valid and a 14:04 start is not.
                        val startTime = Calendar.getInstance().apply {
                            set(config.year, config.month, config.dayOfMonth, config.hour, config.minute)
                        }
                        val timeIsAfterNow = !startTime.before(currentTime)
                        timeIsAfterNow
                    }
                }

                titleIsValid && scheduleIsValid
            }
        }

        data class Error(val error: UserException) : State()
    }

    // endregion

    // region State Machinery

    override fun onCreateStateReloader(): Observable<Any> = api.didOpen()

    /**
     * switchMap drops the previous channel subscription whenever a new configuration arrives, so
     * each Ready reflects the latest config paired with the latest channel list.
     */
    override fun onCreateStateSource(): Observable<State> {
        // distinctUntilChanged relies on data-class equality, so pushing an identical
        // configuration rebuilds no state.
        val configChangeSource: Observable<State> = currentConfigProperty
            .distinctUntilChanged()
            .switchMap { config ->
                api.subscribeGuideChannels()
                    .map { channels ->
                        State.Ready(
                            isEditing = arguments is Arguments.EditProgram,
                            channels = channels,
                            keepOptions = createDefaultKeepOptions(),
                            currentConfig = config
                        )
                    }
            }

        // Only editing emits Loading first. In other modes nothing is emitted until the first
        // configuration reaches the subject.
        val resultSource = when (arguments) {
            is Arguments.EditProgram -> Observable.just<State>(State.Loading).concatWith(configChangeSource)
            else -> configChangeSource
        }

        // onErrorResumeNext wraps only resultSource, so a failure there becomes one Error state
        // and ends the stream. A failure from waitUntilTabloOpen is not converted.
        return api.waitUntilTabloOpen()
            .andThen(
                resultSource.onErrorResumeNext { error ->
                    val userError = UserExceptions.fromException(error)
                    val errorState = State.Error(userError)
                    Observable.just(errorState)
                }
            )
    }

    /**
     * The initial configuration is read once and relayed into currentConfigProperty, which is what
     * lets onCreateStateSource produce its first Ready. The enable bindings are added in the same
     * group.
     */
    override fun onSetupBindings(disposable: CompositeDisposable) {
        disposable.add(compositeDisposable {
            val configSource = readCurrentConfig().toObservable()

            +configSource.relayValues(currentConfigProperty)
            +bindActionsEnabled()
        })
    }

    private fun bindActionsEnabled(): Disposable {
        return compositeDisposable {
            +bindSaveActionEnabled()
            +bindDeleteActionEnabled()
        }
    }

    // endregion

    // region Actions

    private val currentConfigProperty = BehaviorSubject.create<ManualProgramConfiguration>()

    /**
     * Runs performSaveAction each time the action fires.
     */
    val saveAction = VMAction0 {
        performSaveAction()
    }

    private fun bindSaveActionEnabled(): Disposable {
        return saveAction.bindEnabled(state.controlIsEnabled)
    }

    /**
     * Loading and Error states disable the control, and so does any Ready whose configuration
     * fails validation.
     */
    private val Observable<State>.controlIsEnabled: Observable<Boolean>
        get() = map { state -> (state as? State.Ready)?.configurationIsValid ?: false }

    /**
     * take(1) uses only the first Ready the state stream delivers. EditProgram updates the program
     * at its path, while None and CreateWithDefaults both create a new one.
     */
    private fun performSaveAction(): Observable<GuideManualProgram> {
        return state
            .filter { it is State.Ready }
            .cast(State.Ready::class.java)
            .take(1)
            .switchMap {
                when (arguments) {
                    is Arguments.EditProgram -> {
                        api.updateGuideManualProgram(arguments.programPath, it.currentConfig.programConfig, it.currentConfig.keepConfig)
                    }

                    else -> {
                        api.createGuideManualProgram(it.currentConfig.programConfig, it.currentConfig.keepConfig)
                    }
                }
            }
    }

    /**
     * The action completes when the delete completes and emits no values.
     */
    val deleteAction = VMAction0.createFromCompletable<Nothing> {
        performDeleteAction()
    }

    private fun bindDeleteActionEnabled(): Disposable {
        return deleteAction.bindEnabled(state.controlIsEnabledForDelete())
    }

    private fun Observable<State>.controlIsEnabledForDelete() : Observable<Boolean> {
        // Delete is enabled only in a Ready state built while editing, because only then is there
        // a program path.
        return map { state -> (state as? State.Ready)?.isEditing ?: false }
    }

    /**
     * Like save, delete acts on the first Ready state only. Outside edit mode it completes without
     * calling the API.
     */
    private fun performDeleteAction(): Completable {
        return state
            .filter { it is State.Ready }
            .cast(State.Ready::class.java)
            .take(1)
            .switchMapCompletable {
                when (arguments) {
                    is Arguments.EditProgram -> {
                        api.deleteGuideManualProgram(arguments.programPath)
                    }

                    else -> {
                        // Nothing to delete unless an existing program is being edited
                        Completable.complete()
                    }
                }
            }
    }

    // endregion

    // region Public API

    fun updateTitle(title: String): Completable {
        // Both branches are needed because each config subclass has its own copy method.
        return modifyProgramConfig {
            when (it) {
                is GuideManualProgramConfig.Recurring -> {
                    it.copy(title = title)
                }

                is GuideManualProgramConfig.Once -> {
                    it.copy(title = title)
                }
            }
        }
    }

    fun updateSelectedChannel(channel: GuideChannel): Completable {
        return modifyProgramConfig {
            when (it) {
                is GuideManualProgramConfig.Recurring -> {
                    it.copy(channelPath = channel.path)
                }

                is GuideManualProgramConfig.Once -> {
                    it.copy(channelPath = channel.path)
                }
            }
        }
    }

    /**
     * Switching Recurring to Once uses today's date at the recurring hour and minute, or the
     * current time if that moment has already passed. Example: at 18:40, an 08:00 rule becomes
     * today at 18:40, while a 21:15 rule becomes today at 21:15. Switching Once to Recurring keeps
     * the time but clears the days, leaving the config invalid until days are chosen. Picking the
     * current mode returns the config unchanged.
     */
    fun updateSchedulingFrequency(isRecurring: Boolean): Completable {
        return modifyProgramConfig { currentConfig ->
            when (currentConfig) {
                is GuideManualProgramConfig.Recurring -> {
                    if (!isRecurring) {
                        val current = Calendar.getInstance()
                        var updated = Calendar.getInstance().apply {
                            set(Calendar.HOUR_OF_DAY, currentConfig.hour)
                            set(Calendar.MINUTE, currentConfig.minute)
                        }
                        if (updated.before(current)) {
                            // Both calendars share today's date, so replacing updated with current
                            // changes only the hour and minute.
                            updated = current
                        }

                        GuideManualProgramConfig.Once(
                            currentConfig.title,
                            currentConfig.channelPath,
                            currentConfig.durationMs,
                            updated.get(Calendar.HOUR_OF_DAY),
                            updated.get(Calendar.MINUTE),
                            current.get(Calendar.YEAR),
                            current.get(Calendar.MONTH),
                            current.get(Calendar.DAY_OF_MONTH),
                            currentConfig.timezone
                        )
                    } else {
                        currentConfig
                    }
                }

                is GuideManualProgramConfig.Once -> {
                    if (isRecurring)
                        GuideManualProgramConfig.Recurring(
                            currentConfig.title,
                            currentConfig.channelPath,
                            currentConfig.durationMs,
                            currentConfig.hour,
                            currentConfig.minute,
                            emptyList(),
                            currentConfig.timezone
                        )
                    else
                        currentConfig
                }
            }
        }
    }

    /**
     * Combines the picked date with the config's hour and minute. If that moment is already past,
     * the current hour and minute are used instead. Example: at 15:00 with a 09:30 config, picking
     * today gives today at 15:00, while picking tomorrow keeps 09:30. For a Recurring config the
     * exception raised inside map makes the returned Completable fail.
     */
    fun updateOnceDate(date: Date): Completable {
        return modifyProgramConfig { config ->
            when (config) {
                is GuideManualProgramConfig.Once -> {
                    val now = Calendar.getInstance()
                    val selectedDate = Calendar.getInstance().apply { setTime(date) }

                    selectedDate.set(Calendar.HOUR_OF_DAY, config.hour)
                    selectedDate.set(Calendar.MINUTE, config.minute)

                    if (selectedDate.before(now)) {
                        config.copy(
                            year = selectedDate[Calendar.YEAR],
                            month = selectedDate[Calendar.MONTH],
                            dayOfMonth = selectedDate[Calendar.DAY_OF_MONTH],
                            hour = now[Calendar.HOUR_OF_DAY],
                            minute = now[Calendar.MINUTE]
                        )
                    } else {
                        config.copy(
                            year = selectedDate[Calendar.YEAR],
                            month = selectedDate[Calendar.MONTH],
                            dayOfMonth = selectedDate[Calendar.DAY_OF_MONTH]
                        )
                    }
                }

                is GuideManualProgramConfig.Recurring -> {
                    throw IllegalStateException("Cannot set Once date for a Recurring config.")
                }
            }
        }
    }

    /**
     * Replaces the whole day list. An empty list makes configurationIsValid false.
     */
    fun updateRecurringDays(days: List<ManualProgramDay>): Completable {
        return modifyProgramConfig { config ->
            when (config) {
                is GuideManualProgramConfig.Recurring -> {
                    config.copy(days = days)
                }

                is GuideManualProgramConfig.Once -> {
                    throw IllegalStateException("Cannot set Recurring days for a Once config.")
                }
            }
        }
    }

    /**
     * Stores the values as given, with no range check.
     */
    fun updateTimeRange(hour: Int, minute: Int, durationMs: Long): Completable {
        return modifyProgramConfig { config ->
            when (config) {
                is GuideManualProgramConfig.Recurring -> {
                    config.copy(hour = hour, minute = minute, durationMs = durationMs)
                }

                is GuideManualProgramConfig.Once -> {
                    config.copy(hour = hour, minute = minute, durationMs = durationMs)
                }
            }
        }
    }

    /**
     * The previous keep configuration is ignored and replaced outright.
     */
    fun updateKeepConfig(keepConfig: KeepConfig): Completable {
        return modifyKeepConfig {
            keepConfig
        }
    }

    // endregion

    // region Helpers

    private fun modifyKeepConfig(action: (KeepConfig) -> KeepConfig): Completable {
        // Reads the first Ready state, rewrites only the keep part and pushes the result. If the
        // state never becomes Ready, this never completes.
        return state.filter { it is State.Ready }
            .cast(State.Ready::class.java)
            .take(1)
            .map { ManualProgramConfiguration(it.currentConfig.programConfig, action(it.currentConfig.keepConfig)) }
            .flatMapCompletable { updateCurrentConfig(it) }
    }

    /**
     * Same read, transform and push sequence as modifyKeepConfig, but it rewrites the program part
     * and keeps the keep configuration.
     */
    private fun modifyProgramConfig(action: (GuideManualProgramConfig) -> GuideManualProgramConfig): Completable {
        return state.filter { it is State.Ready }
            .cast(State.Ready::class.java)
            .take(1)
            .map { ManualProgramConfiguration(action(it.currentConfig.programConfig), it.currentConfig.keepConfig) }
            .flatMapCompletable { updateCurrentConfig(it) }
    }

    /**
     * The subject is fed on the Android main thread, and each emission flows into the switchMap in
     * onCreateStateSource.
     */
    private fun updateCurrentConfig(config: ManualProgramConfiguration): Completable {
        return Completable
            .fromRunnable { currentConfigProperty.onNext(config) }
            .subscribeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Editing takes only the first emission of the program subscription. firstOrError fails if
     * that subscription completes empty. Created programs start with KeepConfig.createNone().
     */
    private fun readCurrentConfig(): Single<ManualProgramConfiguration> {
        val waitForTabloSource = api.waitUntilTabloOpen()

        return waitForTabloSource.andThen(
            when (arguments) {
                is Arguments.CreateWithDefaults -> Single.just(
                    ManualProgramConfiguration(
                        arguments.defaultConfig,
                        KeepConfig.createNone()
                    )
                )

                is Arguments.None -> createDefaultConfig()

                is Arguments.EditProgram -> api.subscribeGuideManualProgram(arguments.programPath)
                    .map { ManualProgramConfiguration(it.programConfig, it.keepConfig) }
                    .firstOrError()
            }
        )
    }

    /**
     * Defaults to the first channel, a blank title (invalid until typed), no days and a 30-minute
     * duration. The start is snapped to a multiple of 30 minutes from the start of the day, so its
     * minute is 0 or 30.
     */
    private fun createDefaultConfig(): Single<ManualProgramConfiguration> {
        return api.subscribeGuideChannels()
            .firstOrError()
            .map { channels ->
                val roundedTimeMs = Calendar.getInstance().time.snapToIntervalMultipleFromStartOfDay(30.minutesToMillis(), false)
                val roundedTime = Calendar.getInstance().apply { time = roundedTimeMs }

                ManualProgramConfiguration(
                    programConfig = GuideManualProgramConfig.Recurring(
                        "",
                        channels[0].path,
                        30.minutesToMillis(),
                        roundedTime[Calendar.HOUR_OF_DAY],
                        roundedTime[Calendar.MINUTE],
                        emptyList(),
                        TimeZone.getDefault()
                    ),
                    keepConfig = KeepConfig.createNone()
                )
            }
    }

    /**
     * Every Ready state offers the same shared list of keep choices.
     */
    private fun createDefaultKeepOptions(): List<KeepConfig> = KeepConfigOptionSelectVM.ALL_KEEP_CONFIGS

    // endregion
}
