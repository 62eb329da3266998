package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * Hosts the assistant settings screens in R.id.fragment_settings_container, opening on
 * AssistantFragment. The first fragment is itself on the back stack, so the back-stack count is at
 * least 1 while it is shown.
 */
public class AssistantFromMainActivity extends BaseActivity {

    private String deviceAddress;
    /**
     * Guards gotoNextFragment. Once set, further calls return false until onResume clears it.
     */
    private boolean isShowing = false;

    /**
     * This method is called when the activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);              // invoke superclass method
        // set the layout
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Put the first fragment
        if (savedInstanceState == null) {
            gotoNextFragment(AssistantFragment.getInstance());
        }
    }

    /**
     * This method will be called when the activity will be started.
     */
    @Override
    public void onStart(){
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    /**
     * This method is called when the activity is resumed.
     */
    @Override
    public void onResume(){
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume:");
        super.onResume();
        // onCreate sets isShowing through gotoNextFragment before this runs. Clearing it here lets
        // gotoNextFragment push again after the screen is visible.
        isShowing = false;
    }

    /**
     * This method is called when the activity is paused.
     */
    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    /**
     * This method is called when the activity is stopped.
     */
    @Override
    public void onStop(){
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    /**
     * This method is called when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        if ( item.getItemId() == android.R.id.home ){
            // A count of 1 means only the root fragment remains. Popping it would leave the
            // container empty, so the activity finishes instead.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                finish();
                retVal = true;
            }
            else{
                getSupportFragmentManager().popBackStack();
                retVal = super.onOptionsItemSelected(item);
            }
        }
        else{
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event){
        boolean retVal;

        // Back is always consumed here. Without that, the default back handling would also run
        // after the pop or finish.
        if ( keycode == KeyEvent.KEYCODE_BACK ) {
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                finish();
            } else {
                getSupportFragmentManager().popBackStack();
            }
            retVal = true;
        }
        else {
            retVal = super.onKeyDown(keycode, event);
        }
        return retVal;
    }

    /**
     * Step to the next fragment. The fragment stepped next will be
     * pushed onto the fragment back stack.
     */
    private final boolean gotoNextFragment(Fragment fragment) {

        // Returns false without committing any transaction when a push is already flagged.
        if (isShowing) {
            return false;
        } else {
            isShowing = true;
        }

        MyLogger.getInstance().debugLog(10, "gotoNextFragment: "+ fragment);
        MyLogger.getInstance().debugLog(10, "gotoNextFragment: "+ isShowing);

        // With addToBackStack, popBackStack reverses the replace. The four animations cover enter,
        // exit, pop-enter and pop-exit.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations( android.R.animator.fade_in, android.R.animator.fade_out,
                        android.R.animator.fade_in, android.R.animator.fade_out)
                .addToBackStack(null)
                .replace(R.id.fragment_settings_container, fragment)
                .commit();
        return true;
    }

}
