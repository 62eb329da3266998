/*
 * Shows a fixed layout under an action bar whose home arrow closes the screen, and logs every
 * lifecycle callback at debug level 10 before calling the base class. Creation also checks
 * location permission; if it is missing, it hands the activity to PermissionManager to go back to
 * the permission check.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.os.Bundle;
import android.view.MenuItem;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

public class AboutAssistantActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_assistant);
        /* Action Bar */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.id_00603);

        // If you have not enabled the location permission, rearrange to the permission setting screen
        if (!PermissionManager.getInstance().isLocationPermission()) {
            PermissionManager.getInstance().forcedBackToCheckPermissionByLocation(this);
        }
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume:");
        super.onResume();
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow only closes this activity, returning to whatever launched it;
                // true marks the item as handled.
                finish();
                retValue = true;
                break;

            default:
                // Any other item goes to the base class, and its result is passed back unchanged.
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }
}
