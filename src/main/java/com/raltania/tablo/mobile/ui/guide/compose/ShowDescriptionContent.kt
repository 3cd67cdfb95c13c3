/*
 * Lays out a show's description and, while expandableState reports it expanded, the show's
 * secondary details in gray beneath it. The caller supplies the description's line limit and
 * style, so it decides how much text shows in each state. Each detail is optional and brings its
 * own trailing 8dp spacer.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.raltania.tablo.mobile.ui.compose.ExpandableState
import com.raltania.tablo.mobile.ui.compose.gray25
import com.raltania.tablo.viewmodel.mobile.guide.showdetails.GuideShowData

/**
 * Shows the description, clipped to maxLines with an ellipsis. When expanded, the first air date,
 * running time and cast follow it.
 */
@Suppress("FunctionName")
@Composable
internal fun ShowDescriptionContent(
    descriptionText: String,
    maxLines: Int,
    style: TextStyle,
    expandableState: ExpandableState,
    showData: GuideShowData
) {
    // animateContentSize on the column animates the height change when the extra details appear or
    // disappear.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This text's own animateContentSize animates its height when its content or maxLines
        // changes, apart from the column's animation for the details.
        Text(
            text = descriptionText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .animateContentSize(),
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
            style = style
        )

        // The extra details appear only while expanded. Each one is skipped when it is null, so
        // there is no empty line or stray spacer.
        if (expandableState.isExpanded) {
            showData.firstAirDate?.let { firstAirDate ->
                Text(
                    text = firstAirDate,
                    style = MaterialTheme.typography.body2.copy(
                        color = gray25
                    )
                )

                // The spacer follows each detail, so the last detail shown is also followed by
                // 8dp.
                Spacer(modifier = Modifier.size(8.dp))
            }

            showData.runningTime?.let { runningTime ->
                Text(
                    text = runningTime,
                    style = MaterialTheme.typography.body2.copy(
                        color = gray25
                    )
                )

                Spacer(modifier = Modifier.size(8.dp))
            }

            // Unlike the other details, the cast is also skipped when it is an empty string.
            showData.cast?.let { cast ->
                if (cast.isNotEmpty()) {
                    Text(
                        text = cast,
                        style = MaterialTheme.typography.body2.copy(
                            color = gray25
                        )
                    )

                    Spacer(modifier = Modifier.size(8.dp))
                }
            }
        }
    }
}
