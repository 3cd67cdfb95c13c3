/*
 * Plays either an object path (a recorded airing or guide channel) or a raw media URI, read from
 * the launching intent's extras and handed to a PlayerFragment. The companion builds those intents
 * under the same keys that onCreate reads back. When the variant's player behaviour selects the
 * Alticast player, the activity also moves certain child views into a separate container, installs
 * the ATSC client and finishes on a preempt-tuner broadcast. From each onStart to its onStop, a
 * binding finishes the activity once the main view model reports no Tablo selected, and the
 * Alticast API is loaded for that span.
 */
package com.raltania.tablo.leanback.ui.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.raltania.alticast.AlticastApi
import com.raltania.alticast.AlticastClient
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.alticast.AlticastATSCClient
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.model.VariantConfig
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.ui.activity.BaseRxActivity
import com.raltania.tablo.viewmodel.main.MainViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.net.URI
import javax.inject.Inject
import okhttp3.Headers.Companion.toHeaders
import timber.log.Timber

class PlayerActivity : BaseRxActivity() {

    @Inject lateinit var mainVM: MainViewModel

    /**
     * Built, with openSession called, when the activity instance is constructed; it targets the
     * loopback websocket with the alt_ws subprotocol header.
     */
    internal val alticastApi = AlticastApi(
        AlticastClient()
            .openSession(
                URI.create("ws://127.0.0.1:8083/unifiedtv"),
                mapOf("Sec-WebSocket-Protocol" to "alt_ws").toHeaders()
            )
    )
    internal val alticastATSCClient = AlticastATSCClient()
    /**
     * Assigned only in installAlticastPlayer and null otherwise, so the hierarchy listener's
     * addView through ?. does nothing when it is unset.
     */
    internal var alticastPlayerContainer: FrameLayout? = null

    private var disposable: Disposable? = null
    private var preemptTunerBroadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so mainVM is set before any base-class creation
        // work.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)

        window.setBackgroundDrawable(null)

        val objectPath = readMediaObjectPath(intent)
        val mediaUri = readMediaUri(intent)
        // If both extras are present, the object path wins; if neither is present, no fragment is
        // set.
        if (objectPath != null) {
            setContentFragment(PlayerFragment.create(objectPath))
        } else if (mediaUri != null) {
            setContentFragment(PlayerFragment.create(mediaUri))
        }

