package com.raltania.tablo.mobile.ui.player.playback

import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Hides and shows the system bars of a window (immersive playback) and keeps its screen on.
 */
class UiVisibilityManager(private val window: Window) {

    /**
     * Fetched on each use instead of held, so it always belongs to the window's current decor
     * view.
     */
    private val insetsController: WindowInsetsControllerCompat
        get() = WindowCompat.getInsetsController(window, window.decorView)

    /**
     * The bars come back for a moment on a swipe from the edge and hide again by themselves.
     */
    fun hideSystemUi() {
        // Lets content draw behind the bars, so hiding them leaves no empty strip and the layout
        // does not jump.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    fun showSystemUi() {
        // Turns back on the inset fitting that hideSystemUi turned off, so content no longer sits
        // under the bars.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        insetsController.show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * The flag holds only while this window is shown; clear it when playback stops.
     */
    fun setKeepScreenOn(keepScreenOn: Boolean) {
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
