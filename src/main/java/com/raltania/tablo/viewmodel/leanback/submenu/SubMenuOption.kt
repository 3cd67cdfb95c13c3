package com.raltania.tablo.viewmodel.leanback.submenu

import android.os.Parcelable
import com.raltania.tablo.viewmodel.localization.LocalizedString

/**
 * Parcelable so options can be passed through Android bundles.
 */
interface SubMenuOption: Parcelable {
    /**
     * Unique identifier for this option
     */
    val id: String

    /**
     * Colloquial label for this option.
     */
    val label: LocalizedString

    /**
     * A child option is a list of additional options to present to user if this option is selected.
     */
    val childOptions: List<SubMenuOption>

    /**
     * Only affects appearance; nothing here stops the option from being selected.
     */
    val appearsDisabled: Boolean
}
