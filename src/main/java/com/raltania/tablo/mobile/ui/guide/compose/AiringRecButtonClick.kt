/*
 * Handles a tap on the record button, choosing between opening the conflict dropdown and toggling
 * the schedule request.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.runtime.MutableState
import com.raltania.tablo.model.objects.guide.AiringScheduleState
import com.raltania.tablo.viewmodel.action.VMAction1
import com.raltania.tablo.viewmodel.mobile.guide.showdetails.GuideAiringData

internal class AiringRecButtonOnClick(
	private val airingData: GuideAiringData,
	private val dropdownExpanded: MutableState<Boolean>,
	private val action: VMAction1<Boolean, Void>
) : () -> Unit
{
	override fun invoke()
	{
		when (airingData.scheduleState)
		{
			AiringScheduleState.CONFLICT ->
			{
				dropdownExpanded.value = true
			}
			else ->
			{
				// States other than conflict send the inverse of isRequested, so a requested
				// airing passes false and an unrequested one passes true.
				action.executeNow(!airingData.scheduleState.isRequested())
			}
		}
	}
}
