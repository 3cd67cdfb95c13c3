/*
 * Shows a download step of setup: a fixed explanation, a device image, a progress bar and a text
 * estimate of the time left. Callers push a progress fraction and a remaining time in
 * milliseconds, and each setter updates its widget at once. Every constructor inflates the same
 * layout, fills the explanation and sets the bar's max to 1000, which the progress setter scales
 * against. The estimate text is set only on the first assignment, because a Kotlin property
 * initializer does not run its custom setter.
 */
package com.raltania.tablo.leanback.ui.setup.steps.guide

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi

import com.raltania.tablo.leanback.R
import com.raltania.tablo.model.kotlin.extensions.time.minutesToMillis
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter

class SetupGuideView : FrameLayout {
    private val explanation: TextView by findView(R.id.explanation)
    private val progressBar: ProgressBar by findView(R.id.progress)
    private val deviceImage: ImageView by findView(R.id.deviceImage)
    private val estimate: TextView by findView(R.id.estimate)

    // Fraction of the download, scaled to the bar's max
    var progress: Float = 0f
        set(value) {
            field = value
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The fraction is multiplied by the max and truncated, so 0.25 becomes 250 of 1000
                // and 0.0005 becomes 0. From API 24 the bar animates to the new value; older
                // versions jump to it.
                progressBar.setProgress((value * progressBar.max).toInt(), true)
            } else {
                progressBar.progress = (value * progressBar.max).toInt()
            }
        }

    /**
     * A negative value stands for an unknown estimate, so the default of -1 would show the
     * calculating message once it is assigned.
     */
    var estimatedTimeRemainingMs: Long = -1
        set(value) {
            field = value
            if (value < 0) {
                estimate.setHtml(R.string.setup_guide_download_calculating_estimate)
            } else if (value < 1.minutesToMillis()) {
                estimate.text = "Less than a minute remaining"
            } else {
                // At one minute or more, the formatter's long interval text is placed into the
                // estimate string resource.
                estimate.text = context.getString(R.string.setup_guide_download_estimate, DisplayFormatter.formattedIntervalMillisLong(value))
            }
        }

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.leanback_view_setup_guide, this)
        explanation.setHtml(R.string.setup_guide_download_explanation)
        // A max of 1000 gives the progress setter steps of 0.1 percent.
        progressBar.max = 1000
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.leanback_view_setup_guide, this)
        explanation.setHtml(R.string.setup_guide_download_explanation)
        progressBar.max = 1000
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.leanback_view_setup_guide, this)
        explanation.setHtml(R.string.setup_guide_download_explanation)
        progressBar.max = 1000
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, R.layout.leanback_view_setup_guide, this)
        explanation.setHtml(R.string.setup_guide_download_explanation)
        progressBar.max = 1000
    }

    fun setDeviceImage(@DrawableRes imageRes: Int) {
        deviceImage.setImageResource(imageRes)
    }
}
