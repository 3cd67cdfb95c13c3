/*
 * Wraps an airing list item and its click callback so that invoking it passes that item on.
 */
package com.raltania.tablo.mobile.ui.guide.compose

internal class AiringRowOnClick(
	private val onAiringCellClicked: (GuideShowDetailsController.ListItem.Airing) -> Unit,
	private val item: GuideShowDetailsController.ListItem.Airing
) : () -> Unit
{
	override fun invoke()
	{
		onAiringCellClicked(item)
	}
}
