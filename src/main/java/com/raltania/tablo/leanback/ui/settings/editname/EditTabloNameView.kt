/*
 * Wraps the name text field layout. The name text and the input listener are pass-throughs to a
 * StyledEditText, which is found by id on every access. Each constructor inflates the same layout
 * into this view. Focus entering the view goes to the input first. Focus search asks a
 * ChildFocusHelper, whose only candidate is the input, and falls back to the default search. The
 * helper is attached and detached along with the view.
 */
package com.raltania.tablo.leanback.ui.settings.editname

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.widgets.StyledEditText
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper

/**
 * Leanback view holding the [StyledEditText] used to edit the Tablo name.
 */
internal class EditTabloNameView : FrameLayout {

    /**
     * Looked up on every access with a non-null assertion. It throws NullPointerException if the
     * inflated layout has no R.id.name.
     */
    val nameInput: StyledEditText
        get() = findViewById<StyledEditText>(R.id.name)!!

    /**
     * Reading copies the current text to a String, and writing replaces the whole text.
     */
    var name: String
        get() = nameInput.text.toString()
        set(value) = nameInput.setText(value)

    var inputListener: StyledEditText.Listener?
        get() = nameInput.listener
        set(value) {
            nameInput.listener = value
        }
    
    /**
     * Created lazily, on first attach or focus search, so it is built after inflation.
     */
    private val focusHelper by lazy {
        ChildFocusHelper(this, ChildFocusHelper.Delegate {
            listOf(nameInput)
        })
    }

    constructor(context: Context) : super(context) {
        FrameLayout.inflate(context, R.layout.leanback_view_edit_tablo_name_fragment, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        FrameLayout.inflate(context, R.layout.leanback_view_edit_tablo_name_fragment, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        FrameLayout.inflate(context, R.layout.leanback_view_edit_tablo_name_fragment, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        FrameLayout.inflate(context, R.layout.leanback_view_edit_tablo_name_fragment, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The helper's lifetime follows this view's window attachment.
        focusHelper.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        focusHelper.onDetachedFromWindow()
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Focus entering the view goes to the input. Only if the input refuses does the default
        // search over descendants run.
        if (nameInput.requestFocus(direction, previouslyFocusedRect)) {
            return true
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // A null result from the helper leaves the choice to the normal FrameLayout search.
        return  focusHelper.focusSearch(focused, direction)
                ?: super.focusSearch(focused, direction)
    }
}
