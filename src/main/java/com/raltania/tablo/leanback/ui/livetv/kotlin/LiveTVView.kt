/*
 * Inflates a layout holding a details view and a schedule view, then sends focus searches and
 * initial focus requests through a ChildFocusHelper before using the FrameLayout defaults. The
 * helper gets only the schedule view as a candidate and uses vertical orientation. Each of the
 * four constructors repeats the same setup.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.livetv.kotlin.details.LiveTVDetailsView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleView
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.ui.findView

class LiveTVView : FrameLayout {

	companion object {
		private val LAYOUT_RESOURCE_ID = R.layout.leanback_fragment_livetv
	}


	/**
	 * Both views are looked up by id from the inflated layout, so they can be used only after
	 * inflate runs in a constructor.
	 */
	private val detailsView: LiveTVDetailsView by findView(R.id.details)
	private val scheduleView: ScheduleView by findView(R.id.schedule)

	private val focusHelper: ChildFocusHelper

	constructor(context: Context) : super(context) {
		inflate(getContext(), LAYOUT_RESOURCE_ID, this)
		// The schedule view is passed inside a lambda, so it is not read while the constructor
		// builds the helper.
		focusHelper = ChildFocusHelper(this, { listOf(scheduleView) })
		focusHelper.orientation = ChildFocusHelper.Orientation.VERTICAL
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		inflate(getContext(), LAYOUT_RESOURCE_ID, this)
		focusHelper = ChildFocusHelper(this, { listOf(scheduleView) })
		focusHelper.orientation = ChildFocusHelper.Orientation.VERTICAL
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
		inflate(getContext(), LAYOUT_RESOURCE_ID, this)
		focusHelper = ChildFocusHelper(this, { listOf(scheduleView) })
		focusHelper.orientation = ChildFocusHelper.Orientation.VERTICAL
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
		inflate(getContext(), LAYOUT_RESOURCE_ID, this)
		focusHelper = ChildFocusHelper(this, { listOf(scheduleView) })
		focusHelper.orientation = ChildFocusHelper.Orientation.VERTICAL
	}


	override fun focusSearch(focused: View?, direction: Int): View {
		// A null result from the helper falls back to the normal FrameLayout search.
		return focusHelper.focusSearch(focused, direction) ?: super.focusSearch(focused, direction)
	}

	override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
		// A true result from the helper ends the request. Otherwise the standard descendant focus
		// handling runs.
		if (focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) return true
		return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
	}

}
