/*
 * Default resolve handler for airing rows; it ignores the given path.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import com.raltania.tablo.model.objects.paths.ObjectPath

internal val airingRowDefaultResolveRequested: (ObjectPath) -> Unit = {}
