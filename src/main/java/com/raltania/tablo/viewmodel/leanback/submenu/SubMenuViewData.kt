/*
 * Holds the sub-menu options to be shown, in list order.
 */
package com.raltania.tablo.viewmodel.leanback.submenu

data class SubMenuViewData(
    val optionList: List<SubMenuOption>
)
