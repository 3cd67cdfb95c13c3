/*
 * Hosts the manual-program editor form: it inflates one layout and exposes each row's label, value
 * and hint text as string properties, and it wires click handlers and view-model actions to the
 * rows and buttons. While attached, it watches global focus changes. When focus lands inside it or
 * is cleared, the nearest SectionRow around the focused view decides which hint text and image
 * fill the shared description area. Focus movement between rows goes through a ChildFocusHelper,
 * which must be told of attach and detach. Per-row image ids and descriptions are read only when
 * focus changes or when updateImagesAndDescriptions is called.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledActionButton
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ActionableStatusRowView
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ModalButtonRowView
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.SectionRow
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.model.objects.guide.GuideManualProgram
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.isChildOf
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.ui.util.ViewUtil
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable

import kotlin.jvm.JvmOverloads

class ManualProgramEditorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * These properties resolve through the findView delegate against the views that init inflates,
     * so none of them should be read from code that runs before that inflation.
     */
    private val titleInput: ActionableStatusRowView by findView(R.id.titleInput)
    private val channelView: ModalButtonRowView by findView(R.id.channel)
    private val frequencyView: ModalButtonRowView by findView(R.id.frequency)
    private val dateView: ModalButtonRowView by findView(R.id.days)
    private val timeView: ModalButtonRowView by findView(R.id.time)
    private val keepRuleView: ModalButtonRowView by findView(R.id.keep)
    private val createDeleteButtonLayout: ViewGroup by findView(R.id.createDeleteButtonLayout)
    private val createButton: StyledActionButton by findView(R.id.create)
    private val deleteButton: StyledActionButton by findView(R.id.delete)
    private val optionImage: ImageView by findView(R.id.option_image)
    private val optionDescription: TextView by findView(R.id.option_description)

    var titleLabel: String
        get() = titleInput.labelText
        set(title) {
            titleInput.labelText = title
        }

    /**
     * The date row shows its caption on the start label, and every row shows its chosen value on
     * the end label (see date below).
     */
    var dateLabel: String
        get() = dateView.startLabelText
        set(dateLabel) {
            dateView.startLabelText = dateLabel
        }

    var saveActionLabel: String
        get() = createButton.text.toString()
        set(saveText) {
            createButton.text = saveText
        }

    var title: String
        get() {
            return titleInput.valueText
        }
        set(title) {
            titleInput.valueText = title
        }

    var channel: String
        get() = channelView.endLabelText
        set(channel) {
            channelView.endLabelText = channel
        }

    var frequency: String
        get() = frequencyView.endLabelText
        set(frequency) {
            frequencyView.endLabelText = frequency
        }

    var date: String
        get() = dateView.endLabelText
        set(date) {
            dateView.endLabelText = date
        }

    var time: String
        get() = timeView.endLabelText
        set(time) {
            timeView.endLabelText = time
        }

    var keepRule: String
        get() = keepRuleView.endLabelText
        set(keepRule) {
            keepRuleView.endLabelText = keepRule
        }

    /**
     * GONE rather than INVISIBLE, so when not editing the delete button also takes no space in the
     * button layout.
     */
    var isEditing = false
        set(isEditing) {
            field = isEditing

            deleteButton.visibility = if (isEditing) View.VISIBLE else View.GONE
        }
    /**
     * A null image id, here and in the other option image fields, makes updateIconForFocusedChild
     * show the transparent drawable.
     */
    @DrawableRes
    var titleOptionImageResId: Int? = null
    var titleOptionDescription: String
        get() = titleInput.hintMessage
        set(description) {
            titleInput.hintMessage = description
        }
    @DrawableRes
    var channelOptionImageResId: Int? = null
    var channelOptionDescription: String
        get() = channelView.hintMessage
        set(description) {
            channelView.hintMessage = description
        }
    @DrawableRes
    var frequencyOptionImageResId: Int? = null
    var frequencyOptionDescription: String
        get() = frequencyView.hintMessage
        set(description) {
            frequencyView.hintMessage = description
        }
    @DrawableRes
    var dateOptionImageResId: Int? = null
    var dateOptionDescription: String
        get() = dateView.hintMessage
        set(description) {
            dateView.hintMessage = description
        }
    @DrawableRes
    var timeOptionImageResId: Int? = null
    var timeOptionDescription: String
        get() = timeView.hintMessage
        set(description) {
            timeView.hintMessage = description
        }
    @DrawableRes
    var keepRuleOptionImageResId: Int? = null
    var keepRuleOptionDescription: String
        get() = keepRuleView.hintMessage
        set(description) {
            keepRuleView.hintMessage = description
        }
    @DrawableRes
    var saveOptionImageResId: Int? = null
    /**
     * Unlike the row descriptions, this is a plain field. The create button is not a SectionRow
     * with its own hintMessage, so updateDescriptionForFocusedChild reads this value directly.
     */
    var saveActionDescription = ""

    /**
     * Lazy, so the delegate's list is not built before the views exist. The title row takes part
     * through its inner button, and the create and delete buttons take part as one target through
     * their shared layout. Targets are ordered top to bottom for vertical navigation.
     */
    private val focusHelper by lazy {
        ChildFocusHelper(this, ChildFocusHelper.Delegate {
            listOf(titleInput.button, channelView, frequencyView, dateView, timeView,
                    keepRuleView, createDeleteButtonLayout)
        }).apply {
            orientation = ChildFocusHelper.Orientation.VERTICAL
        }
    }

    /**
     * A null newFocus passes this guard, so clearing focus also clears the description and resets
     * the image to transparent.
     */
    private val globalFocusChangeListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
        if (newFocus != null && !newFocus.isChildOf(this)) {
            // the newly focused view lies outside this view so there's nothing we need to do
            return@OnGlobalFocusChangeListener
        }

        updateDescriptionForFocusedChild(newFocus)
        updateIconForFocusedChild(newFocus)
    }

    init {
        // Must run before any findView-backed property is touched, including the text alignment
        // call just below.
        inflate(context, R.layout.leanback_view_manual_program_editor, this)

        titleInput.setTextAlignment(TEXT_ALIGNMENT_VIEW_START)
    }

    /**
     * Each listener setter wraps the Kotlin lambda in the row's own click listener, and passing
     * null removes the current one.
     */
    fun setTitleClickListener(listener: (() -> Unit)?) = if (listener != null) {
        titleInput.setButtonClickListener { listener() }
    } else {
        titleInput.setButtonClickListener(null)
    }

    fun setChannelClickListener(listener: (() -> Unit)?) = if (listener != null) {
        channelView.setOnClickListener { listener() }
    } else {
        channelView.setOnClickListener(null)
    }

    fun setSchedulingFrequencyClickListener(listener: (() -> Unit)?) = if (listener != null) {
        frequencyView.setOnClickListener { listener() }
    } else {
        frequencyView.setOnClickListener(null)
    }

    fun setDateClickListener(listener: (() -> Unit)?) = if (listener != null) {
        dateView.setOnClickListener { listener() }
    } else {
        dateView.setOnClickListener(null)
    }

    fun setTimeClickListener(listener: (() -> Unit)?) = if (listener != null) {
        timeView.setOnClickListener { listener() }
    } else {
        timeView.setOnClickListener(null)
    }

    fun setKeepRuleClickListener(listener: (() -> Unit)?) = if (listener != null) {
        keepRuleView.setOnClickListener { listener() }
    } else {
        keepRuleView.setOnClickListener(null)
    }

    fun setCreateButtonClickListener(listener: (() -> Unit)?) = if (listener != null) {
        createButton.setOnClickListener { listener() }
    } else {
        createButton.setOnClickListener(null)
    }

    /**
     * The caller owns the returned Disposable and should dispose it to undo the binding. The
     * executor is handed to VMActions.bindClick unchanged and decides how the action runs.
     */
    fun bindSaveAction(saveAction: VMAction0<GuideManualProgram>,
                       executor: (VMAction0<GuideManualProgram>) -> Disposable): Disposable =
            VMActions.bindClick(saveAction, createButton, executor)

    fun bindDeleteAction(deleteAction: VMAction0<Nothing>,
                         executor: (VMAction0<Nothing>) -> Disposable): Disposable =
            VMActions.bindClick(deleteAction, deleteButton, executor)

    /**
     * The listener is registered only while attached, and onDetachedFromWindow removes it in
     * reverse order. Without the removal, a detached editor would keep reacting to focus in the
     * tree it left.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        focusHelper.onAttachedToWindow()

        viewTreeObserver.addOnGlobalFocusChangeListener(globalFocusChangeListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(globalFocusChangeListener)

        focusHelper.onDetachedFromWindow()

        super.onDetachedFromWindow()
    }

    /**
     * Every focus search is answered by the helper, with no fallback to the FrameLayout behaviour.
     */
    override fun focusSearch(focused: View?, direction: Int) =
            focusHelper.focusSearch(focused, direction)

    /**
     * The helper gets the first chance to place focus, and the default descendant search is used
     * only when it reports false.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?) =
            if (focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) true else
                super.onRequestFocusInDescendants(direction, previouslyFocusedRect)

    /**
     * Call this after changing image ids or descriptions while focus is already inside, because
     * the global listener fires only when focus moves.
     */
    fun updateImagesAndDescriptions() {
        val focusedChild = ViewUtil.findFocusedChild(this)

        updateDescriptionForFocusedChild(focusedChild)
        updateIconForFocusedChild(focusedChild)
    }

    /**
     * Walks up from the focused view to the nearest SectionRow and shows its hintMessage. For
     * example, focus on the title row's button resolves to titleInput and shows
     * titleOptionDescription. With no child or no enclosing row, the text is empty. The create
     * button then overrides this with saveActionDescription.
     */
    private fun updateDescriptionForFocusedChild(child: View?) {
        val sectionRow = child?.let {
            ViewUtil.findFirstParentWithInterface(it, SectionRow::class.java)
        }

        optionDescription.text = sectionRow?.hintMessage ?: ""
        if (child == createButton) {
            optionDescription.text = saveActionDescription
        }
    }

    /**
     * Matches the enclosing row by identity to its image field. For example, focus in the channel
     * row with channelOptionImageResId still null falls through the elvis to the transparent
     * drawable. The create button maps to saveOptionImageResId, and any other focus also ends up
     * transparent.
     */
    private fun updateIconForFocusedChild(child: View?) {
        val sectionRow = child?.let {
            ViewUtil.findFirstParentWithInterface(it, SectionRow::class.java)
        }

        @DrawableRes
        val imageResId = when (sectionRow) {
            titleInput -> titleOptionImageResId
            channelView -> channelOptionImageResId
            frequencyView -> frequencyOptionImageResId
            dateView -> dateOptionImageResId
            timeView -> timeOptionImageResId
            keepRuleView -> keepRuleOptionImageResId
            else ->
                if (child == createButton) saveOptionImageResId
                else null
        } ?: R.drawable.drawable_transparent

        // Always gets a non-null id, so the image view is never left showing the previous row's
        // icon.
        optionImage.setImageResource(imageResId)
    }
}
