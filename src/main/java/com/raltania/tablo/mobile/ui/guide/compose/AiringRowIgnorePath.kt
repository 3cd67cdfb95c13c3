/*
 * A shared callback that accepts an object path and does nothing.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import com.raltania.tablo.model.objects.paths.ObjectPath

private object AiringRowIgnorePath : (ObjectPath) -> Unit
{
	override fun invoke(it: ObjectPath)
	{
	}
}
