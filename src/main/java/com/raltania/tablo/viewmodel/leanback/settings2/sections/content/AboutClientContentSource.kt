/*
 * Publishes the client side of the About settings screen: the app version name, the device model
 * and the OS release are each wrapped as a LocalizedString, combined into one ViewData and mapped
 * into an AboutClientSection.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections.content

import android.os.Build
import com.raltania.common.platform.Platform
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM
import com.raltania.tablo.viewmodel.leanback.settings2.sections.AboutClientSection
import com.raltania.tablo.viewmodel.localization.LocalizedString
import io.reactivex.rxjava3.core.Observable

object AboutClientContentSource {

    @JvmStatic
    fun subscribeSection(viewModel: SettingsVM, api: SettingsVM.APIProvider): Observable<AboutClientSection> {
        return subscribeViewData(viewModel, api)
                .map { AboutClientSection(it) }
    }

    private fun subscribeViewData(viewModel: SettingsVM, api: SettingsVM.APIProvider): Observable<AboutClientSection.ViewData> {
        val clientVersion = LocalizedString(AppConfig.getVersionName()).observe()
        // On Amazon devices only the model is shown; elsewhere the brand is appended in
        // parentheses, so model M1 with brand acme gives "M1 (acme)".
        val platformModel = LocalizedString(if (Platform.currentPlatform().isAmazonDevice())
                                                      Build.MODEL
                                            else
                                                      "${Build.MODEL} (${Build.BRAND})"
                                           ).observe()
        // A release that parses as a whole number gains ".0", so "11" becomes "11.0", while
        // "8.1.0" or "12L" pass through unchanged.
        val platformVersion = LocalizedString(
                                   Build.VERSION.RELEASE
                                           .let { if (it.toIntOrNull() != null && !it.contains(".")) "$it.0" else it }
                              ).observe()

        // combineLatest emits only after all three sources have emitted at least once, then again
        // whenever any one of them emits.
        return Observable
                .combineLatest(clientVersion, platformModel, platformVersion,
                               { clientVersion, platformModel, platformVersion ->
                                   AboutClientSection.ViewData(clientVersion, platformModel, platformVersion)
                               })
    }

}
