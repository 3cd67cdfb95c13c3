/*
 * Shows one show's guide details as a Compose screen hosted by a controller. The controller loads
 * a view model for the show path, copies each emitted state into a Compose state and draws a
 * loading, loaded, error or deleted view from it. The loaded view flattens the show's seasons into
 * one list: an image spacer, the show section, then each season's header followed by its airings.
 * Helpers shrink the poster as the list scrolls and pin the current season header under the show
 * section, sliding and fading it as the next header arrives. onSetupBindings must run before any
 * state appears, and onClearBindings unloads the view model.
 */
package com.raltania.tablo.mobile.ui.guide.compose

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toUpperCase
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import coil.ImageLoader
import coil.compose.LocalImageLoader
import coil.compose.rememberImagePainter
import coil.request.ImageRequest
import coil.util.DebugLogger
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.ui.action.ActionButton
import com.raltania.tablo.mobile.ui.common.MobileController
import com.raltania.tablo.mobile.ui.compose.Expandable
import com.raltania.tablo.mobile.ui.compose.TabloTheme
import com.raltania.tablo.mobile.ui.compose.gray40
import com.raltania.tablo.mobile.ui.compose.gray80
import com.raltania.tablo.mobile.ui.compose.rememberExpandableState
import com.raltania.tablo.mobile.ui.compose.tabloFadedBlue
import com.raltania.tablo.mobile.ui.compose.tabloFillOrange
import com.raltania.tablo.mobile.ui.compose.tabloFillRed
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.model.objects.guide.AiringScheduleState
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.viewmodel.common.LoadResult
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.common.localization.live
import com.raltania.tablo.viewmodel.common.localization.new
import com.raltania.tablo.viewmodel.common.localization.noDescription
import com.raltania.tablo.viewmodel.common.localization.recordShort
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers
import com.raltania.tablo.viewmodel.leanback.options.ShowRecOptionsViewData
import com.raltania.tablo.viewmodel.mobile.guide.showdetails.GuideAiringData
import com.raltania.tablo.viewmodel.mobile.guide.showdetails.GuideShowData
import com.raltania.tablo.viewmodel.mobile.guide.showdetails.GuideShowDetailsVMMobile
import com.raltania.tablo.viewmodel.types.Section
import com.raltania.tablo.viewmodel.types.SectionedList
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.net.URI
import kotlin.math.max
import timber.log.Timber

/**
 * @param args pass in request arguments
 */
