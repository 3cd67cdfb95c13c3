/*
 * Plays one media item, named in the fragment arguments by an ObjectPath or a URI, through
 * PlayerVM and shows either playback or an error screen. On start it subscribes its bindings,
 * loads the view model and asks it to watch the media. PlayerVM states are reduced to ViewState
 * values, turned into content fragments and pushed to contentEndpoint, while changes of the active
 * media are written back into the arguments so a later start resumes the same item. On stop the
 * view model is unloaded and the bindings are disposed. When the activity is finishing, pausing
 * also runs the view model close action, waiting first for Alticast service deselection where that
 * applies.
 */
package com.raltania.tablo.leanback.ui.player

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.raltania.alticast.responses.ServiceSelectionState
import com.raltania.rx.kotlin.extensions.log
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.kotlin.extensions.time.secondsToMillis
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.variants.TabloVariant
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.extensions.createFinishVMAction
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.player.PlayerVM
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.net.URI
import java.util.concurrent.TimeUnit
import timber.log.Timber

//
// PlayerFragment wraps PlayerVM.
//
// This fragment is placed inside a PlayerActivity.
//

@ViewModelScope(scopes = [PlayerVM::class])
class PlayerFragment : ContentFragmentLeanback() {

    /**
     * Only Error leads to a different content fragment in fragmentForState; every other state,
     * loading or playable, maps to a PlaybackFragment.
     */
    sealed class ViewState {
        object FastLoading : ViewState()
        object SlowLoading : ViewState()

        object Playable : ViewState()
        data class Error(val userException: UserException) : ViewState()
    }

    /**
     * Created in onStart and disposed and cleared in onStop; the error screen's action
     * subscriptions are added here too, so they end with the bindings.
     */
    private var disposable: CompositeDisposable? = null
    private val viewModel: PlayerVM by TabloViewModelProviderDelegate()

