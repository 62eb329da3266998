/*
 * Serves as a base activity that gathers the permissions the app's manifest requests and checks
 * them on every resume, recording the outcome in passed for subclasses. onCreate builds the list,
 * leaving out FOREGROUND_SERVICE. checkPermissions then finds the missing permissions and requests
 * them at most once per activity instance. A non-cancelable explanation dialog comes first when
 * the system says a rationale should be shown. Results of the request are not handled directly;
 * passed is recomputed at the next onResume.
 */
package com.zennolor.audioconnect.gaia.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.zennolor.audioconnect.R

abstract class PermissionsActivity : AppCompatActivity() {

    /**
     * Filled in onCreate, which runs before the onResume that reads it.
     */
    private lateinit var permissions: List<String>

    /**
     * True only when every listed permission was granted at the last onResume, and always true
     * below API 23.
     */
    protected var passed: Boolean = false

    /**
     * Prevents repeated prompts. After the first request, later resumes only recompute passed,
     * even though the system permission dialog itself pauses and resumes the activity.
     */
    private var permissionsRequested: Boolean = false

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Results for this activity's own request are dropped. passed is updated at the next
            // onResume.
            ACTION_REQUEST_PERMISSIONS -> {}
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        passed = checkPermissions()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var exportedPermissions: Array<String> = emptyArray()
        try {
            // If requestedPermissions is null, the assignment to a non-null array throws inside
            // this try, and the list stays empty.
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            exportedPermissions = info.requestedPermissions
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        val builtPermissions = ArrayList<String>()
        for (permission in exportedPermissions) {
            // FOREGROUND_SERVICE is left out, so it never counts as missing.
            if (permission != Manifest.permission.FOREGROUND_SERVICE) {
                builtPermissions.add(permission)
            }
        }
        permissions = builtPermissions
    }

    private fun checkPermissions(): Boolean {
        var result = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val missingPermissions: MutableList<String> = ArrayList()
            var requestPermissions = false
            for (i in permissions.indices) {
                if (ActivityCompat.checkSelfPermission(this, permissions[i])
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    missingPermissions.add(permissions[i])
                    // The rationale check stops at the first true answer, and one true shows the
                    // dialog for the whole batch. For example, with three missing permissions
                    // where the second needs a rationale, the alert is shown.
                    if (!requestPermissions) {
                        requestPermissions =
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                permissions[i]
                            )
                    }
                }
            }
            if (missingPermissions.size > 0 && !permissionsRequested) {
                permissionsRequested = true
                requestPermissions(
                    missingPermissions.toTypedArray(), requestPermissions
                )
            }
            // passed stays false while anything is missing, including while the request is still
            // pending.
            result = missingPermissions.size == 0
        }
        return result
    }

    private fun requestPermissions(permissions: Array<String>, alert: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The dialog cannot be dismissed, so OK is the only way forward, and it launches the
            // system request.
            if (alert) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.alert_permissions_title)
                builder.setMessage(R.string.alert_permissions_message)
                builder.setCancelable(false)
                builder.setPositiveButton(android.R.string.ok) { _, _ ->
                    ActivityCompat.requestPermissions(
                        this@PermissionsActivity,
                        permissions,
                        ACTION_REQUEST_PERMISSIONS
                    )
                }
                builder.show()
            } else {
                ActivityCompat.requestPermissions(
                    this@PermissionsActivity,
                    permissions,
                    ACTION_REQUEST_PERMISSIONS
                )
            }
        }
    }

    companion object {

        /**
         * Identifies this class's request in onRequestPermissionsResult, separating it from
         * requests made by subclasses.
         */
        const val ACTION_REQUEST_PERMISSIONS = 102
    }
}
