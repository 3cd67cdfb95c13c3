/*
 * Passes a Boolean schedule change to the action's executeNow unchanged.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import com.raltania.tablo.viewmodel.action.VMAction1

internal class AiringRecButtonScheduleChange(
	private val action: VMAction1<Boolean, Void>
) : (Boolean) -> Unit
{
	override fun invoke(p1: Boolean)
	{
		action.executeNow(p1)
	}
}
