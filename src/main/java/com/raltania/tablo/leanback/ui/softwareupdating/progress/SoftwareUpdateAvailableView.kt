/*
 * Shows the software-update-available screen by inflating a layout into this FrameLayout. It
 * exposes the version text, the release notes and whether skipping is allowed as properties backed
 * by child views. Callers wire the later, start-update and refresh buttons to view-model actions
 * through the bind methods, and each returns the Disposable from VMActions.bindClick. Focus moves
 * through a ChildFocusHelper that steps vertically from the release-notes scroll container to the
 * button bar. The helper is attached and detached with the window, and focus is requested just
 * after attachment.
 */
package com.raltania.tablo.leanback.ui.softwareupdating.progress

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledActionButton
import com.raltania.tablo.leanback.ui.common.StyledButton
import com.raltania.tablo.leanback.ui.widgets.ButtonBarView
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.postDelayed
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable

class SoftwareUpdateAvailableView : FrameLayout {

    /**
     * Every constructor inflates the same layout before reading releaseNotesScrollContainer, so
     * the child looked up through the findView delegate exists when it is read. Making the
     * container focusable lets it take focus itself.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.leanback_fragment_software_update_available, this)
        releaseNotesScrollContainer.isFocusable = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.leanback_fragment_software_update_available, this)
        releaseNotesScrollContainer.isFocusable = true
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.leanback_fragment_software_update_available, this)
        releaseNotesScrollContainer.isFocusable = true
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context,
            attrs,
            defStyleAttr,
            defStyleRes) {
        inflate(context, R.layout.leanback_fragment_software_update_available, this)
        releaseNotesScrollContainer.isFocusable = true
    }

    private val versionView: TextView by this.findView(R.id.version)
    /**
     * This is internal because the focus helper's delegate below lists it.
     */
    internal val releaseNotesScrollContainer: ScrollView by this.findView(R.id.releaseNotesScrollContainer)
    private val releaseNotesView: TextView by this.findView(R.id.releaseNotes)

    /**
     * Reading returns the TextView's current text, so it reflects whatever was last set.
     */
    var version: String
        get() = versionView.text.toString()
        set(value) {
            versionView.text = value
        }

    var releaseNotes: String
        get() = releaseNotesView.text.toString()
        set(value) {
            releaseNotesView.text = value
        }

    internal val buttonBar: ButtonBarView by this.findView(R.id.buttonBarView)
    internal val laterButton: StyledButton by this.findView(R.id.later)
    private val startUpdateButton: StyledActionButton by this.findView(R.id.startUpdate)
    private val refreshButton: StyledActionButton by this.findView(R.id.refresh)

    /**
     * Skipping counts as allowed only when the later button is VISIBLE. Hiding it with GONE also
     * removes it from the layout.
     */
    var allowSkipUpdate: Boolean
        get() = laterButton.visibility == View.VISIBLE
        set(value) {
            laterButton.visibility = if (value) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

    /**
     * The action runs on defaultExecutor() when the button is clicked. Dispose of the result to
     * unbind it.
     */
    fun bindStartUpdateAction(action: VMAction0<Void>): Disposable =
            VMActions.bindClick(action, startUpdateButton, defaultExecutor())

    fun bindStartLaterAction(action: VMAction0<Void>): Disposable =
            VMActions.bindClick(action, laterButton, defaultExecutor())

    fun bindStartRefreshAction(action: VMAction0<Void>): Disposable =
            VMActions.bindClick(action, refreshButton, defaultExecutor())

    /**
     * The helper is built lazily on first use, after inflation. Its delegate lists the scroll
     * container before the button bar to match the vertical order, and laterButton is the
     * preferred first focus.
     */
    private val focusHelper: ChildFocusHelper by lazy {
        val helper = ChildFocusHelper(this, ChildFocusHelper.Delegate {
            listOf<ViewGroup>(
                    releaseNotesScrollContainer,
                    buttonBar)
        })
        helper.orientation = ChildFocusHelper.Orientation.VERTICAL
        helper.setPreferredInitialFocusView(laterButton)
        helper
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        focusHelper.onAttachedToWindow()

        // The 1 ms post defers the focus request until after the current attach pass, so the
        // request can reach onRequestFocusInDescendants and the helper's choice.
        this.postDelayed(1) {
            this.requestFocus()
        }
    }

    override fun onDetachedFromWindow() {
        // The helper is released before the superclass detaches, which is the reverse of the
        // attach order.
        focusHelper.onDetachedFromWindow()
        super.onDetachedFromWindow()
    }

    /**
     * All focus navigation from inside this view goes through the helper instead of the default
     * search.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        return focusHelper.focusSearch(focused, direction)
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // If the helper does not place focus, the default descendant search is used as a fallback.
        if (focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

}
