/*
 * A shared callback that accepts an airing item and does nothing.
 */
package com.raltania.tablo.mobile.ui.guide.compose

private object AiringRowIgnoreAiring : (GuideShowDetailsController.ListItem.Airing) -> Unit
{
	override fun invoke(it: GuideShowDetailsController.ListItem.Airing)
	{
	}
}
