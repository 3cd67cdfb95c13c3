/*
 * Shows playback of one PlayableMedia inside a frame whose child controller follows PlayerVM
 * state. The media lives in the argument Bundle: every constructor funnels into the Bundle one,
 * and mediaArgument reads it back under the same key. On view creation a PlaybackController is
 * shown and the view model starts watching the media. After that, the filtered stream from
 * onSubscribeState feeds onCreateController, which picks either a playback child or an error
 * child.
 */
package com.raltania.tablo.mobile.ui.player

import android.content.Context
import android.os.Bundle
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.google.android.gms.cast.framework.CastContext
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.ui.ActivityMobile
import com.raltania.tablo.mobile.ui.common.ErrorController
import com.raltania.tablo.mobile.ui.common.MobileController
import com.raltania.tablo.mobile.ui.common.StatefulFrameController
import com.raltania.tablo.mobile.ui.conductor.findParentController
import com.raltania.tablo.mobile.ui.player.playback.PlaybackController
import com.raltania.tablo.mobile.ui.tablo.TabloController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.player.PlayerVM
import com.raltania.tablo.viewmodel.common.player.PlayerVM.PlayableMedia
import com.raltania.tablo.viewmodel.common.player.PlayerVM.State
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.net.URI

// region Custom Annotations:
@VMScope(
        scopes = [PlayerVM::class]
)
// endregion Custom Annotations:
class PlayerController(args: Bundle? = null) : StatefulFrameController<State>(args) {

    // region Companion Objects:
    companion object {
        private const val KEY_PLAYABLE_MEDIA_PATH = "PlayerController.KEY_PLAYABLE_MEDIA_PATH"
    }
    // endregion Companion Objects:

    // region Fields:
    override val viewModel: PlayerVM by TabloVMProviderDelegate(vmClass = PlayerVM::class)

    /**
     * Reads what the Bundle constructor wrote. The ObjectPath and URI constructors wrap their
     * argument first, so the stored value is a PlayableMedia.
     */
    private val mediaArgument by MobileController.ControllerParcelableArgumentDelegate(key = KEY_PLAYABLE_MEDIA_PATH, typeClass = PlayableMedia::class)
    // endregion Fields:

    // region Constructor:
    constructor(media: PlayableMedia) : this(Bundle()
            .apply { putParcelable(KEY_PLAYABLE_MEDIA_PATH, media) })

    constructor(media: ObjectPath) : this(PlayerVM.PlayableMedia.ApiObject(media))

    constructor(media: URI) : this(PlayerVM.PlayableMedia.Uri(media))
    // endregion Constructor:

    // region BaseController Methods:
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setContentController(PlaybackController())
        // The content controller is set first, so a player is on screen even before any state
        // passes the filter in onSubscribeState.
        viewModel.watch(mediaArgument)
    }

    override fun onDestroyView(view: View) {
        // Leaving the player ends the recorder's playback session, unless a cast device goes on with it.
        if (activity?.isFinishing == true && CastContext.getSharedInstance(view.context).sessionManager.currentCastSession?.isConnected != true) {
            viewModel.closeAction.execute().safeSubscribe()
        }
        super.onDestroyView(view)
    }

    override fun onSubscribeState(context: Context): Observable<State> {
        return super.onSubscribeState(context)
                .filter { state -> state !is State.LoadingViewData }
                // A playing PlaybackController follows later Playable states itself (view data, session).
                .distinctUntilChanged { previous, next -> previous is State.Playable && next is State.Playable }
    }

    override fun onCreateController(context: Context, state: State): Controller {
        // Any state other than the three handled here throws, so a new State subtype needs a
        // branch in this when.
        return when (state) {
            is State.LoadingViewData -> PlaybackController()
            is State.Playable -> PlaybackController()
            is State.Error -> {
                val userError = state.userError
                // Retry runs the view model's reload action. Cancel goes back through the nearest
                // TabloController ancestor on the main thread, and does nothing if there is none.
                ErrorController.create(
                        context = context,
                        error = userError,
                        recoverAction = viewModel.reloadAction,
                        cancelAction = VMAction0.createFromCompletable {
                            Completable.fromRunnable {
                                findParentController(TabloController::class)
                                        ?.handleBack()
                            }
                                    .subscribeOn(AndroidSchedulers.mainThread())
                        }
                )
            }
            else -> throw IllegalStateException("Unhandled PlayerVM.State = $state")
        }
    }
    // endregion BaseController Methods:

    // region Methods:
    private fun setKeepScreenOn(keepOn: Boolean) {
        (activity as? ActivityMobile)?.uiVisibilityManager?.setKeepScreenOn(keepOn)
    }

    /**
     * These helpers go through the hosting ActivityMobile. With no activity, or another activity
     * type, the safe cast makes them do nothing.
     */
    private fun hideSystemUi() {
        (activity as? ActivityMobile)?.hideSystemUi()
    }

    private fun showSystemUi() {
        (activity as? ActivityMobile)?.showSystemUi()
    }
    // endregion Methods:

    // region Inner Classes:
    sealed class ViewState {
        object FastLoading : ViewState()
        object SlowLoading : ViewState()
        object Playable : ViewState()
        /**
         * Only Error carries data: the UserException to present.
         */
        data class Error(val userException: UserException) : ViewState()
    }

    // endregion Inner Classes:
}
