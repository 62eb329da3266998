/*
 * A TextView that always draws its text underlined: every constructor calls init, which adds the
 * underline paint flag.
 */
package com.zennolor.audioconnect.gaia.ui

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView

class UnderlineTextView : TextView {

	constructor(context: Context) : super(context) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		init()
	}

	private fun init() {
		// ORing keeps whatever paint flags are already set.
		paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
	}
}
