/*
 * Shows a "find me" information screen under a custom action bar title, and keeps the device
 * address passed in through the launching Intent. While resumed, it registers itself with the
 * Bluetooth state receiver so it hears A2DP connect and disconnect events. Connect events are only
 * logged. A disconnect of the device that BaseActivity treats as the connecting one leads to a
 * reconnect of the previous device or a return to device selection, depending on the view state
 * stored in DataStore. The home/up arrow closes the screen.
 */
package com.zennolor.audioconnect.ui.view;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.util.MyLogger;

public class AboutFindMeActivity extends BaseActivity implements BluetoothStateReceiver.BluetoothA2dpListener{

    TextView textView;
    /**
     * Read from the "DEVICE_ADDRESS" Intent extra; null if the extra was not supplied. It is
     * handed to reconnectPreviousConnectedDevice as the device to reconnect.
     */
    String bdAddress;

    /* ------------------------------------------
     * Calling Lifecycle of Activity
     * ------------------------------------------
     *   onCreate		 ---初回起動
     *   onStart
     *   onResume
     *   onPause
     *   onStop		 ---終了（非表示）
     *  再表示時は
     *   onRestart
     *   onStart
     *   onResume　	 ---再表示
     *  終了時は
     *   onPause
     *   onStop
     *   onDestroy	 ---終了（破棄）

     ------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_find_me);

        //Intentから接続中のTWS情報を取得
        Intent intent = getIntent();
        bdAddress = intent.getStringExtra("DEVICE_ADDRESS");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The custom view replaces the default title, so the title text is set on that view's
        // tvTitle rather than through setTitle.
        actionBar.setCustomView(R.xml.custom_actionbar);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.id_00609);
        tvTitle.setTextSize(18);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();

        // Registering on each resume, tagged with this class name, keeps this screen the one that
        // receives A2DP events whenever it comes back to the foreground.
        BluetoothStateReceiver.setBtA2dpListener( this, "AboutFindMeActivity" );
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
        boolean isConsumed;
        // The home id is the up arrow enabled in onCreate; finish() returns to the previous
        // screen, while any other item goes to the default handling.
        switch ( item.getItemId() ) {
            case android.R.id.home:
                finish();
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    @Override
    public void btA2dpOn(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "AboutFindMeActivity btA2dpOn:");
    }

    @Override
    public void btA2dpOff(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "AboutFindMeActivity btA2dpOff:");

        // BaseActivity decides whether the device that dropped is the one this flow is using; any
        // other disconnect is ignored.
        if (!super.isDisconnectConnectingDevice(device)) {
            MyLogger.getInstance().debugLog(10, "AboutFindMeActivity btA2dpOff: no execute.");
            return;
        }

        // The view state is read from storage at the time of each event, so it reflects the latest
        // persisted step rather than a value cached by this screen.
        int viewState = new DataStore(AboutFindMeActivity.this).getViewState();

        // Any value at or below STATE_INIT_SETTING's id reconnects, and a value strictly below is
        // only logged as unexpected before reconnecting anyway. For example, if
        // STATE_INIT_SETTING's id were 2, then 1 and 2 both reconnect and 3 goes to
        // reviewSelectDevice.
        if (viewState <= ViewState.ViewStateEnum.STATE_INIT_SETTING.getId()) {
            if (viewState < ViewState.ViewStateEnum.STATE_INIT_SETTING.getId()) {
                MyLogger.getInstance().debugLog(30, "AboutFindMeActivity btA2dpOff: viewState was unexpected value, but executed reconnectPreviousConnectedDevice for fail safe.");
            } else {
                MyLogger.getInstance().debugLog(10, "AboutFindMeActivity btA2dpOff: executed reconnectPreviousConnectedDevice.");
            }
            // Passes both the address of the device that just disconnected and the address
            // received through the Intent.
            super.reconnectPreviousConnectedDevice(device.getAddress(), bdAddress, this);
        } else {
            MyLogger.getInstance().debugLog(10, "AboutFindMeActivity btA2dpOff: executed reviewSelectDevice.");
            super.reviewSelectDevice();
        }
    }
}
