/*
 * Shows banners one at a time by sliding a shelf up from below the screen, holding it for each
 * banner's duration, then sliding it away. show() pushes a banner into a subject, and a consumer
 * subscribed on attach runs each banner as show, wait and hide steps. The show and hide steps run
 * on the main thread, and the wait sleeps on its own thread. The next banner starts only after the
 * previous hide step has run. Detaching stops the consumer and drops the shelf off screen without
 * animation.
 */
package com.raltania.tablo.leanback.ui.common.banner

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

import com.raltania.common.utils.MathUtil
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.findView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.LinkedBlockingDeque

import kotlin.math.roundToInt

class BannerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val bannerQueue = LinkedBlockingDeque<BannerInfo>()
    /**
     * Guards the subject so that calls from several threads never reach onNext at the same time,
     * as Rx subjects require.
     */
    private val queueLock = Any()

    private val bannerShelf: FrameLayout by findView(R.id.shelf)
    private val bannerView: BannerView by findView(R.id.banner)
    private var activeBanner: BannerInfo? = null
    private var bannerAnimator: ValueAnimator? = null
    /**
     * A PublishSubject keeps no items, so banners shown before attach or after detach are lost.
     */
    private val bannerSubject = PublishSubject.create<BannerInfo>()

    private var disposable: CompositeDisposable? = null

    init {
        inflate(context, LAYOUT_RESOURCE_ID, this)
        // Starts hidden so nothing is visible until the first banner arrives.
        hideBannerView(animated = false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startQueueConsumer()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopQueueConsumer()
        bannerQueue.clear()
        hideBannerView(animated = false)
    }

    private fun startQueueConsumer() {
        // Disposes any earlier consumer so a second attach does not subscribe twice and show each
        // banner twice.
        disposable?.dispose()
        // concatMapCompletable subscribes to the next banner's steps only after the current one
        // completes, so banners appear in the order they were sent.
        disposable = compositeDisposable {
            +bannerSubject
                .concatMapCompletable { displayAndWaitForDuration(it) }
                .safeSubscribe()
        }
    }

    private fun stopQueueConsumer() {
        disposable?.dispose()
        disposable = null
    }

    private fun displayAndWaitForDuration(banner: BannerInfo): Completable {
        val displayBanner = Completable.fromRunnable { showBannerView(banner) }
            .subscribeOn(AndroidSchedulers.mainThread())

        // The sleep starts as soon as the slide-in starts. With the default 2000 ms, the banner
        // slides in over 250 ms, stays fully visible for about 1750 ms, then slides out over 200
        // ms.
        val wait = Completable.fromRunnable {
            try {
                Thread.sleep(banner.durationMs)
            } catch (e: Exception) {
                // Ignored; the banner is hidden either way.
            }
        }.subscribeOn(Schedulers.newThread())

        val hideBanner = Completable.fromRunnable { hideBannerView() }
            .subscribeOn(AndroidSchedulers.mainThread())

        // Runs the steps in order: show, wait, hide.
        return Completable.concatArray(displayBanner, wait, hideBanner)
    }

    fun show(banner: BannerInfo) {
        synchronized(queueLock) {
            bannerSubject.onNext(banner)
        }
    }

    private fun showBannerView(bannerInfo: BannerInfo, animated: Boolean = true) {
        bannerView.apply {
            title = bannerInfo.title
            detail = bannerInfo.detail
        }

        // Cancels any running animator first so it cannot overwrite the margin set below.
        cancelBannerAnimation()
        if (!animated) {
            val layoutParams = bannerShelf.layoutParams as LayoutParams
            // A bottom margin of 0 is the visible resting place; the hide step uses -2000 to push
            // the shelf below the bottom edge.
            layoutParams.bottomMargin = 0
            requestLayout()
        } else {
            animateBannerView(
                offset = 0,
                animationDuration = APPEAR_ANIMATION_DURATION,
                animationInterpolator = LinearOutSlowInInterpolator()
            )
        }
    }

    private fun hideBannerView(animated: Boolean = true) {
        cancelBannerAnimation()
        if (!animated) {
            val layoutParams = bannerShelf.layoutParams as LayoutParams
            layoutParams.bottomMargin = -2000
            requestLayout()
        } else {
            animateBannerView(
                offset = -2000,
                animationDuration = DISAPPEAR_ANIMATION_DURATION,
                animationInterpolator = FastOutSlowInInterpolator()
            )
        }
    }

    private fun cancelBannerAnimation() {
        bannerAnimator?.apply {
            cancel()
            removeAllUpdateListeners()
        }
        bannerAnimator = null
    }

    private fun animateBannerView(
        offset: Int,
        animationDuration: Long,
        animationInterpolator: TimeInterpolator,
        onAnimationEnded: () -> Unit = {}
    ) {

        cancelBannerAnimation()

        val params = bannerShelf.layoutParams as LayoutParams
        // The animation starts from the current margin, so a cut-off slide continues from where it
        // stopped instead of jumping.
        val startMargin = params.bottomMargin.toFloat()
        val endMargin = offset.toFloat()

        bannerAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
            .apply {
                addUpdateListener {

                    val fraction = it.animatedFraction
                    // For example, from -2000 to 0 at fraction 0.5 the margin becomes -1000.
                    val currentMargin = MathUtil.lerp(startMargin, endMargin, fraction)

                    params.bottomMargin = currentMargin.roundToInt()
                    bannerShelf.requestLayout()

                    // On the last frame the listener removes itself and then calls the end
                    // callback, which does nothing by default.
                    if (fraction >= 1.0f) {
                        removeAllUpdateListeners()
                        onAnimationEnded()
                    }
                }

                interpolator = animationInterpolator
                duration = animationDuration
                start()
            }
    }

    /**
     * durationMs is the wait in milliseconds, and its default of 2000 equals
     * Banner.DURATION_SHORT.
     */
    data class BannerInfo(val title: String, val detail: String, val durationMs: Long = 2000)

    companion object {
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_banner_layout
        private const val APPEAR_ANIMATION_DURATION = 250L
        private const val DISAPPEAR_ANIMATION_DURATION = 200L
    }
}
