/*
 * Builds the body of the show details screen: the show image, then a lazy list drawn from the
 * controller's ListItem entries. Both read one LazyListState, so the list's scroll position feeds
 * calculateShowContentImageAnimatedHeight. The height from the surrounding BoxWithConstraintsScope
 * sets the image area, and the list's spacer item reserves the same height. Each ListItem subtype
 * maps to one lazy item, with the show section pinned as a sticky header.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.raltania.tablo.mobile.ui.guide.compose.GuideShowDetailsController.ListItem
import com.raltania.tablo.viewmodel.mobile.guide.showdetails.GuideShowData

/**
 * Lays the show image behind a lazy list whose first item is a spacer of the same height, so the
 * list scrolls up over the image.
 */
@OptIn(ExperimentalAnimationApi::class, ExperimentalFoundationApi::class)
@Suppress("FunctionName")
@Composable
internal fun GuideShowDetailsController.GuideShowDetailsContent(
    scaffoldColumnScope: BoxWithConstraintsScope,
    showData: GuideShowData,
    lazyListItems: List<ListItem>
) {
    // The list state is read for the image height as well as passed to the list, so scrolling
    // recomposes the image height.
    val lazyListState: LazyListState = rememberLazyListState()

    // A null backgroundImageUri means there is no image, which turns off the scroll-driven height
    // below.
    val hasBackground = showData.backgroundImageUri != null
    // The image area takes 40% of the available height; for example, a maxHeight of 800dp gives
    // 320dp.
    val showImageViewHeight: Dp = scaffoldColumnScope.maxHeight * 0.4f
    // The image height follows the scroll position only when there is a background image.
    // Otherwise it stays at 0dp, while the spacer keeps its full height.
    val showContentImageHeight: Dp = if (hasBackground) {
        // Density goes along because the calculation gets the scroll offset in pixels next to an
        // image height in dp.
        calculateShowContentImageAnimatedHeight(
            localDensity = LocalDensity.current,
            imageHeight = showImageViewHeight,
            firstVisibleItemIndex = lazyListState.firstVisibleItemIndex,
            firstVisibleItemScrollOffset = lazyListState.firstVisibleItemScrollOffset
        )
    } else {
        0.dp
    }

    // Emitted before the LazyColumn; in a stacking parent such as a Box, later children draw on
    // top, which puts the list over the image.
    ShowContentImage(
        showTitle = showData.showTitle,
        backgroundImageUri = showData.backgroundImageUri,
        animatedImageHeight = showContentImageHeight
    )

    LazyColumn(
        state = lazyListState,
        modifier = Modifier.fillMaxWidth()
    ) {
        // Items are emitted in the order of lazyListItems, so the order of the list decides what
        // shows first and where the sticky header sits.
        lazyListItems.forEach { listItem ->
            when (listItem) {
                is ListItem.ShowImageSpacer -> {
                    item(key = "") {
                        ShowImageSpacer(showImageViewHeight = showImageViewHeight)
                    }
                }

                is ListItem.ShowSection -> {
                    // The show section stays pinned at the top while the items after it scroll
                    // beneath.
                    stickyHeader(key = listItem.key) {
                        // The section receives the whole item list and the shared scroll state,
                        // not only its own data.
                        ShowSection(
                            lazyListItems = lazyListItems,
                            lazyListState = lazyListState,
                            showData = showData
                        )
                    }
                }

                is ListItem.SectionHeader -> {
                    // Keys come from each ListItem and must be unique within the list, since
                    // LazyColumn throws on a duplicate key; stable keys also keep item state when
                    // the list changes.
                    item(key = listItem.key) {
                        SectionHeader(
                            sectionTitle = listItem
                        )
                    }
                }

                is ListItem.Airing -> {
                    // Each airing is its own lazy item, so only airings scrolled into view are
                    // composed.
                    item(key = listItem.key) {
                        ShowAiring(
                            showDetailData = listItem
                        )
                    }
                }

                else -> {}
            }
        }
    }
}
