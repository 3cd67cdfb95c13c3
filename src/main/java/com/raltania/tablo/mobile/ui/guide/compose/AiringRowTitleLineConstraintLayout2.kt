package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ChainStyle
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers

class AiringRowTitleLineConstraintLayout2(
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val title: String,
    private val qualifiers: Qualifiers,
    private val controller: GuideShowDetailsController
) {

    @Composable
    operator fun invoke() {
        // The hash is read before reset so helpers added in this pass can be detected by comparing
        // afterwards.
        val helpersHashCode = scope.helpersHashCode
        // Reset clears refs and helpers from the previous composition before they are created
        // again.
        scope.reset()
        val (titleText) = scope.createRefs()
        Row(
            modifier = with(scope) { Modifier.constrainAs(titleText, AiringRowTitleLineConstrainScope) },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {

            Text(
                text = title,
                modifier = Modifier.weight(1f, false),
                textAlign = TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.body2)

            Box(modifier = Modifier.padding(start = 4.dp, end = 4.dp), contentAlignment = Alignment.TopStart) {
                // Live takes precedence: an airing that has both qualifiers shows only the Live
                // badge.
                if (qualifiers.contains(1)) {
                    controller.AiringQualifierLive()
                } else if (qualifiers.contains(2)) {
                    controller.AiringQualifierNew()
                }
            }
        }
        // A chain with only the title ref still registers a helper, which changes helpersHashCode
        // on the first pass.
        scope.createHorizontalChain(
            titleText,
            chainStyle = ChainStyle.SpreadInside
        )
        // Helpers created during this pass require the constraints to be rebuilt
        if (helpersHashCode != scope.helpersHashCode) {
            // Called only when the helper set differs, so stable recompositions do not trigger a
            // rebuild.
            onHelpersChanged()
        }
    }
}
