/*
 * Runs a three-page fitting guide by swapping the fragments of pageFragments into one container. A
 * single button moves forward, and back or the up arrow moves back. pageIndex tracks the page
 * shown and is saved across recreation, and each forward step is added to the fragment back stack,
 * so back pops to the previous page. On the last page the button text changes to close, and
 * pressing it finishes the screen. When a device address is passed in, the activity listens for
 * A2DP changes and, if the device being connected drops, asks the base class to reconnect.
 */
package com.zennolor.audioconnect.ui.view;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

public class FittingActivity extends BaseActivity implements BluetoothStateReceiver.BluetoothA2dpListener {

    /**
     * Fixed page order, indexed by pageIndex. Each activity instance gets new fragment instances
     * from the getInstance calls.
     */
    private Fragment[] pageFragments = {FittingIntroFragment.getInstance(), FittingEarBudFragment.getInstance(), FittingEarCapSizeFragment.getInstance()};

    /**
     * Index of the page shown. It stays within 0 to length minus one while a page is shown; when
     * gotoNextFragment reaches length, the activity finishes.
     */
    private int pageIndex = 0;

    private Button buttonInitialSettingNext;

    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fitting);

        // May be null or empty. It decides whether onResume sets the A2DP listener, and it is
        // passed on when reconnecting.
        address = getIntent().getStringExtra("DEVICE_ADDRESS");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.label_common_fitting_title);

        // Every page, the first included, is added to the back stack, giving one entry per page
        // shown. A recreated screen gets its back stack back, so only the page index is restored.
        if (savedInstanceState == null) {
            commitFragment();
        } else {
            pageIndex = savedInstanceState.getInt("pageIndex", 0);
        }

        buttonInitialSettingNext = findViewById(R.id.buttonInitialSettingNext);
        // The button text is not saved, so after recreation on the last page it is set to close
        // again here.
        if (pageIndex == pageFragments.length - 1) {
            buttonInitialSettingNext.setText(R.string.text_button_dialog_close);
        }
        buttonInitialSettingNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoNextFragment();
            }
        });
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, with a default of 0 when the key is absent.
        outState.putInt("pageIndex", pageIndex);
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();

        // An empty or missing address skips registration, so this screen is not set as the A2DP
        // listener.
        if (address != null && !address.equals("")) {
            BluetoothStateReceiver.setBtA2dpListener(this,"FittingActivity");
        }
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");

        super.onPause();
    }

    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onOptionsItemSelected:");

        // The up arrow acts like back: it steps one page back, or finishes on the first page.
        onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onBackPressed:");

        // Example: on pageIndex 2, the last page, back restores the next text, sets the index to 1
        // and pops the back stack to page 1. At pageIndex 0 the activity finishes instead, because
        // popping the first page's entry would leave the container empty.
        if (pageIndex > 0) {
            if (pageIndex == pageFragments.length - 1) {
                buttonInitialSettingNext.setText(R.string.button_initial_setting_next);
            }

            pageIndex--;
            super.onBackPressed();
        } else {
            this.finish();
        }
    }

    private void commitFragment() {
        // Shows the page at pageIndex, so pageIndex must be updated before the call. The four
        // fades cover enter, exit, pop enter and pop exit.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        android.R.animator.fade_in,
                        android.R.animator.fade_out,
                        android.R.animator.fade_in,
                        android.R.animator.fade_out)
                .replace(R.id.container_setup, pageFragments[pageIndex])
                .addToBackStack(null)
                .commit();
    }

    private void gotoNextFragment() {
        // Example: from page 1 the index becomes 2, the button switches to close and page 2 is
        // committed. From page 2 the index becomes 3, past the end, so the activity finishes.
        pageIndex++;

        if (pageIndex < pageFragments.length) {
            if (pageIndex == pageFragments.length - 1) {
                buttonInitialSettingNext.setText(R.string.text_button_dialog_close);
            }

            commitFragment();
        } else {
            finish();
        }
    }

    @Override
    public void btA2dpOn(BluetoothDevice bluetoothDevice) {
        MyLogger.getInstance().debugLog(10, "FittingActivity btA2dpOn:");
    }

    @Override
    public void btA2dpOff(BluetoothDevice bluetoothDevice) {
        MyLogger.getInstance().debugLog(10, "FittingActivity btA2dpOff:");

        // A reconnect is attempted only when the dropped device is the one being connected. The
        // reconnect gets the dropped address and this screen's address.
        if (super.isDisconnectConnectingDevice(bluetoothDevice)) {
            MyLogger.getInstance().debugLog(10, "FittingActivity btA2dpOff: executed reconnectPreviousConnectedDevice.");

            super.reconnectPreviousConnectedDevice(bluetoothDevice.getAddress(), address, this);
        } else {
            MyLogger.getInstance().debugLog(10, "FittingActivity btA2dpOff: no execute.");
        }
    }
}