        if (VariantConfig.getPlayerBehaviour().isAlticastPlayer) {
            installAlticastPlayer()
        }
    }

    override fun onStart() {
        super.onStart()
        // Each start creates a fresh composite, and onStop disposes it, so subscriptions never
        // outlive one start/stop pair.
        disposable = setupBindings()
    }

    override fun onStop() {
        super.onStop()

        disposable?.dispose()
        disposable = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Both teardown calls run even when the Alticast player was never installed; the receiver
        // cleanup handles a null receiver.
        alticastATSCClient.destroyAlticastPlayer()
        cleanupPreemptTunerBroadcastReceiver()
    }

    private fun installAlticastPlayer() {
        alticastPlayerContainer = FrameLayout(this)

        // Views whose class name starts with a lowercase letter are moved into the Alticast player container.
        mainView.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewRemoved(parent: View?, child: View?) { }
            override fun onChildViewAdded(parent: View, child: View) {
                val parentGroup = parent as? ViewGroup ?: return
                val className = child.javaClass.name
                val firstCharacter = className.first()
                // javaClass.name is the fully qualified name, so this tests the first character of
                // the package: android.widget.TextView gives 'a', which is lowercase, so that view
                // is moved.
                if (!Character.isLowerCase(firstCharacter)) return

                parentGroup.removeView(child)
                alticastPlayerContainer?.addView(child)

                // The cast requires the child to already carry FrameLayout.LayoutParams and throws
                // ClassCastException otherwise; the params are then widened to fill the container.
                val layoutParams = child.layoutParams as FrameLayout.LayoutParams
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        })

        alticastATSCClient.installAlticastPlayer(this)
        installPreemptTunerBroadcastReceiver()
    }

    private fun installPreemptTunerBroadcastReceiver() {
        // Unregisters any earlier receiver first, so calling this again leaves only one receiver
        // registered.
        cleanupPreemptTunerBroadcastReceiver()

        val intentFilter = IntentFilter(INTENT_ACTION_PREEMPT_TUNER)
        preemptTunerBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Timber.d("installPreemptTunerBroadcastReceiver() received intent = $intent")
                finish()
            }
        }

        registerReceiver(preemptTunerBroadcastReceiver, intentFilter)
    }

    private fun cleanupPreemptTunerBroadcastReceiver() {
        // Clearing the field after unregistering keeps a second cleanup call from unregistering
        // the same receiver twice.
        preemptTunerBroadcastReceiver?.let(this::unregisterReceiver)
        preemptTunerBroadcastReceiver = null
    }

    /**
     * bindFinishOnTabloClose is added to the composite. With the Alticast variant, load runs on
     * every start and unload is tied to this composite's disposal in onStop.
     */
    private fun setupBindings(): CompositeDisposable = compositeDisposable {
        +bindFinishOnTabloClose()

        if (VariantConfig.getPlayerBehaviour().isAlticastPlayer) {
            alticastApi.load()
            onDispose { alticastApi.unload() }
        }
    }

    /**
     * filter then take(1) reacts only to the first state where no Tablo is selected and then
     * completes; observeOn moves finish() onto the main thread.
     */
    private fun bindFinishOnTabloClose() =
        mainVM.subscribeState()
            .filter { !it.isTabloSelected }
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { finish() }

    companion object {
        private const val KEY_MEDIA_OBJECT_PATH = "PlayerActivity.KEY_MEDIA_OBJECT_PATH"
        private const val KEY_MEDIA_URI = "PlayerActivity.KEY_MEDIA_URI"
        private const val INTENT_ACTION_PREEMPT_TUNER = "com.raltania.tablo.PREEMPT_TUNER"

        /**
         * Returns null when the intent has no extras or the key is absent.
         */
        private fun readMediaObjectPath(intent: Intent): ObjectPath? = intent.extras?.let(::readMediaObjectPath)
        private fun readMediaObjectPath(bundle: Bundle): ObjectPath? =
                bundle.run { getParcelable(KEY_MEDIA_OBJECT_PATH) }

        private fun readMediaUri(intent: Intent): URI? = intent.extras?.let(::readMediaUri)
        /**
         * as? URI yields null when the key is missing or holds some other Serializable type.
         */
        private fun readMediaUri(bundle: Bundle): URI? =
                bundle.run { getSerializable(KEY_MEDIA_URI) } as? URI

        @JvmStatic
        fun launch(context: Context, airingOrChannelPath: ObjectPath) {
            context.startActivity(createLaunchIntent(context, airingOrChannelPath))
        }

        @JvmStatic
        fun launch(context: Context, uri: URI) {
            context.startActivity(createLaunchIntent(context, uri))
        }

        /**
         * Nothing launches until subscription; the start then runs on the main thread whatever
         * thread subscribes.
         */
        @JvmStatic
        fun rxLaunch(context: Context, airingOrChannelPath: ObjectPath): Completable =
            Completable.fromRunnable { launch(context, airingOrChannelPath) }
                    .subscribeOn(AndroidSchedulers.mainThread())

        @JvmStatic
        fun rxLaunch(context: Context, uri: URI): Completable =
            Completable.fromRunnable { launch(context, uri) }
                .subscribeOn(AndroidSchedulers.mainThread())

        @JvmStatic
        fun createLaunchIntent(context: Context, airingOrChannelPath: ObjectPath): Intent {
            // Only recorded-airing kinds or GUIDE_CHANNEL are accepted; any other kind throws
            // before an intent is built.
            if (airingOrChannelPath.kind.isRecordedAiring || airingOrChannelPath.kind == ObjectKind.GUIDE_CHANNEL) {
                return createLaunchIntent(context, Bundle().apply {
                    putParcelable(KEY_MEDIA_OBJECT_PATH, airingOrChannelPath)
                })
            } else {
                throw IllegalArgumentException("ObjectPath is not a RecordedAiring or GuideChannel: $airingOrChannelPath")
            }
        }

        @JvmStatic
        fun createLaunchIntent(context: Context, uri: URI): Intent {
            return createLaunchIntent(context, Bundle().apply {
                putSerializable(KEY_MEDIA_URI, uri)
            })
        }

        @JvmStatic
        private fun createLaunchIntent(context: Context, bundle: Bundle): Intent {
            return Intent(context, PlayerActivity::class.java).apply {
                putExtras(bundle)
            }
        }
    }

}
