/*
 * Closes the conflict dropdown on dismiss by setting its shared expanded state to false.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.runtime.MutableState

internal class AiringRecButtonDismissRequest(
	private val expandedState: MutableState<Boolean>
) : () -> Unit
{
	override fun invoke()
	{
		expandedState.value = false
	}
}
