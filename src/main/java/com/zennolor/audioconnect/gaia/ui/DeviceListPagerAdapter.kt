/*
 * Feeds a ViewPager with one page per BLE scan result, ordered strongest signal first.
 * setScanResult replaces the list and refreshes the pager, and getDevice and getResult look up by
 * the same sorted index that page positions use, giving null when the position is out of range.
 * Each page inflates the found-device layout with the same fixed image, and instantiateItem and
 * destroyItem add and remove that root view, which isViewFromObject matches by identity.
 */
package com.zennolor.audioconnect.gaia.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewpager.widget.PagerAdapter

import com.zennolor.audioconnect.R

internal class DeviceListPagerAdapter(context: Context): PagerAdapter() {

    internal var context: Context
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private var results: List<ScanResult> = listOf()
    init {
        this.context = context
    }

    fun setScanResult(results: ArrayList<ScanResult>) {
        // RSSI values are negative dBm, so descending order puts -40 ahead of -70, the stronger
        // device first.
        this.results = results.sortedByDescending {
            it.rssi
        }
        this.notifyDataSetChanged()
    }

    fun getDevice(position: Int): BluetoothDevice? {
        return this.results.getOrNull(position)?.device
    }

    fun getResult(position: Int): ScanResult? {
        return this.results.getOrNull(position)
    }

    override fun getCount(): Int {
        return this.results.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The inflated root returned by instantiateItem is itself the page key, so identity
        // comparison suffices; the cast throws if the key is not a LinearLayout.
        return view === obj as LinearLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = this.layoutInflater.inflate(R.layout.item_found_device, container, false)
        val imageView: ImageView = layoutInflater.findViewById(R.id.imageView)
        imageView.setImageResource(R.drawable.back_hd610n_k)
        container.addView(layoutInflater)
        return layoutInflater
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as LinearLayout)
    }

}
