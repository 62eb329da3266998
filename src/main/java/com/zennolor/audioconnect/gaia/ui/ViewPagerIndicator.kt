/*
 * A centred horizontal row of page dots. setCount rebuilds one Indicator child per page and starts
 * with none selected. setCurrentPosition then leaves only the dot at the given index enabled, so
 * the enabled state marks the current page.
 */
package com.zennolor.audioconnect.gaia.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import com.zennolor.audioconnect.R

class ViewPagerIndicator : LinearLayout {
	constructor(context: Context) : this(context, null)
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		orientation = HORIZONTAL
		gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
	}

	/**
	 * This must match the child count, because setCurrentPosition casts each child below this
	 * index to Indicator.
	 */
	private var mCount: Int = 0

	fun setCount(count: Int) {
		mCount = count
		removeAllViews()
		for (i in 0 until count) {
			addView(Indicator(context))
		}
		// -1 matches no index, so all dots start disabled until a real position is set.
		setCurrentPosition(-1)
	}

	fun setCurrentPosition(position: Int) {
		for (i in 0 until mCount) {
			(getChildAt(i) as Indicator).isEnabled = i == position
		}
	}

	inner class Indicator : Button {
		constructor(context: Context) : super(context) {
			init()
		}
		constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
			init()
		}
		private fun init() {
			// Each dot is a square of size_indicator pixels with margin_indicator on both sides;
			// it is neither focusable nor clickable, so it only displays state.
			val sizeIndicator = resources.getDimensionPixelSize(R.dimen.size_indicator)
			val marginIndicator = resources.getDimensionPixelSize(R.dimen.margin_indicator)
			layoutParams = LinearLayout.LayoutParams(sizeIndicator, sizeIndicator).apply {
				leftMargin = marginIndicator
				rightMargin = marginIndicator
			}
			setBackgroundResource(R.drawable.pager_indicator)
			isFocusable = false
			isClickable = false
			isEnabled = false
		}
	}
}
