/*
 * Defines the app's shared Compose colour constants as top-level immutable values, each built from
 * a 0xAARRGGBB Long whose top byte is alpha, so a name ending AlphaNN holds roughly NN percent of
 * 255 in that byte.
 */
package com.raltania.tablo.mobile.ui.compose

import androidx.compose.ui.graphics.Color

// -- Colors for component styling -----------------------------------------------------------------

val WhiteAlpha85 = Color(0xd9ffffff)
val WhiteAlpha78 = Color(0xc7ffffff)
val WhiteAlpha66 = Color(0xaaffffff)
val WhiteAlpha50 = Color(0x80ffffff)
val WhiteAlpha35 = Color(0x59ffffff)
/**
 * Adding 0xffffff to 0x55000000 gives 0x55ffffff, which is white with alpha 0x55 = 85, and 85/255
 * is about 33%.
 */
val WhiteAlpha33 = Color(0x55000000 + 0xffffff)
val WhiteAlpha10 = Color(0x0affffff)

val Black = Color(0xff000000)
val BlackAlpha10 = Color(0x19000000) // 10% opaque black
val BlackAlpha25 = Color(0x40000000) // 25% opaque black
val BlackAlpha33 = Color(0x55000000) // 33% opaque black
val BlackAlpha50 = Color(0x80000000) // 50% opaque black
val BlackAlpha75 = Color(0xc0000000) // 75% opaque black
val BlackAlpha78 = Color(0xc7000000) // 78% opaque black
val BlackAlpha88 = Color(0xe0000000) // 88% opaque black

val Gray20 = Color(0xff333333)
val gray25 = Color(0xff404040)
val gray40 = Color(0xff666666)
val Gray50 = Color(0xff808080)
val Gray60 = Color(0xff999999)
val gray80 = Color(0xffcccccc)

val TabloBackgroundTop = Color(0xff14374d)
val TabloBackgroundMain = Color(0xff242f3d)
val TabloBackgroundBottom = Color(0xff333333)
val TabloTextLight = Color(0xffececec)
/**
 * Same RGB as TabloTextLight with alpha 0xc7 = 199, about 78% of 255, matching WhiteAlpha78; the
 * dark secondary text below applies the same alpha to TabloTextDark.
 */
val TabloTextLightSecondary = Color(0xc7ececec)
val TabloTextDark = Color(0xff292929)
val TabloTextDarkSecondary = Color(0xc7292929)
val TabloFillBlue = Color(0xff2f8ec0)
val TabloFillPurple = Color(0xff8466a3)
val TabloFillGreen = Color(0xff8bd16b)
val tabloFillOrange = Color(0xffe3982f)
val tabloFillRed = Color(0xffd93934)
/**
 * Holds the same value as tabloFillRed as a separate constant, so changing one leaves the other as
 * it is.
 */
val TabloErrorRed = Color(0xffd93934)
val TabloIndicatorDark = Color(0xff909090)
val TabloIndicatorLight = Color(0xffb4b4b4)

val TabloButtonBackgroundDisabled = Color(0x08aaaaaa)
val TabloButtonBackgroundDisabledFocused = Color(0x80aaaaaa)
val TabloButtonBackgroundFocused = Color(0xffececec)
val TabloButtonBackgroundPressed = Color(0xffcccccc)
val TabloButtonBackgroundNormal = Color(0x0fffffff)
val TabloButtonTextFocused = Color(0xff292929)
val TabloButtonTextPressed = Color(0xff1c1c1c)
/**
 * Alpha 0x33 = 51 gives about 20% opacity; the disabled-focused text below raises it to 0x54 = 84,
 * about 33%.
 */
val TabloButtonTextDisabled = Color(0x33ececec)
val TabloButtonTextDisabledFocused = Color(0x54ececec)
val TabloButtonTextNormal = Color(0xffececec)

val TabloFillBlueAlpha35 = Color(0x592f8ec0)

val TabloBackgroundTopAlpha85 = Color(0xd914374d)
val TabloBackgroundTopAlpha33 = Color(0x5514374d)
/**
 * Fully transparent but keeps TabloBackgroundTop's RGB, so a gradient from that colour to this one
 * changes only alpha instead of blending toward black.
 */
val TabloBackgroundTopAlpha0 = Color(0x0014374d)
val TabloBackgroundMainAlpha85 = Color(0xd9242f3d)
val TabloBackgroundMainAlpha0 = Color(0x00242f3d)
val TabloDimBlue = Color(0xff216487)

val tabloFadedBlue = Color(0xff97afc2)

/**
 * Start and end hold equal values, so a gradient between them draws as one solid colour; the
 * disabled pair below does the same in gray.
 */
val PlayerCommercialSkipCutOverlayColorStart = Color(0xffcbb300)
val PlayerCommercialSkipCutOverlayColorEnd = Color(0xffcbb300)
val PlayerCommercialSkipCutOverlayDisabledColorStart = Color(0xff666666) // Gray40
val PlayerCommercialSkipCutOverlayDisabledColorEnd = Color(0xff666666) // Gray40
