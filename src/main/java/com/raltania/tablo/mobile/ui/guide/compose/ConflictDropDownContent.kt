/*
 * Builds the conflict dropdown's items for an airing's record button, one row for each option
 * string, with resolve-conflict first and dont-record second. Each click reads the airing path
 * only when the airing loaded successfully. It then sends the choice to the matching callback and
 * closes the menu through the shared expanded state.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material.Text
import com.raltania.tablo.mobile.ui.compose.tabloFillRed
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.viewmodel.common.LoadResult
import com.raltania.tablo.viewmodel.common.localization.dontRecord
import com.raltania.tablo.viewmodel.common.localization.resolveConflict
import com.raltania.tablo.viewmodel.mobile.guide.showdetails.GuideAiringData
import timber.log.Timber

@Suppress("FunctionName")
@Composable
internal fun ColumnScope.AiringRecButtonConflictDropDownContent(
	item: GuideShowDetailsController.ListItem.Airing,
	onResolveConflictRequested: (ObjectPath) -> Unit,
	onAiringScheduleChangeRequested: (Boolean) -> Unit,
	expandedState: MutableState<Boolean>
)
{
	val optResolveConflict = resolveConflict
	val optDontRecord = dontRecord
	listOf(optResolveConflict, optDontRecord).forEach {
		// If no loaded airing path exists, no request is made, but the menu still closes because
		// the state reset sits outside the null check.
		val onClick = {
			val airingPath = (item.airing as? LoadResult.Success<GuideAiringData>)?.result?.airingPath
			if (airingPath != null)
			{
				when (it)
				{
					optResolveConflict -> onResolveConflictRequested(airingPath)
					// Dont-record needs no path itself, but it still fires only when the path is
					// present.
					optDontRecord -> onAiringScheduleChangeRequested(false)
					else -> Timber.w("Unknown option: $it")
				}
			}

			expandedState.value = false
		}

		DropdownMenuItem(onClick) {
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.SpaceBetween,
				verticalAlignment = Alignment.Top
			)
			{
				Text(
					it,
					color = when (it)
					{
						// The dont-record option is drawn in red, and every other option uses the
						// theme's onBackground color.
						optDontRecord -> tabloFillRed
						else -> MaterialTheme.colors.onBackground
					}
				)
			}
		}
	}
}
