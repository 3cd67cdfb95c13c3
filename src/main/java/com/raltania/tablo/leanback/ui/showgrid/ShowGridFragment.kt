/*
 * Base fragment for grids of shows, generic over the show data type. onCreateView creates a
 * ShowGridFragmentView, and the protected setters pass subclass data straight through to it. In
 * onViewCreated, subclasses supply a title breadcrumb and an empty-list message through abstract
 * hooks, and both are checked before they reach the view. It also picks a throttle interval from
 * whether the platform supports fast alpha compositing. Every setter and actionButton depends on
 * fragmentView, so they must not be used before onCreateView.
 */
package com.raltania.tablo.leanback.ui.showgrid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltania.common.HtmlCompat
import com.raltania.common.collections.ListUtil
import com.raltania.common.platform.Platform
import com.raltania.common.platform.PlatformFeature
import com.raltania.tablo.leanback.ui.common.LeanbackFragment
import com.raltania.tablo.leanback.ui.common.StyledButton
import com.raltania.tablo.viewmodel.localization.Localizable
import com.raltania.tablo.viewmodel.localization.LocalizedString
import com.raltania.tablo.viewmodel.quickjumpbar.QuickJumpBarItemViewData
import com.raltania.tablo.viewmodel.showgrid.ShowElementViewData

abstract class ShowGridFragment<ShowViewDataType : ShowElementViewData> : LeanbackFragment() {

    /**
     * Both intervals are in milliseconds: 3000 (3 s) where fast alpha compositing is supported,
     * and 10000 (10 s) otherwise. getThrottleIntervalMs chooses between them.
     */
    companion object {
        const val SHOW_LIST_THROTTLE_INTERVAL_MS = 3000L
        const val SHOW_LIST_THROTTLE_INTERVAL_MS_SLOW_DEVICES = 10000L
    }

    private lateinit var fragmentView : ShowGridFragmentView<ShowViewDataType>

    /**
     * The getter reads through fragmentView on every call, so touching it before onCreateView
     * throws UninitializedPropertyAccessException.
     */
    protected val actionButton: StyledButton
        get() = fragmentView.getActionButton()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        fragmentView = ShowGridFragmentView(inflater.context)
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The subclass hooks are called only here, after the view exists. An empty breadcrumb
        // fails fast with an IllegalArgumentException whose message includes the list's text.
        val titleBreadcrumb = onCreateTitleBreadcrumb()
        if (titleBreadcrumb.isEmpty()) {
            throw IllegalArgumentException(
                    "Title breadcrumb must have at least one element: '" +
                            ListUtil.toString(titleBreadcrumb) + "'")
        }

        // The message is resolved against the fragment's context and then parsed as HTML, so it
        // may contain markup. An empty resolved string is rejected before it can be shown.
        val emptyListMessage = onCreateEmptyListMessage().getLocalizedString(context)
        if (emptyListMessage.isEmpty()) {
            throw IllegalArgumentException("EmptyListMessage must not be empty.")
        }

        fragmentView.setTitleBreadcrumb(titleBreadcrumb)
        fragmentView.setEmptyListMessage(HtmlCompat.fromHtml(emptyListMessage))
    }

    protected fun setQuickJumpBarViewData(viewData: List<QuickJumpBarItemViewData>) {
        fragmentView.setQuickJumpBarViewData(viewData)
    }

    protected fun setShowGridViewData(viewDataList: List<ShowViewDataType>) {
        fragmentView.setShowGridViewData(viewDataList)
    }

    protected fun setShowGridAdapter(adapter: ShowGridViewAdapter<ShowViewDataType>) {
        fragmentView.setShowGridAdapter(adapter)
    }

    /**
     * For example, on a platform without FAST_ALPHA_COMPOSITING this returns 10000, while a
     * supporting platform gets 3000.
     */
    protected fun getThrottleIntervalMs(): Long {
        return if (supportFastAlphaComposition()) {
            SHOW_LIST_THROTTLE_INTERVAL_MS
        } else {
            SHOW_LIST_THROTTLE_INTERVAL_MS_SLOW_DEVICES
        }
    }

    private fun supportFastAlphaComposition(): Boolean {
        return Platform.currentPlatform().supportsFeature(PlatformFeature.FAST_ALPHA_COMPOSITING)
    }

    /**
     * Must return at least one element. An empty list makes onViewCreated throw.
     */
    protected abstract fun onCreateTitleBreadcrumb(): List<LocalizedString>

    /**
     * The localized text must not be empty, or onViewCreated throws.
     */
    protected abstract fun onCreateEmptyListMessage(): Localizable
}
