/*
 * A two-slice donut chart that shows a battery level as a charged share and the rest of 100. Both
 * constructors run create, which styles the chart and seeds it with 0. refresh swaps the data
 * through setData, redraws and replays a two-second animation.
 */
package com.zennolor.audioconnect.gaia.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.zennolor.audioconnect.R

class BatteryPieChart : PieChart {
    constructor(context: Context) : super(context) {
        create()
    }

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
        create()
    }

    private fun create() {
        isDrawHoleEnabled = true
        holeRadius = 85f
        setHoleColor(Color.TRANSPARENT)
        transparentCircleRadius = 55f
        // Turns the start of the first slice, the charged share, to the top of the circle.
        rotationAngle = 270f
        isRotationEnabled = false
        legend.isEnabled = false
        setDrawMarkers(false)
        setHighlightPerTapEnabled(false)
        description.apply { isEnabled = false }
        setUsePercentValues(false)
        setDrawEntryLabels(false)
        setData(0f)
    }

    fun refresh(batteryPercent: Float) {
        setData(batteryPercent)
        invalidate()
        animateXY(2000, 2000)
    }
    
    fun setData(batteryPercent: Float) {

        val xvalues = listOf("A", "B")
        // For 30 this gives slices of 30 and 70. The input is not clamped to the 0–100 range.
        val yvalues = listOf(batteryPercent, 100 - batteryPercent)

        // create pie data set
        val entries: MutableList<PieEntry> = ArrayList()
        run {
            for (i in yvalues.indices) {
                entries.add(PieEntry(yvalues[i], xvalues[i]))
            }
        }
        val dataSet = PieDataSet(entries, "Data")
        // Colors are given out in entry order, so the first goes to the charged slice and the
        // second to the remainder.
        dataSet.colors = listOf(
            ContextCompat.getColor(context, R.color.panaBlue),
            ContextCompat.getColor(
                context,
                R.color.panaBlue_light
            )
        )
        dataSet.setDrawValues(true)
        val data = PieData(dataSet)
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(12f)
        // Values are still formatted, but their text is transparent, so no numbers show on the
        // slices.
        data.setValueTextColor(Color.TRANSPARENT)
        this.data = data
    }
}
