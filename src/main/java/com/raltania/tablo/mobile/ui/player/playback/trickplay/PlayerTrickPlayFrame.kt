package com.raltania.tablo.mobile.ui.player.playback.trickplay

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.raltania.tablo.mobile.databinding.MobileViewPlayerTrickFrameBinding
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter

/**
 * One trick-play thumbnail with the time it shows written under it.
 */
class PlayerTrickPlayFrame(context: Context) : FrameLayout(context) {

    /**
     * Inflated with this view as parent, so the layout's views are added under it at construction.
     */
    private val binding = MobileViewPlayerTrickFrameBinding.inflate(LayoutInflater.from(context), this)

    init {
        // Hidden until the trick layout fades it in for a seek.
        alpha = 0F
    }

    /**
     * Setting it also rewrites the label; until the first set, the label is what the layout gives.
     */
    var timestampMs: Long = 0
        set(value) {
            field = value
            binding.timestamp.text = DisplayFormatter.formattedIntervalMillis(value)
        }

    fun setImageBitmap(bitmap: Bitmap?) {
        binding.image.setImageBitmap(bitmap)
    }
}
