/*
 * Runs the live TV guide screen: a schedule grid, a details panel for the airing in focus and a
 * background image. Schedule states from LiveTVViewModel are merged into
 * SlidingWindowScheduleProvider, which hands schedule data and tuned channels back to ScheduleView
 * through listeners, while the view reports its visible region back to the provider. Focus changes
 * in the grid go into a subject, are deduplicated by airing path and throttled, and then ask
 * LiveTVDetailsVM for details; its states drive the background and details views. Clicks either
 * navigate through the backstack or launch the player. All wiring is done in onStart and undone in
 * onStop, so nothing stays subscribed while the fragment is stopped.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.common.base.Optional
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.BackgroundImageView
import com.raltania.tablo.leanback.ui.common.LeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.guide.manualprogram.editor.ManualProgramEditorFragment
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.leanback.ui.livetv.kotlin.details.LiveTVDetailsView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleCoordinator
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleGridView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.SlidingWindowScheduleProvider
import com.raltania.tablo.leanback.ui.navigation.keys.ManualProgramEditorKey
import com.raltania.tablo.leanback.ui.navigation.keys.NavigationKey
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.livetv.LiveTVAiringDetailsKey
import com.raltania.tablo.leanback.ui.player.PlayerActivity
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.ui.findView
import com.raltania.tablo.viewmodel.leanback.livetv.LiveTVDetailsVM
import com.raltania.tablo.viewmodel.leanback.livetv.LiveTVViewModel
import com.zhuinden.simplestack.Backstack
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import timber.log.Timber

@ViewModelScope(scopes = [LiveTVDetailsVM::class])
class LiveTVContentFragment : LeanbackFragment() {

    companion object {
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_fragment_livetv
    }
    
    @Inject
    lateinit var backstack: Backstack
    
    /**
     * Holds every subscription made in onStart; it is reset to null in onStop so each set is
     * disposed exactly once.
     */
    private var disposable: CompositeDisposable? = null
    
    /**
     * Looked up through findView, so these views should only be read once the view from
     * onCreateView exists, as onStart and the bindings do.
     */
    private val backgroundView: BackgroundImageView by findView(R.id.background)
    
    private val detailsView: LiveTVDetailsView by findView(R.id.details)
    
    private val scheduleView: ScheduleView by findView(R.id.schedule)
    
    
    private val viewModel: LiveTVViewModel by TabloViewModelProviderDelegate(LiveTVViewModel::class)

    private val airingDetailsViewModel: LiveTVDetailsVM by TabloViewModelProviderDelegate(LiveTVDetailsVM::class)
    
    
    /**
     * Built on first use, which happens in onStart after the view exists, so
     * scheduleView.coordinator can be read safely here.
     */
    private val contentProvider: SlidingWindowScheduleProvider by lazy {
        SlidingWindowScheduleProvider(scheduleView.coordinator)
    }
    
    
    /**
     * Kept in a field so that the same instance added to the coordinator in onStart can be removed
     * in onStop.
     */
    private val activeAiringDetailsListener = object : ScheduleCoordinator.ActiveAiringDetailsInfoListener {
        override fun onActiveAiringDetailsInfoChanged(
            previousInfo: ScheduleGridView.AiringDetailsInfo?,
            nextInfo: ScheduleGridView.AiringDetailsInfo?
        ) {
            
            // RxJava subjects cannot emit null, so a missing airing is sent as Optional.absent(),
            // which later leads to clearAiring.
            activeDetailsProperty.onNext(Optional.fromNullable(nextInfo))
            
        }
    }
    
    /**
     * Starts absent and replays its latest value to each new subscriber, so after a restart the
     * binding sees the airing that was last in focus.
     */
    private val activeDetailsProperty: BehaviorSubject<Optional<ScheduleGridView.AiringDetailsInfo>> = BehaviorSubject.createDefault(Optional.absent())
    
    /**
     * A PublishSubject keeps nothing, so clicks made while no binding is subscribed are dropped.
     */
    private val spanClickSubject: PublishSubject<ScheduleGridView.Span> = PublishSubject.create()
    
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets backstack before super.onCreate runs.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        
        val context = inflater.context
        
        // The layout is built in code by LiveTVView rather than inflated from a resource.
        val view = LiveTVView(context)
        
        return view
    }
    
    override fun onStart() { super.onStart()
        Timber.d("onStart()")
        
        // Listeners are set before the bindings and before contentProvider.load(), so the first
        // schedule data and tuned channels already have a receiver.
        setupListeners()
        scheduleView.coordinator.addActiveAiringDetailsInfoListener(activeAiringDetailsListener)
        scheduleView.resume()
        
        disposable = setupBindings()
    
        airingDetailsViewModel.load()

        val now = Date()
        
        // Anchors the sliding window at the current time on every start.
        contentProvider.reloadFromDate(now)
    
        // Reports the current visible region once, without waiting for the user to scroll.
        scheduleView.notifyVisibleRegionChanged()
    }
    
    override fun onResume() { super.onResume()
        Timber.d("onResume()")
    }
    
    override fun onPause() { super.onPause()
        Timber.d("onPause()")
    }
    
    override fun onStop() { super.onStop()
        Timber.d("onStop()")
    
        // Teardown mirrors onStart: the grid is paused and detached from the fragment's listeners,
        // then details are unloaded and all subscriptions disposed.
        scheduleView.pause()
        scheduleView.coordinator.removeActiveAiringDetailsInfoListener(activeAiringDetailsListener)
        clearListeners()
        
        airingDetailsViewModel.unload()
        
        disposable?.dispose()
        disposable = null
    }
    
    
    private fun setupListeners() {
        
        // The provider pushes data into the view, and the view reports region changes back to the
        // provider, which closes the loop that loads more of the window.
        contentProvider.scheduleDataListener = { schedule ->
            scheduleView.scheduleData = schedule
        }
        
        contentProvider.tunedChannelsListener = { tunedChannels ->
            scheduleView.tunedChannels = tunedChannels
        }
        
        scheduleView.onVisibleRegionChangedListener = { region ->
            contentProvider.notifyVisibleRegionChanged(region)
        }
    
        // Clicks are routed through a subject so bindSpanClicks can pair each one with the guide
        // subscription state.
        scheduleView.onSpanClickedListener = { span ->
            spanClickSubject.onNext(span)
        }
        
        // Playing a span tunes its channel, not the airing: a GUIDE_CHANNEL path is built from the
        // channel's objectID, and nothing happens if the view is gone.
        scheduleView.onSpanPlayedListener = { span ->
            view?.let { view ->
                val channelPath = ObjectPath(ObjectKind.GUIDE_CHANNEL, span.channelID.objectID)
                PlayerActivity.launch(view.context, channelPath)
            }
        }
        
        // Clicking or playing a channel row both open the player on that channel.
        scheduleView.onChannelClickedListener = { channelData ->
            view?.let { view ->
                val channelPath = ObjectPath(ObjectKind.GUIDE_CHANNEL, channelData.channelID.objectID)
                PlayerActivity.launch(view.context, channelPath)
            }
        }
        
        scheduleView.onChannelPlayedListener = { channelData ->
            view?.let { view ->
                val channelPath = ObjectPath(ObjectKind.GUIDE_CHANNEL, channelData.channelID.objectID)
                PlayerActivity.launch(view.context, channelPath)
            }
        }
        
    }
    
    private fun clearListeners() {
        // Clearing every listener means the provider and grid hold no lambdas that capture this
        // fragment after onStop.
        contentProvider.scheduleDataListener = null
        contentProvider.tunedChannelsListener = null
        
        scheduleView.onVisibleRegionChangedListener = null
        scheduleView.onSpanClickedListener = null
        scheduleView.onSpanPlayedListener = null
        scheduleView.onChannelClickedListener = null
        scheduleView.onChannelPlayedListener = null
    }
    
    
    private fun setupBindings(): CompositeDisposable {
        // Each unary plus adds a Disposable to the set; contentProvider.load() comes last, after
        // the schedule binding is in place.
        return compositeDisposable {
            +bindScheduleProperty()
            +bindActiveAiringDetails()
            +bindAiringDetails()
            +bindSpanClicks()
            
            +contentProvider.load()
        }
    }
    
    
    private fun bindScheduleProperty(): Disposable {
        return viewModel.state
            .filter { it is LiveTVViewModel.State.Schedule }
            .map { it as LiveTVViewModel.State.Schedule }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { scheduleState ->
                
                val edge = contentProvider.schedule
                
                // gridStartDate is a new Date() on each emission, so the window moves forward with
                // each schedule state even when the data has not changed.
                val schedule = SlidingWindowScheduleProvider.ScheduleInfo(
                    schedule = scheduleState.viewData.schedule,
                    gridStartDate = Date(),
                    guideLimitDate = scheduleState.viewData.guideLimitDate,
                    tunedChannelsProperty = scheduleState.viewData.tunedChannels
                ).let { schedule ->
                    
                    edge?.let {
                        // With no earlier schedule, edge is null and the new info is used as is.
                        // When either the channels or the grid differ by equality, the new
                        // schedule replaces the old one as a whole.
                        if ((it.schedule.channels != schedule.schedule.channels) ||
                            (it.schedule.grid != schedule.schedule.grid)
                        ) {
                            schedule
                        } else {
                            // Channels and grid are unchanged, so keep the current schedule instance
                            schedule.copy(schedule = it.schedule)
                        }
                    } ?: schedule
                }
                
                // Assigning to the provider happens on the main thread because of the observeOn
                // above.
                contentProvider.schedule = schedule
            }
    }
    
    private fun bindActiveAiringDetails(): Disposable {
        return activeDetailsProperty
            .distinctUntilChanged { previous, next ->
                // Only the airing path decides whether the active details changed
                val previousID = previous.orNull()?.airing?.airingData?.airingPath
                // Both IDs are null when absent, so two empty values count as equal, while going
                // from empty to an airing, or back, counts as a change.
                val nextID = next.orNull()?.airing?.airingData?.airingPath
        
                return@distinctUntilChanged previousID == nextID
            }
            .throttleLast(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { optionalInfo ->
                val detailsInfo = optionalInfo.orNull()
                // A focused airing fetches its details by path; no focus clears them.
                if (detailsInfo != null) {
                    airingDetailsViewModel.fetch(detailsInfo.airing.airingData.airingPath)
                    
                } else {
                    airingDetailsViewModel.clearAiring()
                }
            }
    }
    
    private fun bindAiringDetails(): Disposable {
        // Repeated equal states are skipped, so the views are not re-bound with the same data.
        return airingDetailsViewModel.state
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { state ->
                updateBackgroundView(state)
                // The background and the details panel always react to the same state.
                updateDetailsView(state)
            }
    }
    
    private fun bindSpanClicks(): Disposable {
        // Each click waits for the first Schedule state the stream delivers and pairs the click
        // with its guide subscription state. switchMap drops a pending wait when a newer click
        // arrives.
        return spanClickSubject
            .switchMap { span ->
                viewModel.state
                    .filter { it is LiveTVViewModel.State.Schedule }
                    .map { it as LiveTVViewModel.State.Schedule }
                    .take(1)
                    
                    .map { span to it.viewData.guideSubscriptionState }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { (span, subscriptionState) ->
                
                if (span is ScheduleGridView.Span.Airing) {
                    
                    // Only Airing spans navigate, and other span kinds are ignored. An active or
                    // trial subscription opens the airing details; otherwise the manual program
                    // editor opens, prefilled with the title, channel, start and duration.
                    val key: NavigationKey = if (subscriptionState.isActiveOrTrial) {
                        LiveTVAiringDetailsKey(span.airingData.airingPath)
                    } else {
                        ManualProgramEditorKey.create(ManualProgramEditorFragment.DefaultOnceConfig(span.airingData.showTitle, span.airingData.channelPath, span.start, span.durationMs))
                    }
                    
                    backstack.goTo(key)
                }
            }
    }
    
    
    private fun updateBackgroundView(state: LiveTVDetailsVM.State) {
        when (state) {
            is LiveTVDetailsVM.State.Empty -> {
                // No airing in focus shows the placeholder background.
                backgroundView.placeholder = true
            }

            // While loading, the previous background stays.
            is LiveTVDetailsVM.State.Loading -> { }
            
            is LiveTVDetailsVM.State.Ready ->  {
                // A missing poster URI passes null on to setImageFromURL.
                backgroundView.setImageFromURL(state.airingDetails.posterImageURI?.toString())
            }
    
            is LiveTVDetailsVM.State.Error -> {
                // An error shows the placeholder and logs the user-facing cause or resolution
                // together with the underlying exception.
                backgroundView.placeholder = true
                
                val message = state.userException.getCauseOrResolution(context)
                Timber.e(state.userException, "Failed to load airing details: ${message}. Cause = ${state.userException.cause}")
            }
        }
    }
    
    private fun updateDetailsView(state: LiveTVDetailsVM.State) {
        
        when (state) {
            is LiveTVDetailsVM.State.Empty -> {
                // Empty and Error both clear the panel, so stale details never stay next to a
                // different airing.
                detailsView.clearAiring()
            }

            // While loading, the previous details stay.
            is LiveTVDetailsVM.State.Loading -> { }
            
            is LiveTVDetailsVM.State.Ready ->  {
                // Ready binds the fetched airing details to the panel.
                detailsView.bindAiring(state.airingDetails)
            }
            
            is LiveTVDetailsVM.State.Error -> {
                detailsView.clearAiring()
    
                val message = state.userException.getCauseOrResolution(context)
                Timber.e(state.userException, "Failed to load airing details: ${message}. Cause = ${state.userException.cause}")
            }
        }
    }
}
