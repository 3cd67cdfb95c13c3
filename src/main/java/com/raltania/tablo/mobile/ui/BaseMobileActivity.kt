/*
 * Hosts a Conductor router in the layout's controller container and delegates back presses and
 * navigation to it. onCreate sets up the shared CastContext, inflates the content layout and then
 * attaches the router, because the container is looked up in that layout. Each configuration
 * change is pushed first to a BehaviorSubject and then to a list of registered listeners, so
 * callers can observe changes either as a stream or through callbacks. Hiding and showing the
 * system UI is handed to a UiVisibilityManager that is created on first use.
 */
package com.raltania.tablo.mobile.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.gms.cast.framework.CastContext
import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.ui.player.playback.UiVisibilityManager
import com.raltania.tablo.ui.findView
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import timber.log.Timber

/**
 * Base class for Activities that host a Conductor [Controller]
 */
abstract class BaseMobileActivity : AppCompatActivity() {
    /**
     * Assigned in onInitialiseConductor, so a subclass that overrides that method must still set
     * it, because onBackPressed reads it.
     */
    protected lateinit var router: Router

    /**
     * Get the top level Activity toolbar
     */
    private val toolbar: Toolbar by findView(R.id.toolbar)
    private val container: ViewGroup by findView(R.id.controller_container)

    /**
     * Kept free of duplicates by addOnConfigurationChangedListener; listeners are called in the
     * order they were added.
     */
    private val configurationChangedListeners: MutableList<OnConfigurationChangedListener> =
            mutableListOf()
    /**
     * Lazy, so the window is only wrapped on the first hide or show call.
     */
    val uiVisibilityManager by lazy { UiVisibilityManager(window) }

    /**
     * Replays the latest configuration to new subscribers, but stays empty until the first
     * onConfigurationChanged, so the starting configuration is never emitted.
     */
    private val configurationChangeSubject: BehaviorSubject<Configuration> = BehaviorSubject.create()

    /**
     * Create root controller for Activity
     */
    protected abstract fun onCreateRootController(): Controller

    /**
     * Override to set own layout
     */
    @LayoutRes
    protected open fun onCreateContentLayoutId(): Int = R.layout.mobile_activity_main
    private fun createContentLayoutId(): Int = onCreateContentLayoutId()
    private fun createRootController(): Controller = onCreateRootController()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialise the shared CastContext
        CastContext.getSharedInstance(this)
        // Must come before onInitialiseConductor, since the container it attaches to only exists
        // once this layout is inflated.
        setContentView(createContentLayoutId())
        onInitialiseConductor(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        Timber.d("onStart(): Called")
    }

    override fun onStop() {
        super.onStop()
        Timber.d("onStop(): Called")
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume(): Called")
    }

    protected open fun onInitialiseConductor(savedInstanceState: Bundle?) {
        // The router restores its backstack from savedInstanceState when the Activity is
        // recreated.
        router = Conductor.attachRouter(this, container, savedInstanceState)
        // The root is only set when nothing was restored, so recreation does not put a second root
        // controller over the restored stack.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(createRootController()))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Timber.d("onConfigurationChanged() newConfig = $newConfig")

        // The subject emits before the listeners run.
        configurationChangeSubject.onNext(newConfig)
        configurationChangedListeners.forEach { it.onConfigurationChanged(newConfig) }
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        Timber.d("onMultiWindowModeChanged() isInMultiWindowMode = $isInMultiWindowMode, newConfig = $newConfig")
    }

    override fun onPause() {
        super.onPause()
        Timber.d("onPause(): Called")
    }

    override fun onBackPressed() {
        // When the router has nothing to handle, the default Activity back behaviour runs.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    fun hideSystemUi() {
        uiVisibilityManager.hideSystemUi()
    }

    fun showSystemUi() {
        uiVisibilityManager.showSystemUi()
    }

    fun addOnConfigurationChangedListener(listener: OnConfigurationChangedListener) {
        // Uses equals, so a listener that equals one already registered is ignored.
        if (configurationChangedListeners.contains(listener)) {
            return
        }
        configurationChangedListeners.add(listener)
    }

    fun removeConfigurationChangedListener(listener: OnConfigurationChangedListener) {
        configurationChangedListeners.remove(listener)
    }

    fun clearConfigurationChangedListeners() {
        configurationChangedListeners.clear()
    }

    /**
     * Returned as an Observable so callers can subscribe but cannot push values.
     */
    fun subscribeConfigurationChanges(): Observable<Configuration> = configurationChangeSubject

    interface OnConfigurationChangedListener {
        fun onConfigurationChanged(newConfig: Configuration)
    }
}
