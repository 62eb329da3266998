/*
 * Hosts LicenceFragment and titles the action bar with no up button. While resumed with a valid
 * connection, it passes its disposables to TransitionHelper.exitAfterDisconnected. onPause clears
 * them, so the disconnect watch only runs while the screen is visible and is set up again on each
 * resume.
 */
package com.zennolor.audioconnect.gaia.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.util.TransitionHelper
import io.reactivex.disposables.CompositeDisposable

class LicenceActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, LicenceActivity::class.java)
        }

        const val TAG = "Agreement"
    }

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licence)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setTitle(R.string.title_license_info)
        }

        // replace rather than add means a recreated activity swaps in a fresh fragment instead of
        // stacking a second one in the container.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_licence_container, LicenceFragment())
            .commit()
    }

    override fun onResume() {
        super.onResume()

        // if already connected, leave this screen once the device disconnects
        if (DeviceModel.validConnection) {
            // Only armed when a connection exists, so an unconnected user can read the licence
            // without being sent away.
            TransitionHelper.exitAfterDisconnected(this, disposables)
        }
    }

    override fun onPause() {
        super.onPause()
        disposables.clear()
    }
}