@VMScope(scopes = [GuideShowDetailsVMMobile::class])
class GuideShowDetailsController(
    args: Bundle? = null
) : MobileController(args) {

    /**
     * Puts the show path into a fresh argument bundle under ARGS_KEY_SHOW_PATH, which is the key
     * the showPath delegate reads it back from.
     */
    constructor(
        showPath: ObjectPath
    ) : this(
        Bundle().apply {
            putParcelable(ARGS_KEY_SHOW_PATH, showPath)
        }
    )

    companion object {
        // This key is shared by the secondary constructor and the showPath delegate, so both sides
        // must use the same string.
        const val ARGS_KEY_SHOW_PATH = "GuideShowDetailsController.ARGS_KEY_SHOW_PATH"

        // The section and airing prefixes get indices appended so that each list item gets its own
        // key; the fixed keys below mark the two leading items.
        private const val KEY_PREFIX_SECTION_ITEM =
            "GuideShowDetailsController.compose.KEY_PREFIX_SECTION_ITEM_"
        private const val KEY_PREFIX_AIRING_ITEM =
            "GuideShowDetailsController.compose.KEY_PREFIX_AIRING_ITEM_"
        private const val KEY_SHOW_IMAGE_SPACER =
            "GuideShowDetailsController.compose.KEY_SHOW_IMAGE_SPACER"
        // ShowSectionPinnedSeason finds the show section among the visible list items by comparing
        // against this key, so it must equal ListItem.ShowSection.key.
        private const val KEY_SHOW_SECTION =
            "GuideShowDetailsController.compose.KEY_SHOW_SECTION"
    }

    /**
     * The show path argument used to construct this controller.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    private val showPath by MobileController.ControllerParcelableArgumentDelegate(ARGS_KEY_SHOW_PATH, ObjectPath::class)

    /**
     * The view model comes from the provider delegate with showPath as its argument, so showPath
     * must already be readable from the args when this is first accessed.
     */
    private val viewModel: GuideShowDetailsVMMobile by TabloVMProviderDelegate(
        GuideShowDetailsVMMobile::class,
        showPath
    )

    /**
     * Holds the latest view model state for composition to read. It stays null until the first
     * emission, and renderView draws null the same way as Loading.
     */
    private val viewModelState = mutableStateOf<GuideShowDetailsVMMobile.State?>(null)

    /**
     * Left/right padding of the show details content
     */
    @Suppress("PropertyName")
    internal val startPadding = 8.dp

    @Suppress("PropertyName")
    internal val endPadding = 8.dp

    override fun onSetupBindings(
        context: Context,
        disposable: CompositeDisposable
    ) {
        super.onSetupBindings(context, disposable)

        // load runs before the subscription is added, so the first state seen here may already be
        // past Loading.
        viewModel.load()

        // Each emission is written into viewModelState, which recomposes renderView. The
        // subscription is added to the passed disposable, so it lives exactly as long as that
        // disposable does.
        disposable.add(viewModel.state.safeSubscribe {
            viewModelState.value = it
        })
    }

    override fun onClearBindings() {
        super.onClearBindings()
        Timber.d("onClearBindings() enter")
        // Unloads after the superclass has cleared its bindings, which pairs with the load call in
        // onSetupBindings.
        viewModel.unload()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View = with(ComposeView(inflater.context)) {
        // Keeps the composition until the view tree's lifecycle is destroyed, rather than
        // disposing it when the view is detached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            TabloTheme {
                renderView()
            }
        }
        // with returns its last expression, so returning this makes the configured ComposeView the
        // created view.
        this
    }

    @Composable
    internal fun renderView() {
        val context = LocalView.current.context
        // The loader is built inside the composable with a debug logger and handed to Coil through
        // LocalImageLoader, so rememberImagePainter in ShowContentImage picks it up.
        val imageLoader = ImageLoader.Builder(context)
            .logger(DebugLogger())
            .build()
        CompositionLocalProvider(
            LocalImageLoader provides imageLoader
        ) {
            val state = viewModelState.value
            when {
                // A null state (nothing emitted yet) takes the same branch as Loading and shows
                // the spinner.
                state == null || state is GuideShowDetailsVMMobile.State.Loading -> {
                    renderLoadingView()
                }
                state is GuideShowDetailsVMMobile.State.Loaded -> {
                    renderLoadedView(state)
                }
                state is GuideShowDetailsVMMobile.State.Error -> {
                    renderErrorView(state)
                }
                state is GuideShowDetailsVMMobile.State.Deleted -> {
                    // The Deleted state draws no content; it only shows a long toast built from
                    // the view's context.
                    Toast.makeText(context, "Show has been deleted", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    @Composable
    private fun renderLoadingView() {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
        }
    }

    @Composable
    private fun renderLoadedView(state: GuideShowDetailsVMMobile.State.Loaded) {
        GuideShowDetails(state.showData)
    }

    @Composable
    private fun GuideShowDetails(showData: GuideShowData) {
        // Order matters because ShowSectionPinnedSeason looks items up by their lazy-list index.
        // For example, seasons with 3 and 2 airings give 9 items: 0 spacer, 1 show section, 2
        // header of season 0, 3–5 its airings, 6 header of season 1, 7–8 its airings.
        val items = listOf<ListItem>(ListItem.ShowImageSpacer, ListItem.ShowSection) +
            showData.airingSectionedList.flatMapIndexed { sectionIndex, section ->
                listOf<ListItem>(ListItem.SectionHeader(sectionIndex, section)) +
                    section.elements.mapIndexed { itemIndex, airing ->
                        ListItem.Airing(sectionIndex, itemIndex, airing)
                    }
            }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(gray80)
        ) {
            // Passes the BoxWithConstraints scope on, so the content can read the size given to it
            // on a gray background.
            GuideShowDetailsContent(this, showData, items)
        }
    }

    /**
     * While the image spacer (index 0) is the first visible item, the height is imageHeight minus
     * the scroll offset in pixels, converted back to dp; once it scrolls away the height is 0. For
     * example, at density 2 a 200dp image is 400px, and an offset of 100px gives 300px, which is
     * 150dp.
     */
    internal fun calculateShowContentImageAnimatedHeight(
        localDensity: Density,
        imageHeight: Dp,
        firstVisibleItemIndex: Int,
        firstVisibleItemScrollOffset: Int
    ): Dp = if (firstVisibleItemIndex == 0) {
        with(localDensity) {
            val heightPx = imageHeight.toPx()
            with(localDensity) {
                (heightPx - firstVisibleItemScrollOffset).toDp()
            }
        }
    } else 0.dp

    @Composable
    internal fun ShowContentImage(
        showTitle: String?,
        backgroundImageUri: URI?,
        animatedImageHeight: Dp
    ) {
        // The painter loads the background URI as a string, and a null URI gives null data. The
        // image fills the width at the animated height, and Crop keeps the aspect ratio while it
        // shrinks.
        Image(
            painter = rememberImagePainter(
                ImageRequest.Builder(LocalContext.current)
                    .data(backgroundImageUri?.toString()).build()
            ),
            contentDescription = "Poster image for $showTitle",
            modifier = Modifier
                .height(animatedImageHeight)
                .fillMaxWidth(),
            contentScale = ContentScale.Crop
        )
    }

    @Composable
    internal fun ShowContentSection(
        list: List<ListItem>,
        state: LazyListState,
        showData: GuideShowData
    ) {
        Surface(elevation = 2.dp) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The extended information shows only while the list is still at its first item,
                // so it collapses once the image spacer scrolls out of view.
                ShowSectionInformativeContent(
                    showExtendedInformation = state.firstVisibleItemIndex == 0,
                    showData = showData
                )
                // The pinned season header sits directly under the informative content, inside the
                // same elevated surface.
                ShowSectionPinnedSeason(list, state, showData.airingSectionedList)
            }
        }
    }

    @Composable
    private fun ShowSectionInformativeContent(
        showExtendedInformation: Boolean,
        showData: GuideShowData
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.size(16.dp))
            Text(
                text = showData.showTitle,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = startPadding, end = endPadding),
                style = MaterialTheme.typography.h4
            )

            // The title and scheduling toolbar always stay; only this body and the description
            // animate in and out with the first-item flag.
            AnimatedVisibility(visible = showExtendedInformation) {
                ShowSectionInformativeContentBody(showData, this)
            }

            Spacer(Modifier.size(8.dp))
            ShowSchedulingSection(data = showData.showRecordingOptionsData)
            Spacer(Modifier.size(8.dp))
            AnimatedVisibility(visible = showExtendedInformation) {
                ShowDescription(
                    Modifier.padding(start = startPadding, end = endPadding),
                    data = showData
                )
            }
        }
    }

    @Composable
    private fun ShowSchedulingSection(
        modifier: Modifier = Modifier,
        data: ShowRecOptionsViewData?
    ) {
        // The toolbar is drawn only when recording options data is present; otherwise this section
        // takes no space.
        if (data != null) {
            ShowOptionsToolbar(
                modifier,
                data
            )
        }
    }

    @Composable
    private fun ShowDescription(
        modifier: Modifier = Modifier,
        minVisibleLines: Int = 4,
        data: GuideShowData
    ) {
        val placeholder = "$noDescription."
        val hasPlot = data.showPlot != null
        val plot = data.showPlot ?: placeholder
        val textStyle = if (hasPlot) {
            MaterialTheme.typography.body2
        } else {
            MaterialTheme.typography.body2.copy(color = Color.LightGray, fontStyle = FontStyle.Italic)
        }
        val expandableState = rememberExpandableState()
        // Expanded shows every line (Int.MAX_VALUE); collapsed shows minVisibleLines, which
        // defaults to 4.
        val showLines = if (expandableState.isExpanded) Int.MAX_VALUE else minVisibleLines
        // The Expandable is composed only when the show has a plot, and the caller's modifier is
        // chained after fillMaxWidth.
        if (hasPlot) Expandable(
            Modifier
                .fillMaxWidth()
                .then(modifier),
            expandableState = expandableState,
            content = {
                ShowDescriptionContent(plot, showLines, textStyle, expandableState, data)
            }
        )
    }

    @Composable
    private fun ShowSectionPinnedSeason(
        list: List<ListItem>,
        state: LazyListState,
        showDataAiringSectionedList: SectionedList<com.raltania.tablo.viewmodel.leanback.guide.Season,
                LoadResult<GuideAiringData>>
    ) {
        // Item offsets are in pixels relative to the viewport. showSectionEnd is the bottom edge
        // of the show section, or 0 when that section isn't visible.
        val showSection = state.layoutInfo.visibleItemsInfo.firstOrNull {
            it.key == KEY_SHOW_SECTION
        }
        val showSectionEnd = showSection?.let { it.offset + it.size } ?: 0

        // Finds the first visible airing whose bottom edge reaches or passes the show section's
        // bottom, that is, the airing at or just below the pinning line.
        val firstAiringAfterShowSection = state.layoutInfo.visibleItemsInfo.firstOrNull {
            list[it.index] is ListItem.Airing && it.offset + it.size >= showSectionEnd
        }

        // Finds the first visible season header at or below the pinning line. Its position drives
        // how far the pinned header slides and how much it fades.
        val nextHeader = state.layoutInfo.visibleItemsInfo.firstOrNull {
            list[it.index] is ListItem.SectionHeader && it.offset + it.size >= showSectionEnd
        }

        // This is the season before the airing's season, floored at 0, and it is used when the
        // airing lies wholly below the line.
        val airingSectionIndex = firstAiringAfterShowSection?.let { airingInfo ->
            max(0, (list[airingInfo.index] as ListItem.Airing).sectionIndex - 1)
        }

        // If the airing straddles the line (its top at or above showSectionEnd), its own season is
        // current; otherwise the previous season is. With no such airing the current season is 0.
        // For example, an airing of season 2 with its top at 520 and a line at 500 makes season 1
        // current.
        val currentSectionIndex = firstAiringAfterShowSection?.let { airingInfo ->
            val airing = list[airingInfo.index] as ListItem.Airing
            if (airingInfo.offset <= showSectionEnd) airing.sectionIndex else airingSectionIndex ?: 0
        } ?: 0

        // Finds the first visible header of a later season, which is drawn as the incoming header
        // beneath the pinned one.
        val nextAiringHeader = state.layoutInfo.visibleItemsInfo.firstOrNull {
            val item = list[it.index]
            item is ListItem.SectionHeader && item.sectionIndex > currentSectionIndex
        }

        val subSection = showDataAiringSectionedList.getSection(currentSectionIndex)

        // True only when the header reaching the line belongs to a different season from the
        // current one; false when there is no such header.
        val nextHeaderIsNextAiringHeader = nextHeader?.let {
            (list[it.index] as ListItem.SectionHeader).sectionIndex != currentSectionIndex
        } ?: false

        val subSectionOffset = when {
            // The pinned header moves up by as far as the next header's top has crossed the line.
            // For example, showSectionEnd 500 and a header offset of 480 give -20.
            nextHeaderIsNextAiringHeader -> -max(0, showSectionEnd - nextHeader!!.offset)
            else -> 0
        }

        val subSectionAlpha = when {
            nextHeaderIsNextAiringHeader -> {
                // is going out of view
                val reverseProgress = 1f - nextHeader!!.let { -subSectionOffset / (it.size / 2f) }
                max(0f, reverseProgress)
            }
            else -> 1f
        }

        val subSectionNextOffset =
            if (nextAiringHeader != null && (list[nextAiringHeader.index]
                    as ListItem.SectionHeader).sectionIndex > currentSectionIndex
            )
                nextAiringHeader.offset + nextAiringHeader.size - showSectionEnd else 0
        // The pinned area is skipped only when there is exactly one season and its localized title
        // is blank or missing.
        if (showDataAiringSectionedList.sectionCount != 1
            || subSection.value?.title?.orNull()?.getLocalizedString(LocalView.current.context)
                .orEmpty().isNotBlank()
        ) Box(
            modifier = Modifier.clipToBounds(),
            contentAlignment = Alignment.TopStart
        ) {
            SeasonHeader(
                section = subSection,
                yOffsetPx = subSectionOffset,
                alpha = subSectionAlpha
            )
            // The incoming header is drawn only while the pinned one is actually being pushed,
            // that is, while its offset is nonzero.
            if (nextAiringHeader != null && subSectionOffset != 0)
                SeasonHeader(
                    section = (list[nextAiringHeader.index] as ListItem.SectionHeader).section,
                    yOffsetPx = subSectionNextOffset
                )
        }
    }

    @Composable
    private fun SeasonHeader(
        modifier: Modifier = Modifier,
        section: Section<com.raltania.tablo.viewmodel.leanback.guide.Season,
                LoadResult<GuideAiringData>>,
        yOffsetPx: Int = 0, alpha: Float = 1f
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .padding(start = startPadding, end = endPadding)
                .offset(y = LocalDensity.current.run { yOffsetPx.toDp() })
                .alpha(alpha)
                .composed { SeasonHeaderFactory(modifier) }
        ) {
            Text(
                modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
                text = section.value?.title?.orNull()?.getLocalizedString(
                            LocalView.current.context
                        ).orEmpty(),
                style = MaterialTheme.typography.body1
            )
        }
    }

    @Composable
    internal fun SectionHeaderRow(item: ListItem.SectionHeader) {
        // The first season gets an empty box in the list instead of a header row; later seasons
        // get a full SeasonHeader.
        if (item.sectionIndex == 0) Box(contentAlignment = Alignment.TopStart) { } else SeasonHeader(section = item.section)
    }

    @Composable
    internal fun AiringRow(
        item: ListItem.Airing,
        onAiringCellClicked: (ListItem.Airing) -> Unit = airingRowDefaultCellClicked,
        onResolveAiringConflictRequested: (ObjectPath) -> Unit = airingRowDefaultResolveRequested
    ) {
        // The 4dp padding on the outer box spaces the rows apart, while the rounded surface inside
        // takes the click.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = AiringRowOnClick(onAiringCellClicked, item)
                    ),
                shape = RoundedCornerShape(5.dp)
            ) {
                AiringRowContent(item, onResolveAiringConflictRequested)
            }
        }
    }

    @Composable
    internal fun AiringRecButton(
        item: ListItem.Airing,
        data: GuideAiringData,
        onResolveConflictRequested: (ObjectPath) -> Unit
    ) {
        // This flag opens and closes the conflict dropdown, and the same state object is shared
        // with the click handler and the dropdown.
        val showOptions = remember { mutableStateOf(false) }
        // The schedule action is created once per airing path and is rebuilt only when the path
        // changes.
        val scheduleAction = remember(data.airingPath) {
            viewModel.updateScheduleActionForAiring(data.airingPath)
        }
        // The background color animates toward the color for the airing's schedule state: faded
        // blue for NONE, orange for SCHEDULED and red for CONFLICT.
        val backgroundColor: Color by animateColorAsState(
            when (data.scheduleState) {
                AiringScheduleState.NONE -> tabloFadedBlue
                AiringScheduleState.SCHEDULED -> tabloFillOrange
                AiringScheduleState.CONFLICT -> tabloFillRed
            }
        )
        val buttonColors = ButtonDefaults
            .buttonColors(
                backgroundColor = backgroundColor,
                contentColor = Color.White
            )
        val customContentPadding = PaddingValues(
            start = 8.dp,
            top = 4.dp,
            end = 8.dp,
            bottom = 4.dp
        )
        ActionButton(
            action = scheduleAction,
            onClick = AiringRecButtonOnClick(
                data,
                showOptions,
                scheduleAction
            ),
            modifier = Modifier.defaultMinSize(minWidth = 1.dp, minHeight = 1.dp),
            colors = buttonColors,
            contentPadding = customContentPadding
        ) {
            // The dropdown is placed inside the button content, so it anchors to the button; it
            // opens only when showOptions becomes true.
            AiringRecButtonConflictDropDown(
                item,
                showOptions,
                AiringRecButtonScheduleChange(scheduleAction),
                onResolveConflictRequested
            )
            Text(
                text = recordShort.toUpperCase(Locale.current),
                style = MaterialTheme.typography.caption
            )
        }
    }

    @Composable
    fun AiringRecButtonConflictDropDown(
        item: ListItem.Airing,
        expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
        onAiringScheduleChangeRequested: (Boolean) -> Unit,
        onResolveConflictRequested: (ObjectPath) -> Unit
    ) {
        // When no state is passed in, the dropdown keeps its own remembered flag, and the dismiss
        // handler is rebuilt only when that state object changes.
        DropdownMenu(
            expanded = expandedState.value,
            onDismissRequest = remember(expandedState) { AiringRecButtonDismissRequest(expandedState) }
        ) {
            AiringRecButtonConflictDropDownContent(
                item,
                onResolveConflictRequested,
                onAiringScheduleChangeRequested,
                expandedState
            )
        }
    }

    @Composable
    internal fun AiringRowTitleLine(
        title: String,
        qualifiers: Qualifiers
    ) {
        // ConstraintLayout spans the full width, and its scope is passed on so the title and
        // qualifiers can be constrained against each other.
        ConstraintLayout(Modifier.fillMaxWidth()) {
            AiringRowTitleLineContent(this, title, qualifiers)
        }
    }

    @Composable
    internal fun AiringRowSubtitleLine(
        subtitle: String
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Every text inside the subtitle line defaults to a light-weight caption style unless
            // it sets its own.
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography
                    .caption
                    .copy(fontWeight = FontWeight.Light)
            ) {
                AiringRowSubtitleLineContent(subtitle)
            }
        }
    }

    @Composable
    internal fun AiringQualifierLive(modifier: Modifier = Modifier) =
        AiringQualifier(modifier, live.toUpperCase(Locale.current))

    @Composable
    internal fun AiringQualifierNew(modifier: Modifier = Modifier) =
        AiringQualifier(modifier, new.toUpperCase(Locale.current))

    @Composable
    private fun AiringQualifier(
        modifier: Modifier = Modifier,
        text: String = ""
    ) {
        // The background is drawn first and the padding is inside it, so the chip's gray fill
        // includes that padding. The caller's modifier is chained last and applies inside the
        // padded chip.
        Text(
            text = text,
            modifier = Modifier
                .background(gray40, RoundedCornerShape(4.dp))
                .padding(horizontal = 4.dp, vertical = 2.dp)
                .then(modifier),
            color = Color.White,
            style = MaterialTheme.typography
                .overline
                .copy(fontWeight = FontWeight.Medium)
        )
    }

    @Composable
    private fun renderErrorView(state: GuideShowDetailsVMMobile.State.Error) {

    }

    /* -------------------------------------------------------------------------------------------
     * Nested classes & types
     * -------------------------------------------------------------------------------------------*/

    @Suppress("UNUSED")
    sealed class ListItem {
        /**
         * Each item has a string key that the list uses to track it; ShowSectionPinnedSeason
         * matches the show section by this key.
         */
        abstract val key: String

        /**
         * The key is a constructor parameter with a default, so it counts toward data-class
         * equality. For example, section 3 gets the prefix followed by 3.
         */
        data class SectionHeader(
            val sectionIndex: Int,
            val section: Section<com.raltania.tablo.viewmodel.leanback.guide.Season,
                    LoadResult<GuideAiringData>>,
            override val key: String = "$KEY_PREFIX_SECTION_ITEM$sectionIndex"
        ) : ListItem()

        data class Airing(
            val sectionIndex: Int,
            val itemIndex: Int,
            val airing: LoadResult<GuideAiringData>
        ) : ListItem() {
            /**
             * The key is declared in the class body, so it isn't part of equals or hashCode. For
             * example, item 2 of section 1 gets the prefix followed by _2_1.
             */
            override val key: String = "${KEY_PREFIX_AIRING_ITEM}_${itemIndex}_$sectionIndex"
        }

        object ShowSection : ListItem() {
            /**
             * This fixed key is what the pinned-season logic searches the visible items for.
             */
            override val key: String = KEY_SHOW_SECTION
        }

        object ShowImageSpacer : ListItem() {
            /**
             * This key marks the leading spacer whose scroll offset drives the poster height.
             */
            override val key: String = KEY_SHOW_IMAGE_SPACER
        }
    }
}
