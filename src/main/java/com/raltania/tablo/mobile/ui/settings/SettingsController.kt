/*
 * Settings screen that only shows a loading view with a not-implemented message.
 */
package com.raltania.tablo.mobile.ui.settings

import com.raltania.tablo.mobile.ui.common.LoadingController

class SettingsController : LoadingController("SETTINGS Not Implemented!")
