package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.model.objects.common.KeepConfig
import com.raltania.tablo.viewmodel.common.options.show.OptionDisplayFormatter
import com.raltania.tablo.viewmodel.localization.LocalizedString

/**
 * wrapper item class used for options for selection of Keep Config, see {@link KeepConfig}
 */
class KeepRuleItem(
    private val context: Context,
    val config: KeepConfig
) : SelectItemDialog.SelectableItem {

    /**
     * The id is the config itself, so two items with equal configs share an id.
     */
    override val id: Any = config

    /**
     * Lazy because formatting needs the context and resolves the localized string once, on first
     * read.
     */
    override val label: String by lazy {
        val formatted = OptionDisplayFormatter.formattedKeepConfig(
            config,
            LocalizedString(R.string.common_airing)
        )
        formatted.getLocalizedString(context)
    }

    operator fun component1(): KeepConfig = config

    /**
     * The copy keeps the same context and swaps only the config.
     */
    fun copy(config: KeepConfig = this.config): KeepRuleItem = KeepRuleItem(context, config)

    // equality and hashing depend on the config only, not on the context
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeepRuleItem) return false
        return config == other.config
    }

    override fun hashCode(): Int = config.hashCode()

    override fun toString(): String = "KeepRuleItem(config=$config)"
}