    companion object {
        private const val TAG = "PlayerFragment"

        // PlayerVM.activeMedia as an ObjectPath
        private const val KEY_MEDIA_OBJECT_PATH = "PlayerFragment.KEY_MEDIA_OBJECT_PATH"
        // PlayerVM.activeMedia as a URI
        private const val KEY_MEDIA_URI = "PlayerFragment.KEY_MEDIA_URI"

        // Each builder stores only one key; because onStart checks the path key first, a bundle
        // holding both would play the path.
        fun createArguments(airingOrChannelPath: ObjectPath) : Bundle {
            return Bundle().apply {
                putParcelable(KEY_MEDIA_OBJECT_PATH, airingOrChannelPath)
            }
        }

        fun createArguments(uri: URI) : Bundle {
            return Bundle().apply {
                putSerializable(KEY_MEDIA_URI, uri)
            }
        }

        fun create(airingOrChannelPath: ObjectPath) : PlayerFragment {
            return PlayerFragment().apply {
                arguments = createArguments(airingOrChannelPath)
            }
        }

        fun create(uri: URI) : PlayerFragment {
            return PlayerFragment().apply {
                arguments = createArguments(uri)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so it is already in place when onStart begins pushing fragments to
        // contentEndpoint.
        contentOverwriteBehaviour = ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A full-size black view is used as the background behind the player content.
        backgroundView = View(view.context)
        backgroundView.setBackgroundColor(view.context.colorCompat(R.color.black))
        backgroundView.layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        backgroundView.layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
    }

    override fun onStart() {
        super.onStart()
        // Bindings are subscribed before load and watch are called, so the state and media streams
        // are observed by the time the view model starts work.
        disposable = setupBindings()
        viewModel.load()

        val airingOrChannelPath : ObjectPath? = getParcelableArgument(KEY_MEDIA_OBJECT_PATH)
        // A stored value that is not a URI becomes null here instead of failing the cast.
        val mediaUri : URI? = getSerializableArgument(KEY_MEDIA_URI) as? URI
        // Path first, then URI; with neither, the activity is finished and nothing is watched.
        when {
            airingOrChannelPath != null -> {
                viewModel.watch(airingOrChannelPath)
            }
            mediaUri != null -> {
                viewModel.watch(mediaUri)
            }
            else -> {
                // No path or URI in the arguments: there is nothing to play,
                // so this is handled as a critical error and the activity is closed
                activity?.finish() ?: error("Cannot finish. Activity is null.")
            }
        }
    }

    //
    // The work to close the player is done in onPause() once the activity is finishing.
    //
    override fun onPause() {
        super.onPause()
        activity?.let {
            // Closing runs only when the activity is finishing, so a plain pause, for example when
            // another activity covers this one, leaves the view model open.
            if (it.isFinishing) {
                // This subscription is not added to the composite disposable, so disposing in
                // onStop does not cut the close work short.
                closePlayerVM().safeSubscribe()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with load in onStart; the bindings are then disposed and the field cleared so the
        // next onStart builds a fresh set.
        viewModel.unload()
        disposable?.dispose()
        disposable = null
    }

    //
    // Runs the PlayerVM close action, first waiting for the Alticast service
    // to be deselected when an Alticast HDMI client is playing a channel.
    //
    private fun closePlayerVM(): Observable<Void> {
        // True only for the Alticast HDMI client variant while the active media is an API object
        // whose path kind is a channel; URI media or non-channel paths give false.
        val deselectServiceOnFinish = TabloVariant.currentVariant() == TabloVariant.ALTICAST_HDMI_CLIENT &&
            (viewModel.activeMedia as? PlayerVM.PlayableMedia.ApiObject)?.objectPath?.kind?.isChannel == true
        // Errors from the wait, including a timeout, are swallowed by onErrorComplete, so
        // concatWith still runs the close action afterwards; errors from the close action are
        // swallowed as well.
        val closeVMWork = if(deselectServiceOnFinish){
            Timber.d("closePlayerVM() player is alticast")
            awaitServiceDeselection()
        } else {
            Timber.d("closePlayerVM() player is not alticast")
            Completable.complete()
        }.toObservable<Void>()
            .log("closePlayerVM.waitForAlticastShutdown")
            .onErrorComplete()
            .concatWith(viewModel.closeAction.execute()
                .onErrorComplete()
                .log("closePlayerVM.closeAction")
        )
        return closeVMWork
    }

    /**
     * Completes on the first NoSelection state, or fails with a timeout after timeoutMs (10 s,
     * that is 10000 ms, by default); it completes at once when the activity is not a
     * PlayerActivity or has no alticastApi.
     */
    fun awaitServiceDeselection(timeoutMs: Long = 10.secondsToMillis()): Completable {
        val playerActivity = activity as? PlayerActivity
        val alticastApi = playerActivity?.alticastApi
        return if(alticastApi == null) Completable.complete()
        else alticastApi.subscribeServiceSelectionState()
            .log("subscribeServiceSelectionState")
            .filter { it is ServiceSelectionState.NoSelection }
            .take(1).timeout(timeoutMs, TimeUnit.MILLISECONDS)
            .ignoreElements()
    }

    private fun setupBindings() : CompositeDisposable {
        return compositeDisposable {
            +bindContentFragment()
            +bindUpdateMediaPath()
        }
    }

    /**
     * Because distinctUntilChanged compares fragment classes, a new fragment is pushed only when
     * the type changes: FastLoading followed by Playable yields two PlaybackFragments, but only
     * the first reaches contentEndpoint.
     */
    private fun bindContentFragment() : Disposable {
        return viewState
            .observeOn(AndroidSchedulers.mainThread())
            .map { fragmentForState(it) }
            .distinctUntilChanged { source ->
                source.javaClass
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { contentFragment ->
                contentEndpoint.accept(contentFragment)
            }
    }

    //
    // The 'PlayerFragment' keeps the active media in its arguments
    // so the fragment can resume the same media when it is started again
    //
    private fun bindUpdateMediaPath() : Disposable {
        // Arguments are cleared and then given only the key matching the media type, so onStart
        // always finds exactly one source for the current media.
        return viewModel.activeMediaSource
            // Only update the arguments when the active media changes
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { media ->
                arguments?.clear()
                when (media) {
                    is PlayerVM.PlayableMedia.ApiObject -> {
                        arguments?.putParcelable(KEY_MEDIA_OBJECT_PATH, media.objectPath)
                    }
                    is PlayerVM.PlayableMedia.Uri -> {
                        arguments?.putSerializable(KEY_MEDIA_URI, media.uri)
                    }
                }
            }
    }

    private fun fragmentForState(state: ViewState) : Fragment {
        return when (state) {
            is ViewState.Error -> {
                val title = getString(R.string.player_fragment_error_recovery_title)
                val cancelText = getString(R.string.common_cancel)

                // Recovery reloads the view model; cancel finishes the activity, and a missing
                // activity raises an error here.
                val recoverVMAction = viewModel.reloadAction
                val cancelAction = activity?.createFinishVMAction()
                    ?: error("Failed to create finish VMAction: activity is null")

                ErrorFragment.create(
                    state.userException,
                    viewModel::class.java.simpleName,
                    title,
                    cancelText
                ).apply {
                    // -------------
                    // Bind actions
                    // -------------
                    val recoverDisposable = bindRecoverAction0(recoverVMAction)

                    // with cancel navigate back
                    val cancelDisposable = bindCancelAction0(cancelAction)

                    // These subscriptions are tied to the fragment's composite, not to the
                    // ErrorFragment, so they are disposed in onStop.
                    this@PlayerFragment.disposable?.addAll(recoverDisposable, cancelDisposable)
                }
            }
            else -> {
                PlaybackFragment.create()
            }
        }
    }

    /**
     * The first distinctUntilChanged drops consecutive PlayerVM states of the same class:
     * LoadingViewData, LoadingViewData, Playable gives FastLoading, Playable. Two Error states in
     * a row therefore show only the first error.
     */
    private val viewState : Observable<ViewState> get() {
        return viewModel.state
            .distinctUntilChanged { item ->
                item.javaClass
            }
            // Map data to view state
            .map {
                when (it) {
                    is PlayerVM.State.LoadingViewData -> {
                        ViewState.FastLoading
                    }
                    is PlayerVM.State.Playable -> {
                        ViewState.Playable
                    }
                    is PlayerVM.State.Error -> {
                        ViewState.Error(it.userError)
                    }
                    else -> throw IllegalArgumentException("Unknown PlayerVM.State: $it")
                }
            }
            .distinctUntilChanged { item ->
                item.javaClass
            }
    }
}
