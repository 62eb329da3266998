package com.zennolor.audioconnect.gaia.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zennolor.audioconnect.R

/**
 * First page of the pairing flow: how to put the headphones into pairing mode, and the button
 * that starts the search.
 */
class PairingIntroFragment : Fragment() {

    companion object {
        fun getInstance(): PairingIntroFragment {
            return PairingIntroFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_pairing_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.buttonStartSearch).setOnClickListener {
            (activity as? DevicePairingActivity)?.onClickStartSearchButton()
        }
    }
}
