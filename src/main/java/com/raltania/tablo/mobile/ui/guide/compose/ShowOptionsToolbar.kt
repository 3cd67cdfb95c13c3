package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raltania.tablo.viewmodel.leanback.options.ShowRecOptionsViewData

/**
 * The show's recording options (schedule, keep, channel, start and end offset) in one scrolling
 * row, each as its label over its value.
 */
@Suppress("FunctionName")
@Composable
internal fun ShowOptionsToolbar(
    modifier: Modifier,
    data: ShowRecOptionsViewData
) {
    // The order here is the order on screen: schedule, keep, channel, start offset, end offset.
    val items = listOf(data.scheduleRule, data.keepConfig, data.channelLimit, data.startOffset, data.endOffset)
        .map { ShowOptionItem(it.label, it.value) }
    // Scrolls sideways instead of wrapping, so all five items stay on one row. The padding comes
    // after the scroll, so it scrolls with the items.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        items.forEach { item ->
            Column {
                Text(text = item.label, style = MaterialTheme.typography.overline)
                Text(text = item.value, style = MaterialTheme.typography.body2)
            }
        }
    }
}
