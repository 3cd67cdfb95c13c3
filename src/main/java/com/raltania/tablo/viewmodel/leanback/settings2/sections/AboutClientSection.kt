/*
 * Puts a three-field ViewData of localized strings into a SettingsSection and gives the section a
 * fixed localized title; as a data class, ViewData compares and copies by value.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections

import com.raltania.tablo.viewmodel.localization.Localizable
import com.raltania.tablo.viewmodel.localization.LocalizedString

/**
 * Settings section describing this app and the device it runs on.
 */
class AboutClientSection(viewData: ViewData) : SettingsSection<AboutClientSection.ViewData>(viewData) {
    override fun getSectionTitle(): Localizable = LocalizedString("About This Device")

    data class ViewData(
        val applicationVersion: LocalizedString,
        val platformModel: LocalizedString,
        val platformVersion: LocalizedString
    )
}
