/*
 * Makes a short day label by capitalizing the first letter of the id and keeping three characters,
 * so "monday" gives "Mon".
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.model.objects.guide.ManualProgramDay

internal object FormatDaysLabel : (ManualProgramDay) -> CharSequence
{
    override fun invoke(mapDay: ManualProgramDay) = mapDay.id.capitalize().take(3)
}
