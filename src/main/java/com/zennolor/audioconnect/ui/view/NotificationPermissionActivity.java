/*
 * Requests notification permission on Android 13 (TIRAMISU) and above, records the user's answer
 * in DataStore, then hands control to StartupViewManager, forwarding the LaunchByFwPush extra from
 * the starting intent. Request code 6 links the request in onCreate to the result handler. On
 * older versions no request is made, so this activity starts no result for the handler to act on.
 */
package com.zennolor.audioconnect.ui.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.StartupViewManager;
import com.zennolor.audioconnect.util.MyLogger;

public class NotificationPermissionActivity extends BaseActivity {

    /**
     * onCreateメソッド
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" onCreate:");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_permission);
        // Equivalent to SDK_INT >= TIRAMISU (API 33), where POST_NOTIFICATIONS became a runtime
        // permission.
        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
            // Permissionダイアログを表示
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 6);
        }
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" onStart:");
        super.onStart();
    }

    @Override
    protected void onResume() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" onResume:");
        super.onResume();
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" onPause:");
        super.onPause();
    }

    @Override
    public void onStop(){
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" onStop:");
        super.onStop();
    }

    @Override
    public void onDestroy(){
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" onDestroy:");
        super.onDestroy();
    }

    /**
     * Permissionのリクエストが許可されたか判定し分岐を行う
     *
     * @param requestCode  PermissionのRequestCode
     * @param permissions 権限
     * @param grantResults 許可判定
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MyLogger.getInstance().debugLog(10,"NotificationPermissionActivity onRequestPermissionsResult:");

        // Only results for request code 6 are handled; any other code is ignored.
        if (requestCode == 6) {
            MyLogger.getInstance().debugLog(10,"NotificationPermissionActivity onRequestPermissionsResult: grantResults = " + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none") + ".");
            DataStore dataStore = new DataStore(this);
            // Even with an empty result, the navigation below still runs.
            if (grantResults.length == 0) {
                // The request was interrupted, so no outcome is recorded.
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dataStore.setNotificationPermissionShowed(true);
            } else {
                if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                    // After a denial, a true rationale result means the system would still show
                    // the prompt again, so only the first-shown flag is set. A false result means
                    // it would not, so the permission is marked as shown for good.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                        dataStore.setNotificationPermissionFirstShowed(true);
                    } else {
                        dataStore.setNotificationPermissionShowed(true);
                    }
                }
            }

            // Runs after every outcome for code 6; the LaunchByFwPush extra defaults to false when
            // it is missing.
            StartupViewManager startupViewManager = new StartupViewManager();
            Intent intent = getIntent();
            startupViewManager.SetLaunchByFwPushFlag(intent.getBooleanExtra("LaunchByFwPush", false));
            startupViewManager.showNextViewFromNotificationPermission(this);
        }
    }
}
