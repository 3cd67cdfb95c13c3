/*
 * A FrameLayout that fills itself with the format-in-progress layout: each of the four standard
 * view constructors inflates that same layout into this view as parent, so the content is present
 * whether the view is built in code or inflated from XML.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage.formatting

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.raltania.tablo.leanback.R

class StorageFormatInProgressView : FrameLayout {

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.leanback_view_setup_storage_format_in_progress, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.leanback_view_setup_storage_format_in_progress, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.leanback_view_setup_storage_format_in_progress, this)
    }

    /**
     * This constructor's FrameLayout super constructor needs API level 21 or later.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, R.layout.leanback_view_setup_storage_format_in_progress, this)
    }
}
