/*
 * Shows BLE scan results one per ViewPager page and pairs the device on the visible page. The
 * results come from the "scanResults" argument and are loaded into the adapter in onCreateView.
 * onResume attaches the adapter and listeners, resets the index to 0 and fills the text for the
 * first page. onPageSelected then keeps index matched to the visible page, so the pairing button
 * passes that page's device to DevicePairingActivity.onClickPairingButton.
 */
package com.zennolor.audioconnect.gaia.ui

import android.bluetooth.le.ScanResult
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.data.DeviceIdentity
import com.zennolor.audioconnect.gaia.util.TransitionHelper

class DeviceSelectFragment : Fragment(), ViewPager.OnPageChangeListener {

    /**
     * Page index that the pairing button reads.
     */
    private var index = 0
    private lateinit var adapter: DeviceListPagerAdapter

    companion object {
        fun getInstance(): DeviceSelectFragment {
            return DeviceSelectFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val scanResults = arguments?.getParcelableArrayList<ScanResult>("scanResults")
        adapter = DeviceListPagerAdapter(requireContext())
        // A missing argument gives an empty list, which leaves zero pages.
        adapter.setScanResult(scanResults ?: arrayListOf())
        return inflater.inflate(R.layout.fragment_device_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.textViewHowToUseGuide).setOnClickListener { TransitionHelper.showWebGuideLinkByLocale(activity!!) }
    }

    override fun onResume() {
        super.onResume()

        // The index is reset together with re-attaching the adapter, so it matches the first page
        // shown.
        index = 0
        val viewPager = requireView().findViewById<ViewPager>(com.zennolor.audioconnect.R.id.viewPagerSearchedDevices)
        viewPager.adapter = adapter

        requireView().findViewById<ViewPager>(com.zennolor.audioconnect.R.id.viewPagerSearchedDevices).addOnPageChangeListener(this)
        requireView().findViewById<ViewPagerIndicator>(com.zennolor.audioconnect.R.id.pagerIndicatorSearchedDevices).setCount(adapter.count)
        // The indicator is hidden for zero or one page: a count of 1 is INVISIBLE, a count of 2 is
        // VISIBLE.
        requireView().findViewById<ViewPagerIndicator>(com.zennolor.audioconnect.R.id.pagerIndicatorSearchedDevices).visibility = if (adapter.count <= 1) View.INVISIBLE else View.VISIBLE

        // Called directly because no page-change callback arrives for the initial page.
        onPageSelected(index)

        // The host is assumed to be DevicePairingActivity; a null device from the adapter makes
        // the click do nothing.
        requireView().findViewById<Button>(R.id.buttonDoPairing).setOnClickListener {
            val device = adapter.getDevice(index)
            if (device != null) {
                (activity as DevicePairingActivity).onClickPairingButton(device)
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        index = position
        requireView().findViewById<ViewPagerIndicator>(com.zennolor.audioconnect.R.id.pagerIndicatorSearchedDevices).setCurrentPosition(position)
        // A position with no result leaves the text views as they are.
        val result = adapter.getResult(position) ?: return
        requireView().findViewById<TextView>(com.zennolor.audioconnect.R.id.textViewName).text = DeviceIdentity.getAliasName(result.device.name)
        requireView().findViewById<TextView>(com.zennolor.audioconnect.R.id.textViewAddress).text = result.device.address
        // The RSSI is shown with a unit suffix: -60 becomes "-60dBm".
        requireView().findViewById<TextView>(com.zennolor.audioconnect.R.id.textViewRssi).text = "${result.rssi}dBm"
    }
}
