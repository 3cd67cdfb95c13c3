/*
 * Hosts full-screen playback of one PlayerVM.PlayableMedia and hands it to a PlayerController as
 * the root controller. The media comes from the launch intent's extras. When that extra is absent,
 * it comes from the object path stored in the metadata of the active cast session's media. Between
 * onStart and onStop the activity keeps the screen on, re-hides the system UI every second, and
 * finishes once the main view model reports that no Tablo is selected. The companion builds the
 * launch intent and starts the activity, either directly or as a Completable.
 */
package com.raltania.tablo.mobile.ui.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bluelinelabs.conductor.Controller
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.ui.BaseMobileActivity
import com.raltania.tablo.mobile.ui.injection.MobileInjection
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.ui.player.cast.CastCoordinator
import com.raltania.tablo.viewmodel.common.player.PlayerVM
import com.raltania.tablo.viewmodel.main.MainViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.net.URI
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class PlayerActivity : BaseMobileActivity() {

    @Inject
    lateinit var mainVM: MainViewModel

    @Inject
    lateinit var castCoordinator: CastCoordinator

    private var disposable: Disposable? = null

    /**
     * Recomputed on every read, so each access checks the intent first and then the cast session.
     * If both yield nothing, the read throws, so a launch without media fails when the root
     * controller is built.
     */
    private val mediaArgument: PlayerVM.PlayableMedia
        get() = retrievePlayableMediaArgument()
                ?: throw IllegalArgumentException("PlayerActivity launched with null mediaArgument")

    // region BaseActivity Methods:
    override fun onCreateContentLayoutId(): Int {
        return R.layout.mobile_activity_player
    }
    // endregion BaseActivity Methods:

    // region Activity Methods:
    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so that castCoordinator and mainVM are set before
        // any base setup that may read them, such as building the root controller from
        // mediaArgument.
        MobileInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Bindings live only while the activity is started, and this single returned disposable is
        // what onStop releases.
        disposable = setupBindings()

        hideSystemUi()
        uiVisibilityManager.setKeepScreenOn(true)
    }

    override fun onStop() {
        super.onStop()
        disposable?.dispose()
        // Clearing the field leaves nothing to dispose twice, and the next onStart stores a fresh
        // one.
        disposable = null

        uiVisibilityManager.setKeepScreenOn(false)
    }
    // endregion Activity Methods:

    // region ControllerActivity Methods:
    override fun onCreateRootController(): Controller {
        return PlayerController(mediaArgument)
    }
    // endregion ControllerActivity Methods:

    // region Methods:
    private fun setupBindings(): Disposable {
        return compositeDisposable {
            +bindFinishOnTabloClose()
            +bindHideSystemUiAfterPlaybackLocationChanged()
        }
    }

    private fun bindFinishOnTabloClose(): Disposable {
        return mainVM.subscribeState()
                .filter { state -> !state.isTabloSelected }
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe {
                    finish()
                }
    }

    private fun bindHideSystemUiAfterPlaybackLocationChanged(): Disposable {
        // The first tick fires at once and then every second, so if the system UI reappears it is
        // hidden again within about a second.
        return Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe {
                    hideSystemUi()
                }
    }

    private fun retrievePlayableMediaArgument(): PlayerVM.PlayableMedia? {
        val mediaArgument = intent.extras?.getParcelable<PlayerVM.PlayableMedia?>(KEY_PLAYABLE_MEDIA)
        return mediaArgument ?: attemptRetrievePlayableMediaFromCastCoordinator()
    }

    private fun attemptRetrievePlayableMediaFromCastCoordinator(): PlayerVM.PlayableMedia? {
        val objectPath = castCoordinator.activeCastSessionImmediate
                ?.remoteMediaClient?.mediaInfo?.metadata
                ?.getString("Tablo.CastController.METADATA_KEY_MEDIA_OBJECT_PATH")
                ?.let { json -> APIParser.fromJson(json, ObjectPath::class.java) }

        // Only an object path is read from cast metadata, so media recovered this way is always an
        // ApiObject, never a Uri.
        return if (objectPath == null) null else PlayerVM.PlayableMedia.ApiObject(objectPath)
    }

    // endregion Methods:

    companion object{
        private const val KEY_PLAYABLE_MEDIA = "PlayerActivity.KEY_PLAYABLE_MEDIA"

        @JvmStatic
        fun launch(context: Context, objectPath: ObjectPath) {
            launch(context, PlayerVM.PlayableMedia.ApiObject(objectPath = objectPath))
        }

        @JvmStatic
        fun launch(context: Context, uri: URI) {
            launch(context, PlayerVM.PlayableMedia.Uri(uri))
        }

        @JvmStatic
        fun launch(context: Context, media: PlayerVM.PlayableMedia) {
            context.startActivity(createLaunchIntent(context, media))
        }

        @JvmStatic
        fun rxLaunch(context: Context, objectPath: ObjectPath): Completable {
            return rxLaunch(context, PlayerVM.PlayableMedia.ApiObject(objectPath = objectPath))
        }

        @JvmStatic
        fun rxLaunch(context: Context, uri: URI): Completable {
            return rxLaunch(context, PlayerVM.PlayableMedia.Uri(uri))
        }

        @JvmStatic
        fun rxLaunch(context: Context, media: PlayerVM.PlayableMedia): Completable {
            // Nothing starts until the Completable is subscribed, and startActivity then runs on
            // the main thread whatever thread subscribed.
            return Completable.fromRunnable { launch(context, media) }
                    .subscribeOn(AndroidSchedulers.mainThread())
        }

        @JvmStatic
        fun createLaunchIntent(context: Context, media: PlayerVM.PlayableMedia): Intent {
            // The media goes under KEY_PLAYABLE_MEDIA, the same key retrievePlayableMediaArgument
            // reads back.
            return createLaunchIntent(context, Bundle().apply {
                putParcelable(KEY_PLAYABLE_MEDIA, media)
            })
        }

        @JvmStatic
        private fun createLaunchIntent(context: Context, bundle: Bundle): Intent {
            return Intent(context, PlayerActivity::class.java).apply { putExtras(bundle) }
        }
    }
}
