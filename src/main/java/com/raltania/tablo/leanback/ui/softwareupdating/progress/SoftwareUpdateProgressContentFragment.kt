/*
 * Shows a software update's progress screen and switches it to a completion screen. Two
 * subscriptions filter the view model's state stream for in-progress and complete states. Each
 * observes on the main thread and rewrites the title, the device image and which of the step text,
 * progress bar, warning and dismiss button are visible. A third binding connects the dismiss
 * button to the view model's completion action. All three are gathered into the one disposable
 * that onSetupBindings returns.
 */
package com.raltania.tablo.leanback.ui.softwareupdating.progress

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.common.StyledButton
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.model.kotlin.extensions.clamp
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.animateProgress
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.ui.tablo.TabloDeviceImage
import com.raltania.tablo.viewmodel.leanback.softwareupdating.SoftwareUpdateVM
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

class SoftwareUpdateProgressContentFragment : ReactiveLeanbackFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.leanback_fragment_software_update, container, false)
    }

    /**
     * Each unary plus adds one binding's Disposable to the composite, so disposing the result
     * tears down both state subscriptions and the click binding together.
     */
    override fun onSetupBindings(context: Context): Disposable = compositeDisposable {
        +bindUpdatingState(context)
        +bindUpdateCompleteState(context)
        +bindDismissAction()
    }

    private val viewModel by TabloViewModelProviderDelegate(SoftwareUpdateVM::class)

    private val title: TextView by findView(R.id.title)

    private val deviceImage: ImageView by findView(R.id.deviceImage)

    private val progress: ProgressBar by findView(R.id.progress)
    private val currentStepSummary: TextView by findView(R.id.currentStep)
    private val unplugWarning: TextView by findView(R.id.unplugWarning)

    private val dismiss: StyledButton by findView(R.id.dismiss)

    private fun bindUpdatingState(context: Context): Disposable {
        // ofType passes only UpdateInProgress emissions and drops every other state, so this
        // binding and the completion binding never handle the same state.
        return viewModel.state.ofType(SoftwareUpdateVM.State.UpdateInProgress::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { state ->
                updateViewForUpdatingState(context, state)
            }
    }

    private fun bindUpdateCompleteState(context: Context): Disposable {
        return viewModel.state.ofType(SoftwareUpdateVM.State.UpdateComplete::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { complete ->
                updateViewForCompletedState(context, complete)
            }
    }

    private fun bindDismissAction(): Disposable {
        // Clicking dismiss triggers userCompleteUpdateAction through the default executor. The
        // button stays INVISIBLE until a complete state arrives.
        return VMActions.bindClick(viewModel.userCompleteUpdateAction, dismiss, defaultExecutor())
    }

    private fun updateViewForUpdatingState(context: Context, state: SoftwareUpdateVM.State.UpdateInProgress) {
        title.text = context.getString(R.string.software_update_in_progress_title)

        currentStepSummary.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        unplugWarning.visibility = View.VISIBLE

        // INVISIBLE rather than GONE keeps the button's space in the layout, so the screen keeps
        // the same layout when the update finishes.
        dismiss.visibility = View.INVISIBLE

        deviceImage.setImageResource(TabloDeviceImage.imageResourceForTablo(state.deviceType))

        currentStepSummary.text = stepSummaryForState(context, state)
        // The step type decides the bar's mode. Preparing and Rebooting have no measurable
        // progress and spin indeterminately. Downloading always has a fraction. Installing may or
        // may not have one.
        when (val info = state.currentStepInfo) {
            is SoftwareUpdateVM.StepInfo.Preparing -> {
                progress.isIndeterminate = true
            }
            is SoftwareUpdateVM.StepInfo.Downloading -> {
                val calculatedProgress = (info.progress * progress.max).toInt().clamp(0, progress.max)
                progress.isIndeterminate = false
                progress.max = 1000
                // On API N and above, the platform's animated setProgress is used. Older releases
                // fall back to the animateProgress extension instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    progress.setProgress(calculatedProgress, true)
                } else {
                    progress.animateProgress(calculatedProgress)
                }
            }
            is SoftwareUpdateVM.StepInfo.Installing -> {
                val targetProgress = info.progress
                // A null fraction during installing means progress is unknown, so the bar spins
                // instead of showing a stale value.
                if (targetProgress == null) {
                    progress.isIndeterminate = true
                } else {
                    val calculatedProgress = (targetProgress * progress.max).toInt().clamp(0, progress.max)
                    progress.isIndeterminate = false
                    progress.max = 1000
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        progress.setProgress(calculatedProgress, true)
                    } else {
                        progress.animateProgress(calculatedProgress)
                    }
                }
            }
            is SoftwareUpdateVM.StepInfo.Rebooting -> {
                progress.isIndeterminate = true
            }
        }
    }

    private fun updateViewForCompletedState(context: Context, state: SoftwareUpdateVM.State.UpdateComplete) {
        title.text = context.getString(R.string.software_update_complete_title)

        // These views become INVISIBLE, not GONE, so the layout does not shift when the dismiss
        // button appears.
        currentStepSummary.visibility = View.INVISIBLE
        progress.visibility = View.INVISIBLE
        unplugWarning.visibility = View.INVISIBLE

        dismiss.visibility = View.VISIBLE
        // Requesting focus puts the remote's selection on the newly shown dismiss button, so it
        // can be pressed without navigating to it.
        dismiss.requestFocus()

        deviceImage.setImageResource(TabloDeviceImage.imageResourceForTablo(state.deviceType))
    }

    private fun stepSummaryForState(context: Context, state: SoftwareUpdateVM.State.UpdateInProgress): String {
        val currentStepDisplayString = displayStringForStep(context, state.currentStepInfo)
        // A negative stepIndex marks a step outside the numbered sequence, and only the step name
        // is shown. Otherwise the zero-based index is shown one-based. For example, stepIndex 1
        // with stepSequenceSize 4 gives "Step 2 of 4: " followed by the step name.
        return if (state.currentStepInfo.stepIndex >= 0) {
            "Step ${state.currentStepInfo.stepIndex + 1} of ${state.stepSequenceSize}: $currentStepDisplayString"
        } else {
            currentStepDisplayString
        }
    }

    private fun displayStringForStep(context: Context, stepInfo: SoftwareUpdateVM.StepInfo): String {
        // The when covers all four StepInfo types with no else branch. Adding a new step type
        // therefore needs a string here and a branch in updateViewForUpdatingState.
        val stepStringResId = when (stepInfo) {
            is SoftwareUpdateVM.StepInfo.Preparing -> R.string.software_update_in_progress_step_preparing
            is SoftwareUpdateVM.StepInfo.Downloading -> R.string.software_update_in_progress_step_downloading
            is SoftwareUpdateVM.StepInfo.Installing -> R.string.software_update_in_progress_step_installing
            is SoftwareUpdateVM.StepInfo.Rebooting -> R.string.software_update_in_progress_step_rebooting
        }

        return context.getString(stepStringResId)
    }
}
