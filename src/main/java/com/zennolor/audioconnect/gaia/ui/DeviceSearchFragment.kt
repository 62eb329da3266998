package com.zennolor.audioconnect.gaia.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zennolor.audioconnect.R

/**
 * "Searching…" page shown while the BLE scan runs; the activity replaces it with the results
 * (DeviceSelectFragment) or the intro when the scan completes.
 */
class DeviceSearchFragment : Fragment() {

    companion object {
        fun getInstance(): DeviceSearchFragment {
            return DeviceSearchFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_device_search, container, false)
    }
}
