/*
 * Shows the recording conflicts from ConflictResolverVM and lets the user resolve each airing
 * through a selection dialog. The view model's state stream feeds two subscriptions: one pushes
 * each Ready state's data into ConflictResolverView, and the other removes this screen from the
 * backstack once that data reports the conflict resolved. Clicking an airing builds dialog entries
 * from its resolution options. The chosen entry either opens the airing's details or is passed to
 * the view model's applyOptionAction. Injection runs in onCreate before super.onCreate, so
 * backstack is set before any binding or click handler uses it.
 */
package com.raltania.tablo.leanback.ui.guide.conflicts

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey
import com.raltania.tablo.leanback.ui.navigation.keys.guide.conflicts.ConflictResolverKey
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.guide.GuideShowDetailsKey
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.dpToPx
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import com.raltania.tablo.viewmodel.leanback.guide.conflicts.ConflictResolverVM
import com.zhuinden.simplestack.Backstack

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

import javax.inject.Inject

class ConflictResolverContentFragment : ReactiveLeanbackFragment() {

    /**
     * Set by LeanbackInjection in onCreate. It is used both to open the details screen and to pop
     * the conflict screen.
     */
    @Inject
    lateinit var backstack: Backstack

    /**
     * Assigned in onCreateView. onViewCreated, onStart and both bindings read it, so none of them
     * may run before the view exists.
     */
    private lateinit var mainView : ConflictResolverView
    private val viewModel: ConflictResolverVM by TabloViewModelProviderDelegate(ConflictResolverVM::class)

    /**
     * Carries the view model's option alongside its dialog label, so the selection handler can
     * pass the option back to applyOptionAction. Every trim option shares the id "trim".
     */
    private data class SelectableResolutionOption(
        override val id: Any,
        override val label: String,
        val option: ConflictResolverVM.ResolutionOption
    ) : SelectItemDialog.SelectableItem

    override fun onCreate(savedInstanceState: Bundle?) {
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainView = ConflictResolverView(inflater.context)
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Regular and conflicted items open the same dialog.
        mainView.onItemClickedListener = { context, airing  ->
            showOptionsForAiring(context, airing)
        }

        mainView.onConflictedItemClickedListener = { context, airing ->
            showOptionsForAiring(context, airing)
        }
    }

    override fun onStart() {
        super.onStart()
        // Gives the content initial focus for D-pad navigation each time the fragment starts.
        mainView.requestFocus(View.FOCUS_DOWN)
    }

    /**
     * Both subscriptions are gathered into one disposable, so disposing it stops both.
     */
    override fun onSetupBindings(context: Context): Disposable =
        compositeDisposable {
            +bindConflictData()
            +bindDismissWhenResolved()

        }

    /**
     * States other than Ready are filtered out, so the view keeps showing the last Ready data
     * until a new one arrives.
     */
    private fun bindConflictData() =
        viewModel.state
            .filter { it is ConflictResolverVM.State.Ready }
            .cast(ConflictResolverVM.State.Ready::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { mainView.bindConflictData(it.data) }

    /**
     * Subscribes to the same state stream as bindConflictData. If the resolved state arrives while
     * no ConflictResolverKey is in the history, it returns without navigating.
     */
    private fun bindDismissWhenResolved() =
        viewModel.state
            .filter { it is ConflictResolverVM.State.Ready }
            .cast(ConflictResolverVM.State.Ready::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe  { state ->

                if (state.data.isConflictResolved) {

                    // Finally Pop the view when the conflict is resolved
                    val currentKey = backstack.getHistory<BaseKey>().filterIsInstance<ConflictResolverKey>().firstOrNull() ?: return@safeSubscribe
                    val currentTop = backstack.top<BaseKey>()

                    // With the conflict screen on top, one goBack removes it. Otherwise another
                    // screen, such as the airing details opened from the dialog, sits above it.
                    // goUp first returns to the conflict key, and goBack then removes that key.
                    if (currentTop is ConflictResolverKey) {
                        backstack.goBack()
                    } else {
                        backstack.goUp(currentKey)
                        backstack.goBack()
                    }
                }
            }

    private fun showOptionsForAiring(context: Context, airing: ConflictResolverVM.AiringViewData) {
        val options = airing.resolutionOptions.map { option ->
            when (option) {
                is ConflictResolverVM.ResolutionOption.Trim -> {
                    // Nulls are dropped, and joinToString uses ", " between parts. Example:
                    // startTrimAmountMs 0 with shouldClearExistingStartOffset true, and
                    // endTrimAmountMs -60000, gives "Start On Time, End … early" with the
                    // formatted 60000 ms. If neither side applies, the label is empty.
                    val parts = listOfNotNull(
                        if (option.startTrimAmountMs > 0)
                            "Start ${DisplayFormatter.formattedIntervalMillisLong(option.startTrimAmountMs)} late"
                        else if (option.shouldClearExistingStartOffset)
                            "Start On Time"
                        else null,
                        if (option.endTrimAmountMs < 0)
                            "End ${DisplayFormatter.formattedIntervalMillisLong(
                                kotlin.math.abs(option.endTrimAmountMs)
                            )} early"
                        else if (option.shouldClearExistingEndOffset)
                            "End On Time"
                        else null
                    )
                    SelectableResolutionOption(
                        id = "trim",
                        label = parts.joinToString(),
                        option = option
                    )
                }
                is ConflictResolverVM.ResolutionOption.UnscheduleAiring -> SelectableResolutionOption(
                    id = "unschedule_airing",
                    label = "Unschedule Airing",
                    option = option
                )
                is ConflictResolverVM.ResolutionOption.UnscheduleShow -> SelectableResolutionOption(
                    id = "unschedule_show",
                    label = "Unschedule Show",
                    option = option
                )
                is ConflictResolverVM.ResolutionOption.DeleteManualProgram -> SelectableResolutionOption(
                    id = "delete_program",
                    label = "Delete Manual Program",
                    option = option
                )
            }
        }

        // Listed first and given focus, ahead of the resolution options.
        val viewDetails = SelectItemDialog.GenericSelectableItem(
            id = "view_details",
            label = "Go to Airing Details"
        )

        // The dialog chain is added to the fragment's disposable; the safe call skips adding it
        // when that is null. onErrorComplete ends the chain quietly if the dialog or an action
        // fails.
        disposable?.add(
            SelectItemDialog(context, false)
                .rxSelect {
                    title(title = airing.showTitle.getLocalizedString(context))
                    message(message = "Select an option to resolve the conflict")
                    height(px = context.dpToPx(350).toFloat())
                    items = listOf(viewDetails) + options
                    requestItemFocus(viewDetails)
                }
                .switchMap { selectedOption ->
                    when {
                        // Checked by id before the type test, because the details entry is a
                        // GenericSelectableItem rather than a SelectableResolutionOption.
                        selectedOption.id == viewDetails.id -> {
                            // Wrapping the navigation in a Completable on the main thread lets it
                            // fit into switchMap as an Observable that emits nothing.
                            Completable.fromRunnable {
                                backstack.goTo(GuideShowDetailsKey(airing.showPath, airing.airingPath))
                            }
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .toObservable()
                        }
                        selectedOption is SelectableResolutionOption -> {
                            // The action's stream becomes the inner Observable. switchMap drops it
                            // if another selection arrives before it finishes.
                            viewModel.applyOptionAction.execute(selectedOption.option)
                        }
                        else -> Observable.empty()
                    }
                }
                .onErrorComplete()
                .safeSubscribe()
        )
    }

}
