package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.raltania.tablo.mobile.ui.guide.compose.GuideShowDetailsController.ListItem
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.viewmodel.common.LoadResult

/**
 * One airing of the show: title line with its badges, subtitle and air date, and the record
 * button. An airing still loading (or failed) shows a small spinner in its place.
 */
@Suppress("FunctionName")
@Composable
internal fun GuideShowDetailsController.AiringRowContent(
    item: ListItem.Airing,
    onResolveAiringConflictRequested: (ObjectPath) -> Unit
) {
    val airing = item.airing
    // Anything but a Success, whether still loading or failed, falls to the spinner branch, so a
    // failure looks the same as loading.
    if (airing is LoadResult.Success) {
        val data = airing.result
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the text column whatever width the record button leaves, so the
            // button keeps its place at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                AiringRowTitleLine(data.airingTitle, data.qualifiers)
                // The subtitle line is left out when there is none; the air date line is always
                // shown.
                data.airingSubtitle?.let { AiringRowSubtitleLine(it) }
                AiringRowSubtitleLine(data.airDateMonthAndDay)
            }
            AiringRecButton(item, data, onResolveAiringConflictRequested)
        }
    } else {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
    }
}

@Suppress("FunctionName")
@Composable
internal fun AiringRowSubtitleLineContent(subtitle: String) {
    Text(
        text = subtitle,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
