/*
 * Renders the "about this client" settings section as three key/value rows: application version,
 * platform model and platform version. onInit creates the rows and sets their fixed labels.
 * onBindSection copies the matching values from the section's viewData. Because the rows are
 * lateinit, onInit must run before binding or focus handling touches them. A lazy ChildFocusHelper
 * steers focus vertically among the rows. When the helper finds no target, focus search and
 * initial focus fall back to the base view.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.raltania.common.platform.Platform
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.KeyValueLabelRowView
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.viewmodel.leanback.settings2.sections.AboutClientSection
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

class AboutClientSectionView : SectionView<AboutClientSection> {

    /**
     * Re-queried from Platform.currentPlatform() on every read, with no caching.
     */
    private val platformName: String
        get() = Platform.currentPlatform().getPlatformName()

    override fun onInit() {
        applicationVersionRow = addKeyValueLabelRow().apply {
            setKeyText(getString(R.string.settings_about_client_application_version_label))
        }

        // The model label is a format string that receives the platform name, so the key text
        // names the current platform.
        platformModelRow = addKeyValueLabelRow().apply {
            setKeyText(
                context.getString(
                    R.string.settings_about_client_platform_model_label,
                    platformName
                )
            )
        }

        platformVersionRow = addKeyValueLabelRow().apply {
            setKeyText(context.getString(R.string.settings_about_client_platform_version_label))
        }
    }

    /**
     * Only copies three strings into the rows, and isUpdate is ignored. The returned
     * CompositeDisposable is empty because nothing is subscribed.
     */
    override fun onBindSection(section: AboutClientSection, isUpdate: Boolean): Disposable {
        section.viewData.apply {
            applicationVersionRow.setValueText(applicationVersion)
            platformModelRow.setValueText(platformModel)
            platformVersionRow.setValueText(platformVersion)
        }

        return CompositeDisposable()
    }

    /**
     * Assigned in onInit. Reading any of these rows before onInit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var applicationVersionRow: KeyValueLabelRowView
    lateinit var platformModelRow: KeyValueLabelRowView
    lateinit var platformVersionRow: KeyValueLabelRowView

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    /**
     * The supplier passes the three rows through filterStrictlyFocusable, so only rows that pass
     * that filter become focus candidates.
     */
    private val focusHelper by lazy {
        ChildFocusHelper(this, {
            ChildFocusHelper.filterStrictlyFocusable(listOf(applicationVersionRow, platformModelRow, platformVersionRow))
        }).apply {
            orientation = ChildFocusHelper.Orientation.VERTICAL
            setAllowSameOrientationExitNavigation(true)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        focusHelper.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        focusHelper.onDetachedFromWindow()
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // When the helper returns null, the base view's normal focus search decides.
        return focusHelper.focusSearch(focused, direction) ?: super.focusSearch(focused, direction)
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }
}
