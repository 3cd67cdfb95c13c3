/*
 * Links the title line to all four parent edges, biased to the start, with width filling the
 * constraints.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

internal val AiringRowTitleLineConstrainScope: (ConstrainScope) -> Unit = {
    it.linkTo(it.parent.start, it.parent.top, it.parent.end, it.parent.bottom, horizontalBias = 0f)
    it.width = Dimension.fillToConstraints
}
