/*
 * A FrameLayout for storage maintenance: every constructor inflates the maintenance layout into
 * itself, so the same content appears whether the view is created in code or from XML.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage.maintenance

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.raltania.tablo.leanback.R

/**
 * This class shares its simple name with the view in the formatting package, so callers tell the
 * two apart by the package they import.
 */
class StorageFormatInProgressView : FrameLayout {

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.leanback_view_setup_storage_maintenance, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.leanback_view_setup_storage_maintenance, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.leanback_view_setup_storage_maintenance, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, R.layout.leanback_view_setup_storage_maintenance, this)
    }
}
