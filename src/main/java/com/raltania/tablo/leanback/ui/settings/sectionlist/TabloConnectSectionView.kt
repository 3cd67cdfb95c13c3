/*
 * Shows a settings section with a pairing-status row, a remote-streaming-quality row and a centred
 * read-only note, and keeps them in step with the section's view data. onInit builds the rows
 * once, and each onBindSection copies viewData into the row texts. Only a non-update bind replaces
 * the Rx subscriptions that open a bitrate picker from the quality row and pass the chosen value
 * to the section's action. Vertical focus movement between the two rows is handled by a
 * ChildFocusHelper that follows the view's window attach and detach.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.dialogs.OptionSelectDialog
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.KeyValueLabelRowView
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ModalButtonRowView
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.leanback.settings2.sections.TabloConnectSection

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

import kotlin.math.max

class TabloConnectSectionView : SectionView<TabloConnectSection> {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    private lateinit var pairingStatusRow: KeyValueLabelRowView

    private lateinit var updateRemotePlaybackBitrateRow: ModalButtonRowView

    private lateinit var configurationNote: TextView

    /**
     * Replaced on every bind. The deferred dialog code reads it when it runs, so the picker always
     * shows the most recently bound bitrate and options.
     */
    private lateinit var viewData: TabloConnectSection.ViewData

    // region Focus
    private val focusHelper by lazy {
        // The delegate reads the lateinit rows each time it is called, so it must not be asked for
        // focus candidates before onInit has assigned them.
        ChildFocusHelper(this, ChildFocusHelper.Delegate {
            ChildFocusHelper.filterStrictlyFocusable(
                listOf(
                    pairingStatusRow,
                    updateRemotePlaybackBitrateRow
                )
            )
        }).apply {
            this.orientation = ChildFocusHelper.Orientation.VERTICAL
            this.setAllowSameOrientationExitNavigation(true)
        }
    }
    // endregion

    // region SectionView

    private var disposable: CompositeDisposable? = null

    override fun onInit() {
        pairingStatusRow = addKeyValueLabelRow().apply {
            setKeyText(context.getString(R.string.settings_tablo_connect_pairing_status_label))
        }

        updateRemotePlaybackBitrateRow = addModalButtonRow().apply {
            setStartLabelText("Remote Streaming Quality") // TODO: Localize
            setHintMessage(getString(R.string.settings_tablo_connect_streaming_bitrate_help_message))
        }

        val label = AppCompatTextView(context).apply {
            setTextColor(context.colorCompat(R.color.tablo_text_light_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.common_font_size_detail))
            typeface = ResourcesCompat.getFont(context, R.font.common_body_font)
            textAlignment = View.TEXT_ALIGNMENT_CENTER

            setHtml(
                "For configuration and additional settings visit <br/>" +
                        "<strong>http://settings.example/</strong>"
            )
        }
        configurationNote = addNonInteractableView(label) as TextView
    }

    override fun onBindSection(section: TabloConnectSection, isUpdate: Boolean): Disposable {
        viewData = section.viewData

        // Updates keep the existing subscriptions and only refresh texts, so the click handler is
        // not bound twice for the same view.
        if (!isUpdate) {
            // Disposes the previous bind's subscriptions before creating new ones, so a rebound
            // view never runs two click handlers.
            disposable?.dispose()
            disposable = setupBindings()
        }

        // region ViewData Bindings
        pairingStatusRow.setValueText(
            context.getString(
                if (viewData.isPaired) R.string.settings_tablo_connect_pairing_status_paired
                else R.string.settings_tablo_connect_pairing_status_not_paired
            )
        )

        pairingStatusRow.setHintMessage(
            context.getString(
                if (viewData.isPaired) R.string.settings_tablo_connect_pairing_status_help_message_paired
                else R.string.settings_tablo_connect_pairing_status_help_message_not_paired
            )
        )

        // Shows the current bitrate in the row's end label, for example 2500 as "2.5 Mbps", using
        // the same formatter as the picker options.
        val currentBitrateLabel = formatBitrateLabel(viewData.remotePlaybackBitrate)
        updateRemotePlaybackBitrateRow.setEndLabelText(currentBitrateLabel)

        // endregion

        return disposable ?: CompositeDisposable()
    }
    // endregion

    // region Bindings

    private fun setupBindings() = compositeDisposable {
        +bindUpdateRemoteBitrateAction()
    }

    // endregion

    // region Update Remote Bitrate

    private fun bindUpdateRemoteBitrateAction(): Disposable {
        // The action is captured once per setupBindings call, so a different action object
        // arriving in an update bind is not used until the next non-update bind.
        val action = viewData.updateRemotePlaybackBitrateAction.action
        val vmAction = VMAction0 {
            // defer builds the dialog only when the click action subscribes, so it reads the
            // viewData current at click time rather than at bind time.
            Observable.defer {
                val dialog = createSelectBitrateDialog(
                    title = getString(R.string.settings_tablo_connect_streaming_bitrate_dialog_title),
                    message = getString(R.string.settings_tablo_connect_streaming_bitrate_dialog_body),
                    currentBitrate = viewData.remotePlaybackBitrate,
                    availableBitrates = viewData.availableBitrates
                )

                // switchMap runs the section's action with each bitrate the dialog emits and drops
                // a still-running execution when a newer selection arrives.
                dialog.display().switchMap { newBitrate ->
                    action.execute(newBitrate)
                }
            }.subscribeOn(AndroidSchedulers.mainThread())
        }

        // Both the click binding and the enabled-state binding are returned together, so disposing
        // the section's disposable removes them as one unit.
        return CompositeDisposable(
            VMActions.bindClickAction0(vmAction, updateRemotePlaybackBitrateRow),
            vmAction.bindEnabled(action.isEnabled)
        )
    }

    private fun createSelectBitrateDialog(
        title: String,
        message: String,
        currentBitrate: Int,
        availableBitrates: List<Int>
    ): OptionSelectDialog<Int> {
        // indexOf returns -1 when the current bitrate is not offered, and max clamps that to 0, so
        // the first option is preselected instead.
        val initialBitrateIdx = max(0, availableBitrates.indexOf(currentBitrate))
        // Each option label is formatted and the current one is marked, for example current 2500
        // gives "2.5 Mbps ✓" for that entry.
        return OptionSelectDialog(
            context,
            title,
            message,
            availableBitrates,
            initialBitrateIdx
        ) { bitrate ->
            formatBitrateLabel(bitrate) + (if (currentBitrate == bitrate) " ✓" else "")
        }
    }

    // endregion

    // region Utility
    private fun formatBitrateLabel(bitrate: Int) = if (bitrate >= TabloConnectSection.FULL_QUALITY_BITRATE) {
        "Full Quality" // TODO: Extract to string resources and Localize
    } else {
        // Assuming the value is below FULL_QUALITY_BITRATE: 720 uses basis 1, giving 720.0, then
        // "720 kbps". 2500 uses basis 1000, giving "2.5 Mbps". 8000 gives 8.0, then "8", then "8
        // Mbps (HD)".
        val unitsBasis = if (bitrate >= 1000) 1000f else 1f

        val bitrateInRelevantUnits = bitrate.toFloat() / unitsBasis

        // Hack to strip the ".0"
        val simpleBitrateStr = bitrateInRelevantUnits.toString().replace(Regex("\\.0$"), "")

        // The HD suffix depends only on the raw value being 4000 or more, independent of the unit
        // chosen above.
        val isHighDefinition = bitrate >= 4000

        val units = if (bitrate < 1000) "kbps" else "Mbps"

        simpleBitrateStr + " " + units + (if (isHighDefinition) " (HD)" else "")

        // TODO: Localize
    }
    // endregion

    // region View
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The helper's lifecycle hooks are called after super so they run with the view already
        // attached to or detached from the window.
        focusHelper.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        focusHelper.onDetachedFromWindow()
    }

    override fun focusSearch(focused: View?, direction: Int): View {
        val focusHelperSearchResult = focusHelper.focusSearch(focused, direction)
        // Uses the helper's choice of next focus target when it has one, and falls back to the
        // normal ViewGroup search when it returns null.
        return focusHelperSearchResult ?: super.focusSearch(focused, direction)
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Lets the helper place initial focus on one of the rows first, and defers to the default
        // descendant focus handling only when it declines.
        return if (focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            true
        } else {
            return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
        }
    }
    // endregion
}
