/*
 * Live TV screen built on LoadingController, which it passes a fixed message string.
 */
package com.raltania.tablo.mobile.ui.livetv

import com.raltania.tablo.mobile.ui.common.LoadingController

class LiveTVController : LoadingController("LIVE_TV Not Implemented!")
