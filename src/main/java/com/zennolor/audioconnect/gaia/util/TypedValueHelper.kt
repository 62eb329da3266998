package com.zennolor.audioconnect.gaia.util

import android.content.Context
import android.util.TypedValue

object TypedValueHelper {

    /**
     * Dpをfloat型に変換する。
     *
     * @param context Context
     * @param dp Float
     * @return Float
     */
    fun floatValue(context: Context, dp: Float): Float {
        // dp is converted to pixels using the display density, for example 16 dp at density 2.0
        // gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context?.getResources()?.getDisplayMetrics())
    }

}
