/*
 * Drives the guide-download step of setup by turning the server's guide state into either a
 * Downloading state, with progress and a time estimate, or a final Complete state. Guide state is
 * judged through GuideRequired. Progress is kept from going backwards and paired with the device
 * type read once from server info. The download stream runs until the first evaluation that
 * reports the guide available, which emits Complete and enables the continue action. An
 * APIProvider supplies all three server streams, so it can be built from a Tablo or passed in
 * directly.
 */
package com.raltania.tablo.viewmodel.leanback.setup.steps

import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.objects.server.GuideState
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.model.pvr.TabloType
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import com.raltania.tablo.viewmodel.leanback.guide.GuideRequired

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.subjects.BehaviorSubject

import timber.log.Timber

class SetupGuideVM(val api: APIProvider) : StatefulViewModel<SetupGuideVM.State>() {

  constructor(tablo: Tablo) : this(APIProvider.createFromTablo(tablo))

  /**
   * Set to true when the continue action runs; it is seeded with false so subscribers get a value
   * at once.
   */
  private val continueCompleted = BehaviorSubject.createDefault(false)
  val continueAction: VMAction0<Void> = VMAction0.createFromRunnable {
    continueCompleted.onNext(true)
  }

  override fun onCreateStateReloader(): Observable<Any> = api.didOpen()

  override fun onCreateStateSource(): Observable<State> {
    return api.run {
      data class ProgressState(
        val downloadStartTime: Long,
        val lastProgressUpdateTime: Long,
        val progress: Float,
        val estimatedTimeRemainingMs: Long = -1)

      val guideRequired = subscribeGuideState().map { GuideRequired.evaluate(it) }
      // Emits Complete only once, for the first evaluation that reports the guide available.
      val complete = guideRequired.filter { it.isAvailable }.take(1).map<State> { State.Complete }
      // A missing progress value counts as zero.
      val progress = guideRequired.map { it.progress.or(0f) }

      // Only the first device type is used. The first scan keeps a running maximum so progress
      // never drops: 0.4 followed by 0.3 yields 0.4 twice. The seeded scan emits its seed first,
      // so the first Downloading state has progress -1 and no estimate.
      val downloading = subscribeTabloType().take(1).flatMap { tabloType ->
        progress.scan({ prev, curr -> if (curr > prev) curr else prev })
            .scan(ProgressState(downloadStartTime = System.currentTimeMillis(), lastProgressUpdateTime = System.currentTimeMillis(), progress = -1f)) { prev, currentProgress ->
              val currentTimeMs = System.currentTimeMillis()
              val deltaMs = currentTimeMs - prev.downloadStartTime
              // Only estimate the remaining time once the download has been observed long enough
              if (deltaMs >= ESTIMATE_SAMPLE_WINDOW_MS) {
                // Extrapolates the total duration from elapsed time: 60000 ms at progress 0.25
                // gives 240000 ms in all, so 180000 ms remain.
                val estimatedDownloadTimeMs = deltaMs / currentProgress
                val estimatedTimeRemainingMs = ((1.0f - currentProgress) * estimatedDownloadTimeMs).toLong()
                Timber.d("currentProgress = ${currentProgress}")
                Timber.d("estimatedTimeRemainingMs = ${estimatedTimeRemainingMs}, formatted = ${DisplayFormatter.formattedIntervalMillisLong(estimatedTimeRemainingMs)}")
                return@scan ProgressState(downloadStartTime = prev.downloadStartTime, lastProgressUpdateTime = System.currentTimeMillis(), progress = currentProgress, estimatedTimeRemainingMs = estimatedTimeRemainingMs)
              } else {
                // Inside the sample window the estimate keeps its default of -1.
                return@scan ProgressState(downloadStartTime = prev.downloadStartTime, lastProgressUpdateTime = System.currentTimeMillis(), progress = currentProgress)
              }
            }.map<State> { progressState ->
              State.Downloading(
                tabloType = tabloType,
                progress = progressState.progress,
                estimatedTimeRemainingMs = progressState.estimatedTimeRemainingMs
              )
            }
      }
      // Downloading stops as soon as complete emits, so Complete is always the last state.
      Observable.merge(downloading.takeUntil(complete), complete)
    }
  }

  override fun onSetupBindings(disposable: CompositeDisposable) {
    disposable.add(compositeDisposable {
      +bindContinueActionEnabled()
    })
  }

  /**
   * The result is true only for Complete, and takeUntil ends the stream after the first true, so
   * once the action is enabled it stays enabled.
   */
  private fun bindContinueActionEnabled(): Disposable = state
      .map { it is State.Complete }
      .takeUntil(Predicate { it })
      .run(continueAction::bindEnabled)

  sealed class State {
    data class Downloading(
      val tabloType: TabloType,
      val progress: Float,
      val estimatedTimeRemainingMs: Long) : State()

    object Complete : State()
  }

  /**
   * Abstracts the three server streams this view model reads.
   */
  abstract class APIProvider {
    abstract fun subscribeGuideState(): Observable<GuideState>
    abstract fun didOpen(): Observable<Any>
    abstract fun subscribeTabloType(): Observable<TabloType>

    companion object {
      fun createFromTablo(tablo: Tablo): APIProvider = object : APIProvider() {
        override fun subscribeGuideState(): Observable<GuideState> {
          return tablo.api.guideState
        }

        override fun didOpen(): Observable<Any> = tablo.didOpen()

        override fun subscribeTabloType(): Observable<TabloType> {
          return tablo.api.subscribeServerInfo().map { it.model.type }
        }
      }
    }
  }

  companion object {
    /**
     * Measured from when the first device type arrives, because that is when the seed's start time
     * is taken.
     */
    private const val ESTIMATE_SAMPLE_WINDOW_MS = 30000L
  }
}
