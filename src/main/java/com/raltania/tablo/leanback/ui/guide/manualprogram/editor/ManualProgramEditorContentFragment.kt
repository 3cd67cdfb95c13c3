/*
 * Drives a television-guide screen for creating or editing a manually scheduled recording: it
 * binds a ManualProgramEditorView to ManualProgramEditorVM and opens dialogs that write the user's
 * choices back to the view model. Every Ready state from the view model refreshes the view's
 * labels, descriptions and images, and the bindings live in a CompositeDisposable created in
 * onStart and disposed in onStop. Each row's click listener reads one Ready state, runs a dialog
 * action object and pushes the result into the view model as a Completable, whose later Ready
 * state then repaints the view. Save and delete are driven by the view model's actions, which the
 * view triggers and this class follows up with confirmation dialogs.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raltania.rx.kotlin.extensions.filterAs
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.LeanbackFragment
import com.raltania.tablo.leanback.ui.common.dialog.DatePickerDialog
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.guide.GuideManualProgramConfig
import com.raltania.tablo.model.objects.guide.ManualProgramDay
import com.raltania.tablo.viewmodel.common.options.show.OptionDisplayFormatter
import com.raltania.tablo.viewmodel.formatters.ChannelFormatter
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM.State
import com.raltania.tablo.viewmodel.localization.LocalizedString
import com.zhuinden.simplestack.Backstack
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Calendar
import javax.inject.Inject

class ManualProgramEditorContentFragment : LeanbackFragment() {

    /**
     * Resolved lazily by TabloViewModelProviderDelegate; internal so the dialog action objects
     * given this fragment can reach it.
     */
    internal val viewModel: ManualProgramEditorVM
        by TabloViewModelProviderDelegate(ManualProgramEditorVM::class)

    @Inject
    lateinit var backstack: Backstack

    private lateinit var editorView: ManualProgramEditorView
    /**
     * Holds every binding and every dialog chain started from a click; non-null only between
     * onStart and onStop.
     */
    private var disposable: CompositeDisposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so backstack is already set when the base class's
        // onCreate executes.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        editorView = ManualProgramEditorView(inflater.context)
        return editorView
    }

    override fun onStart() {
        super.onStart()

        val context = editorView.context

        // Any earlier composite is disposed first, so a repeated onStart never leaves two sets of
        // bindings updating the same view.
        disposable?.dispose()
        disposable = setupBindings(context)

        // Listeners capture this start's context and add their chains to the composite just
        // created, so onStop disposes dialogs opened from clicks too.
        setupActionClickListeners(context)
    }

    override fun onStop() {
        super.onStop()
        // Clearing the field after disposing makes click listeners that fire while stopped add to
        // nothing.
        disposable?.dispose()
        disposable = null
    }

    /**
     * Builds one composite whose unary plus adds each binding; disposing it stops all five
     * subscriptions together.
     */
    private fun setupBindings(context: Context) = compositeDisposable {

        // Bind Current Configuration
        +bindCurrentConfiguration(context)

        // Bind Save Action
        +bindSaveAction(context)

        // Bind Delete Action
        +bindDeleteAction(context)

        // Bind Option Descriptions
        +bindOptionDescriptions()

        // Bind Option Images
        +bindOptionImages()
    }

    private fun bindSaveAction(context: Context): Disposable {
        // Both options are created once per binding and passed to the dialog action and to
        // SaveResultHandler, so the selected item can be compared with them.
        val goToShowDetails = SelectItemDialog.GenericSelectableItem("option_show_details", "Go to Show Details")
        val ok = SelectItemDialog.GenericSelectableItem("option_ok", "OK")

        // Runs each time the view triggers the save action; onErrorComplete turns a failed save
        // into a plain completion, so no dialog or handler runs after an error.
        return editorView.bindSaveAction(viewModel.saveAction) { action ->

            val actionChain = action.execute()
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .switchMap { createdProgram ->
                    if (viewModel.arguments is ManualProgramEditorVM.Arguments.EditProgram) {
                        // When editing an existing program, the confirmation dialog is skipped and
                        // the result is paired with the OK option directly.
                        Observable.just(Pair(createdProgram, ok))
                    } else {
                        // Show the confirmation dialog before continuing
                        SelectItemDialog(context, false).apply { setCancelable(false) }
                            .rxSelect(
                                SaveSelectionAction(
                                    program = createdProgram,
                                    fragment = this,
                                    context = context,
                                    optionShowDetails = goToShowDetails,
                                    optionOk = ok
                                )
                            )
                            .filterAs<SelectItemDialog.GenericSelectableItem>()
                            .map { createdProgram to it }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())

            // The (program, option) pair goes to SaveResultHandler, which also receives both
            // options.
            actionChain.safeSubscribe(
                onNextBlock = SaveResultHandler(ok, this, goToShowDetails)
            )
        }
    }

    private fun bindDeleteAction(context: Context): Disposable {
        return editorView.bindDeleteAction(viewModel.deleteAction) { action ->
            val deleteOption = SelectItemDialog.GenericSelectableItem("id_ok", "Delete")
            val cancelOption = SelectItemDialog.GenericSelectableItem("id_cancel", "Cancel")

            compositeDisposable(
                DeleteActionBlock(
                    fragment = this,
                    context = context,
                    optionOk = deleteOption,
                    optionCancel = cancelOption,
                    action = action
                )
            )
        }
    }

    /**
     * Reruns on every Ready state because the date text depends on whether the config is one-time
     * or recurring; switching frequency updates it.
     */
    private fun bindOptionDescriptions(): Disposable {
        return viewModel.state.filterAs<State.Ready>()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe(onNextBlock = {

                editorView.titleOptionDescription = "Select a name for your recording(s)."

                editorView.channelOptionDescription = "Select a channel to record."

                editorView.frequencyOptionDescription = "Select a one-time or repeating schedule."

                val dateDescription = when (it.currentConfig.programConfig) {
                    is GuideManualProgramConfig.Once -> "Select the date for your schedule."
                    is GuideManualProgramConfig.Recurring -> "Select the weekdays for your schedule."
                }
                editorView.dateOptionDescription = dateDescription

                editorView.timeOptionDescription = "Select start and stop times for your schedule."

                editorView.keepRuleOptionDescription = "Select the maximum number of recordings to keep for this schedule."

                editorView.updateImagesAndDescriptions()
            })
    }

    /**
     * Same pattern as the descriptions: the date image swaps between the date and days drawables
     * when the frequency changes, then the view redraws.
     */
    private fun bindOptionImages(): Disposable {
        return viewModel.state.filterAs<State.Ready>()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe(onNextBlock = {

                editorView.titleOptionImageResId = R.drawable.manual_program_title

                editorView.channelOptionImageResId = R.drawable.rec_options_background_channel

                editorView.frequencyOptionImageResId = R.drawable.manual_program_recurring

                val dateImageResId = when (it.currentConfig.programConfig) {
                    is GuideManualProgramConfig.Once -> R.drawable.manual_program_date
                    is GuideManualProgramConfig.Recurring -> R.drawable.manual_program_days
                }
                editorView.dateOptionImageResId = dateImageResId

                editorView.timeOptionImageResId = R.drawable.rec_options_background_record

                editorView.keepRuleOptionImageResId = R.drawable.rec_options_background_keep

                editorView.saveOptionImageResId = R.drawable.manual_program_commit

                editorView.updateImagesAndDescriptions()
            })
    }


    private fun bindCurrentConfiguration(context: Context): Disposable {
        return viewModel.state.filterAs<State.Ready>()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe(onNextBlock = {
                updateViewForState(context, it)
            })
    }

    /**
     * Called for every Ready state; it rewrites all displayed values from the current config and
     * the selected channel rather than only the changed ones.
     */
    private fun updateViewForState(context: Context, state: State.Ready) {
        val config = state.currentConfig.programConfig
        editorView.title = config.title

        val channel = formatChannel(context, state.selectedChannel)
        editorView.channel = channel

        when (config) {
            is GuideManualProgramConfig.Once -> {
                editorView.frequency = "Once"
                editorView.dateLabel = "Date"
                // The month goes to Calendar unchanged, so it is read as zero-based (0 is
                // January).
                val date = dateFromComponents(config.dayOfMonth, config.month, config.year)
                editorView.date = DisplayFormatter.formattedDate(date, true)
            }

            is GuideManualProgramConfig.Recurring -> {
                editorView.frequency = "Repeating"
                editorView.dateLabel = "Days"
                editorView.date = formatDays(config.days)
            }
        }

        // Both variants of the config carry hour, minute and duration, so the time row is filled
        // the same way for one-time and recurring programs.
        editorView.time = formatTimeRange(config.hour, config.minute, config.durationMs)

        // The common_airing string is handed to the keep-config formatter and localized with this
        // context.
        val keepRule = OptionDisplayFormatter.formattedKeepConfig(
            state.currentConfig.keepConfig,
            LocalizedString(R.string.common_airing)
        ).getLocalizedString(context)
        editorView.keepRule = keepRule

        // The same action is labelled Save for an existing program and Create for a new one.
        val saveActionLabel = if (state.isEditing) {
            context.getString(R.string.common_save)
        } else {
            context.getString(R.string.common_create)
        }
        editorView.saveActionLabel = saveActionLabel

        editorView.isEditing = state.isEditing
    }

    /**
     * Only day, month and year are set, so the Date keeps the current time of day; it is used
     * purely for the date label.
     */
    private fun dateFromComponents(dayOfMonth: Int, month: Int, year: Int) = Calendar.getInstance().run {
        set(Calendar.DAY_OF_MONTH, dayOfMonth)
        set(Calendar.MONTH, month)
        set(Calendar.YEAR, year)
        time
    }

    /**
     * Builds a Date for today at the given hour and minute; e.g. hour 20, minute 30 and durationMs
     * 3_600_000 pass a 20:30 start and a one-hour span to formattedTimeRange.
     */
    private fun formatTimeRange(hour: Int, minute: Int, durationMs: Long): String {
        val date = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }.time

        return DisplayFormatter.formattedTimeRange(date, durationMs)
    }

    private fun formatChannel(context: Context, channel: GuideChannel): String {
        return ChannelFormatter.formatChannelShortName(channel).getLocalizedString(context)
    }

    /**
     * The three named sets are tried in order before falling back; two days that match none of
     * them yield their FormatDaysLabel texts joined by a comma and space.
     */
    internal fun formatDays(days: List<ManualProgramDay>): String {
        return when {
            ManualProgramDay.isWeekDays(days) -> "Weekdays"
            ManualProgramDay.isWeekends(days) -> "Weekends"
            ManualProgramDay.isEntireWeek(days) -> "Everyday"
            else -> days.joinToString(", ", transform = FormatDaysLabel)
        }
    }

    /**
     * Called from every onStart; each setter replaces the view's listener with one bound to the
     * current context.
     */
    private fun setupActionClickListeners(context: Context) {

        // Title
        setupTitleClickListener(context)

        // Channel
        setupChannelClickListener(context)

        // Frequency
        setupFrequencyClickListener(context)

        // Date
        setupDateClickListener(context)

        // Time
        setupTimeClickListener(context)

        // Keep Config
        setupKeepConfigClickListener(context)
    }

    private fun setupTitleClickListener(context: Context) {
        val dialogTitle = context.getString(R.string.manual_program_editor_title_dialog_title)
        val dialogMessage = context.getString(R.string.manual_program_editor_title_dialog_message)
        val placeholder = context.getString(R.string.manual_program_editor_title_dialog_hint)
        // The dialog strings are read once when the listener is set, not on each click.
        editorView.setTitleClickListener {
            // The dialog's result is converted to a String before updateTitle; the chain lives in
            // the current composite, so stopping the fragment abandons it.
            disposable?.add(
                usingReadyState(TitleDialogAction(context, dialogTitle, dialogMessage, placeholder))
                    .map { it.toString() }
                    .flatMapCompletable { viewModel.updateTitle(it) }
                    .safeSubscribe()
            )
        }
    }

    private fun setupChannelClickListener(context: Context) {
        val title = context.getString(R.string.manual_program_editor_channel_dialog_title)
        val message = context.getString(R.string.manual_program_editor_channel_dialog_message)
        editorView.setChannelClickListener {

            // Only ChannelItem results are kept, and the channel they carry becomes the selected
            // channel.
            disposable?.add(
                usingReadyState(ChannelDialogAction(context, title, message, fragment = this))
                    .filterAs<ChannelItem>()
                    .flatMapCompletable { viewModel.updateSelectedChannel(it.channel) }
                    .safeSubscribe()
            )
        }
    }

    private fun setupFrequencyClickListener(context: Context) {
        val title = context.getString(R.string.manual_program_editor_frequency_dialog_title)
        val justOnce = SelectItemDialog.GenericSelectableItem("once", "Just Once")
        val repeating = SelectItemDialog.GenericSelectableItem("repeating", "Repeating")
        editorView.setSchedulingFrequencyClickListener {

            // Only the Repeating option's id sets isRecurring to true; choosing Just Once sets it
            // to false.
            disposable?.add(
                usingReadyState(FrequencyDialogAction(context, title, justOnce, repeating))
                    .filterAs<SelectItemDialog.GenericSelectableItem>()
                    .flatMapCompletable { viewModel.updateSchedulingFrequency(isRecurring = it.id == repeating.id) }
                    .safeSubscribe()
            )
        }
    }

    private fun setupDateClickListener(context: Context) {
        editorView.setDateClickListener {
            // DateSelectionAction is given this fragment and the context.
            disposable?.add(
                usingReadyStateCompletable(DateSelectionAction(fragment = this, context))
                    .safeSubscribe()
            )
        }
    }

    /**
     * Opens a date picker initialised by DatePickerAction from the one-time config and stores each
     * picked value with updateOnceDate.
     */
    internal fun selectDate(context: Context, currentConfig: GuideManualProgramConfig.Once): Completable {
        return DatePickerDialog(context)
            .rxShow(init = DatePickerAction(currentConfig))
            .flatMapCompletable { viewModel.updateOnceDate(it) }
    }

    /**
     * Uses the multi-select dialog initialised from the recurring config; the selected DayItems
     * are mapped to their days and stored as the new recurring set.
     */
    internal fun selectDays(context: Context, currentConfig: GuideManualProgramConfig.Recurring): Completable {
        return SelectItemDialog(context)
            .rxMultiSelect(SelectDaysAction(currentConfig))
            .filterAs<List<DayItem>>()
            .flatMapCompletable { dayItems ->
                val updatedDays = dayItems.map { it.day }
                viewModel.updateRecurringDays(updatedDays)
            }
    }

    private fun setupTimeClickListener(context: Context) {
        editorView.setTimeClickListener {
            disposable?.add(
                usingReadyStateCompletable(TimeSelectionAction(context, fragment = this))
                    .safeSubscribe()
            )
        }
    }

    private fun setupKeepConfigClickListener(context: Context) {
        editorView.setKeepRuleClickListener {
            disposable?.add(
                usingReadyStateCompletable(KeepConfigSelectionAction(context, fragment = this))
                    .safeSubscribe()
            )
        }
    }

    /**
     * Takes one Ready state, waiting if the view model is not yet Ready, and runs the block on the
     * main thread, so each click opens its dialog once instead of again on later state changes.
     */
    internal fun <T> usingReadyState(block: (State.Ready) -> Observable<T>): Observable<T> {
        return viewModel.state.filterAs<State.Ready>()
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .switchMap { block(it) }
    }

    /**
     * Completable form of usingReadyState: the first Ready state runs the block, and the result
     * completes when the block's Completable does.
     */
    private fun usingReadyStateCompletable(block: (State.Ready) -> Completable): Completable {
        return viewModel.state.filterAs<State.Ready>()
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable { block(it) }
    }

    companion object {
        /**
         * Builds a ChannelItem with the channel and its localized short name, giving code outside
         * this class access to the private formatChannel.
         */
        @JvmStatic
        internal fun makeChannelItem(
            fragment: ManualProgramEditorContentFragment,
            context: Context,
            channel: GuideChannel
        ) = ChannelItem(channel, fragment.formatChannel(context, channel))
    }
}
