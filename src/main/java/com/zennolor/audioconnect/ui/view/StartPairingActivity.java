/*
 * Runs the pairing screen: it shows a description with a tappable link and an info button, both
 * leading to PairingModeInfoActivity, and a Next button that opens BluetoothGuidanceActivity. A
 * broadcast with PANA_BOND_ACTION carrying a device address shows a spinner and starts a worker
 * thread (run) that bonds with the device. The thread then polls its bond and connection state
 * until it connects or times out. onResume installs a listener on BluetoothStateReceiver and
 * onPause removes it. While installed, a newly bonded device moves the startup flow to its next
 * view. The isNext flag is shared by all navigation paths so one tap starts only one screen.
 */
package com.zennolor.audioconnect.ui.view;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.MainActivity;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.manager.AddNewViewManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.StartupViewManager;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * run() is not called on the UI thread; BondBroadcastReceiver starts it on a new Thread for each
 * accepted broadcast.
 */
public class StartPairingActivity
        extends BaseActivity
        implements Runnable
{
    // Interface.
    private TextView textViewStartPairing;
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner bleScanner;
    private ScanCallback scanCallback;
    /**
     * Worker that executes run(); a new one replaces this reference each time a bond broadcast
     * arrives.
     */
    private Thread thread;
    /**
     * Built during activity construction, so it posts to the main thread; the worker uses it to
     * show the timeout dialog.
     */
    private final Handler handler = new Handler();
    private BondBroadcastReceiver bondReceiver;
    private IntentFilter intentFilter;
    private ArrayList<BluetoothDevice> mDataset;

    /**
     * Written by the receiver just before the worker starts; run() copies it into a local so a
     * later broadcast cannot change the target mid-loop.
     */
    private String address = "";
    private Boolean scanning =  false;
    private ProgressDialog loadingDialog;
    private ProgressDialog bondingDialog;
    private BondDeviceDialogFragment bondDeviceDialogFragment;
    private Timer timer;
    /**
     * Shared guard for the Next button, the info button and the link: the first tap sets it and
     * later taps return early. onResume clears it so navigation works again after coming back.
     */
    private boolean isNext = false;
    private Button buttonPairingNext;
    private ImageView buttonPairingModeInfo;
    /**
     * The only action in the receiver's IntentFilter; the receiver is registered as not exported,
     * so only this app's own broadcasts reach it.
     */
    public static final String PANA_BOND_ACTION = "PANA_BOND_ACTION";
    public static final String TECH_BOND_ACTION = "TECH_BOND_ACTION";

    // Data.
    private final int pana_ID = 0x3a;
    private final int interval_ms = 500;
    /**
     * 30 polls of 500 ms, i.e. 15000 ms.
     */
    private final int timeout_ms = 30 * 500;
    private final byte[] manufacturedata = { 0x54, 0x57, 0x53, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private final byte[] manufacturedatamask = { 0x7f, 0x7f, 0x7f, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * True when started with FROM_SELECT; it decides whether the startup view state is set and
     * whether a bonded device advances the startup flow.
     */
    private boolean fromSelect = false;

    private DataStore dataStore;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);
        this.setContentView( R.layout.activity_start_pairing );
        // Set action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        ((TextView) this.findViewById( R.id.tvTitle )).setText( "" );
        actionBar.setDisplayHomeAsUpEnabled( true );
        // Initialize.
        this.dataStore = new DataStore( this );
        Intent intent = getIntent();
        this.fromSelect = intent.getBooleanExtra( "FROM_SELECT", false );
        MyLogger.getInstance().debugLog(10, "StartPairingActivity onCreate : fromSelect is " + this.fromSelect);
        // Only the startup path records STATE_PAIRING_START_UP; the FROM_SELECT path leaves the
        // stored view state untouched.
        if( !this.fromSelect ){ this.dataStore.setViewState( ViewState.ViewStateEnum.STATE_PAIRING_START_UP ); }
        this.bondReceiver = new BondBroadcastReceiver();
        this.intentFilter = new IntentFilter( PANA_BOND_ACTION );
        // API 33+ takes the export flag on the platform call; older levels go through
        // ContextCompat, which accepts the same flag there.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
            registerReceiver( this.bondReceiver, this.intentFilter, Context.RECEIVER_NOT_EXPORTED );
        } else {
            ContextCompat.registerReceiver( this, this.bondReceiver, this.intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED );
        }
        // Set interface.
        // Create clicking word for pair mode info activity.
        this.textViewStartPairing = this.findViewById( R.id.text_view_start_pairing );
        int startIndex = 0;
        int endIndex = 0;
        String description = getString( R.string.label_pairing_mode_description );
        SpannableString spannableDescription = new SpannableString( description );
        ClickableSpan clickableSpanLinkPairingModeInfo = new ClickableSpan() {
            @Override
            public void onClick( View view ) { moveToPairingModeInfoActivity(); }
        };
        // The link label is compiled as a regular expression and searched for in the full
        // description to find where the clickable span goes.
        Pattern pattern = Pattern.compile( getString( R.string.label_link_here ) );
        Matcher matcher = pattern.matcher( getString( R.string.label_pairing_mode_description ) );
        // Each match overwrites the indices, so the last occurrence wins. For example, "Tap here
        // for help" with label "here" gives start 4 and end 8. With no match both stay 0 and the
        // span is empty.
        while( matcher.find() ) { startIndex = matcher.start(); endIndex = matcher.end(); }
        spannableDescription.setSpan( clickableSpanLinkPairingModeInfo, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
        this.textViewStartPairing.setText( spannableDescription );
        this.textViewStartPairing.setMovementMethod( LinkMovementMethod.getInstance() );
        this.manager = (BluetoothManager)getSystemService( Context.BLUETOOTH_SERVICE );
        this.adapter = manager.getAdapter();
        // getBluetoothLeScanner returns null while Bluetooth is off, which is why every stopScan
        // path first checks bleScanner.
        this.bleScanner = adapter.getBluetoothLeScanner();
        // Info button opens the pairing mode info screen.
        this.buttonPairingModeInfo = this.findViewById( R.id.buttonPairingModeInfo );
        this.buttonPairingModeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { moveToPairingModeInfoActivity(); }
        });
        // Next button opens the Bluetooth guidance screen.
        this.buttonPairingNext = this.findViewById( R.id.buttonPairingNext );
        this.buttonPairingNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores repeat taps until onResume resets the flag.
                if( isNext ){ return; } else { isNext = true; }
                goBluetoothGuidance();
            }
        });
    }

    @Override
    public void onStart(){
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    protected void onResume() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume:");
        super.onResume();
        // Paired with the removal in onPause, so the listener is only active while this screen is
        // in the foreground.
        this.setPairingListener();
        this.isNext = false;
        if( this.bleScanner != null){
            // Scans are only stopped while the adapter is ON; the callback is then cleared so
            // later lifecycle and receiver paths skip the stop.
            if( this.scanCallback != null && this.adapter.getState() == BluetoothAdapter.STATE_ON ) {
                this.bleScanner.stopScan( this.scanCallback );
                this.scanCallback = null;
                MyLogger.getInstance().debugLog(10, "StartPairingActivity scanCallback is null by onResume");
                this.scanning = false;
            }
        }
        // Set when returning from the info screen. It is cleared on the intent first so a later
        // resume does not repeat the auto-click. performClick runs after isNext was reset above,
        // so it reaches goBluetoothGuidance.
        boolean isPairFromInfo = this.getIntent().getBooleanExtra( "EXTRA_PAIR_FROM_INFO", false );
        if( isPairFromInfo ){
            this.getIntent().putExtra( "EXTRA_PAIR_FROM_INFO", false );
            this.buttonPairingNext.performClick();
        }
    }

    @Override
    protected void onPause() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onPause:");
        // A live timer means a loading dialog is up, so both are torn down together before the
        // activity leaves the foreground.
        if( this.timer != null ){
            this.timer.cancel();
            this.loadingDialog.dismiss();
        }
        if( this.bleScanner != null ){
            if( this.scanCallback != null && this.adapter.getState() == BluetoothAdapter.STATE_ON  ) {
                this.bleScanner.stopScan( this.scanCallback );
                this.scanCallback = null;
                MyLogger.getInstance().debugLog(10, "StartPairingActivity scanCallback is null by onPause");
                this.scanning = false;
            }
        }
        // Dismissing only when showing avoids touching a dialog that the worker or listener
        // already closed.
        if( this.bondingDialog != null) { if (this.bondingDialog.isShowing()) { this.bondingDialog.dismiss(); } }
        // Released here and installed again by setPairingListener in onResume.
        BluetoothStateReceiver.setBtPairingListener( null );
        this.bluetoothPairingListener = null;
        super.onPause();
    }

    @Override
    public void onStop(){
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onDestroy:");
        // Pairs with the registration in onCreate.
        this.unregisterReceiver( this.bondReceiver );
        super.onDestroy();
    }

    @Override
    public void run() {
        String targetAddress = this.address;
        try {
            // Any failure from createBond is only printed; the polling below still runs and ends
            // through the timeout branches.
            this.adapter.getRemoteDevice( targetAddress ).createBond();
        } catch( Exception e ) { e.printStackTrace(); }
        // Counts elapsed wait time in steps of interval_ms; it is compared before being increased.
        int loopTimeMs = 0;
        while( true ) {
            MyLogger.getInstance().debugLog(10, "StartPairingActivity run: " +
                    "loop time was " + loopTimeMs + ", timeout was " + this.timeout_ms + ".");
            // Sleeping before the first check gives the bond request time to progress.
            try { Thread.sleep(this.interval_ms); } catch( InterruptedException e ) { e.printStackTrace(); }
            // Each pass looks the device up again by address and checks the adapter's bonded set.
            if ( this.adapter.getBondedDevices().contains(this.adapter.getRemoteDevice(targetAddress))) {
                // Once bonded, a connection is requested on every pass; success ends the loop
                // without a timeout dialog.
                DeviceManager.getInstance().connectionBluetooth( this.adapter.getRemoteDevice( targetAddress ) );
                if( DeviceManager.getInstance().isBTConnected( this.adapter.getRemoteDevice( targetAddress ) ) ){
                    MyLogger.getInstance().debugLog(10, "StartPairingActivity run: " +
                            "detected device " + targetAddress + " getting A2DP & Headset session.");
                    this.bondingDialog.dismiss();
                    return;
                }
                // Bonded but still not connected. The check is true first when loopTimeMs is
                // 15500, the 32nd pass, after about 16 s of sleeping.
                if (loopTimeMs > this.timeout_ms){
                    this.bondingDialog.dismiss();
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() { showPairingTimeoutDialog(); }
                    });
                    MyLogger.getInstance().debugLog(10, "StartPairingActivity run: " +
                            "waited for device " + targetAddress + " getting A2DP & Headset session, " +
                            "but cancel waiting because of timeout.");
                    return;
                }
            } else if (loopTimeMs > this.timeout_ms) {
                this.bondingDialog.dismiss();
                // Dialogs must be built on the main thread, so the timeout message is posted to
                // the handler.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() { showPairingTimeoutDialog(); }
                });
                MyLogger.getInstance().debugLog(40, "StartPairingActivity run: " +
                        "waited for device " + targetAddress + " getting A2DP & Headset session, " +
                        "but device was released bonded, so cancel waiting.");
                return;
            }
            loopTimeMs += this.interval_ms;
        }
    }

    private void showPairingTimeoutDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder( this, R.style.AlertDialogStyle )
                .setMessage( R.string.label_failed_pairing )
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);
        // Skipped while the activity is finishing, since a dialog on a finishing activity's window
        // cannot be shown. The OK button only dismisses; nothing is retried.
        if(!isFinishing()) { builder.show(); }
    }

    private BluetoothStateReceiver.BluetoothPairingListener bluetoothPairingListener = null;

    private void setPairingListener( ){
        this.bluetoothPairingListener = new BluetoothStateReceiver.BluetoothPairingListener() {
            @Override
            public void btPairingOn(BluetoothDevice device) {
                MyLogger.getInstance().debugLog(10, "StartPairingActivity btPairingOn Listen.");
                // The event alone is not trusted; the device must also appear in the adapter's
                // bonded set before anything happens.
                if( adapter.getBondedDevices().contains( adapter.getRemoteDevice( device.getAddress() ) ) ){
                    // Stops any pending timer and spinner so they cannot fire after the flow has
                    // moved on.
                    if( timer != null ){ timer.cancel(); timer = null; }
                    if( bondingDialog != null) { if (bondingDialog.isShowing()) { bondingDialog.dismiss(); } }
                    // Only the startup path navigates; with fromSelect set, the listener just
                    // closes the timer and dialog.
                    if( !fromSelect ){ moveToNextViewFromStartup(); }
                    MyLogger.getInstance().debugLog(10, "StartPairingActivity fromSelect:" + fromSelect);
                    // Drops the activity's own reference; the receiver-side registration is
                    // cleared in onPause.
                    bluetoothPairingListener = null;
                }
            }
            @Override
            public void btPairingOff(BluetoothDevice device) { }
        };
        BluetoothStateReceiver.setBtPairingListener( this.bluetoothPairingListener );
    }

    private void moveToNextViewFromStartup( ){
        MyLogger.getInstance().debugLog(10, "StartPairingActivity moveToNextViewFromStartup.");
        StartupViewManager startupViewManager = new StartupViewManager();
        startupViewManager.showNextViewFromStartPairing( this );
    }

    private void moveToNextViewFromSelectDevice( BluetoothDevice device ) {
        MyLogger.getInstance().debugLog(10, "StartPairingActivity moveToNextViewFromSelectDevice.");
        // The model is looked up from the advertised device name; an unknown name stops here with
        // nothing shown.
        Constants.DeviceModel deviceModel = Constants.getDeviceModel(device.getName());
        if(deviceModel == null) {
            MyLogger.getInstance().debugLog(10, "StartPairingActivity moveToNextViewFromSelectDevice : deviceModel was null.");
            return;
        }
        MyLogger.getInstance().debugLog(10, "StartPairingActivity moveToNextViewFromSelectDevice : deviceModelName was " + deviceModel.getModelName());
        // Membership is tested by searching the list's text form for the model's text form.
        if (Constants.DeviceModelListGaia().toString().contains(deviceModel.toString())) {
            MyLogger.getInstance().debugLog(10, "StartPairingActivity moveToNextViewFromSelectDevice: chipset of connecting was gaia.");
            moveToConnectedGaiaView( this, device );
        } else if( Constants.DeviceModelListTws().toString().contains( deviceModel.toString() ) ){
            MyLogger.getInstance().debugLog(10, "StartPairingActivity moveToNextViewFromSelectDevice: chipset of connecting was lorvevel.");
            // Existing chipset sessions are cleared before a DeviceMmi for this address is
            // fetched; when none exists, no navigation happens.
            DeviceManager.getInstance().clearAllChipSetSession();
            String deviceBDAddress = device.getAddress();
            DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi( deviceBDAddress );
            if( deviceMmi != null ){
                MyLogger.getInstance().debugLog(10, "StartPairingActivity moveToNextViewFromSelectDevice: deviceMmi was not null, so tried to connect lorvevel.");
                MutableLiveData<DeviceMmiConstants> observeModelId = deviceMmi.getModelId();
                // Observed with this activity as lifecycle owner, so updates stop when the
                // activity is destroyed even if removeObserver is never reached.
                observeModelId.observe(this, new Observer<DeviceMmiConstants>() {
                    @Override
                    public void onChanged(DeviceMmiConstants modelId) {
                        // Null and UNSET are treated as "not yet known": the observer stays
                        // attached and waits for the next value.
                        if( ( modelId == null ) || ( modelId == DeviceMmiConstants.MODEL_NAME_UNSET ) ){
                            MyLogger.getInstance().debugLog(40, "StartPairingActivity moveToNextViewFromSelectDevice: modelId observer detected onChanged, but receive modelId was null or UNSET.");
                            return;
                        }
                        // These two model ids are dropped from this path: the observer is removed
                        // and the DeviceMmi cleared without navigating.
                        if( ( modelId == DeviceMmiConstants.MODEL_NAME_RP_HD610N ) || ( modelId == DeviceMmiConstants.MODEL_NAME_RP_HD610N_J ) ){
                            MyLogger.getInstance().debugLog(40, "StartPairingActivity moveToNextViewFromSelectDevice: modelId observer detected onChanged, but MODEL_NAME_RP_HD610N or MODEL_NAME_RP_HD610N_J were Gaia model.");
                            observeModelId.removeObserver(this);
                            DeviceManager.getInstance().clearDeviceMmi();
                        } else {
                            // Guards against a model id that arrives after the session moved to
                            // another device. In that case the observer is removed without
                            // navigating.
                            if( !DeviceManager.getInstance().getDeviceMmiBDAddress().equals( device.getAddress() ) ) {
                                MyLogger.getInstance().debugLog(40, "StartPairingActivity moveToNextViewFromSelectDevice: modelId observer detected onChanged, but this device has been disconnected yet.");
                                observeModelId.removeObserver(this);
                                return;
                            }
                            MyLogger.getInstance().debugLog(10, "StartPairingActivity moveToNextViewFromSelectDevice: modelId observer detected onChanged, modelId was " + modelId.getInt());
                            DeviceManager.getInstance().setSelectBluetoothDevice( new BluetoothDeviceInfo( device, true ) );
                            String checkRegistrationAddress = device.getAddress();
                            // An empty nickname marks an unregistered device, which enters the
                            // add-new flow with the model id; a registered one goes straight to
                            // MainActivity.
                            if( dataStore.getNickname( checkRegistrationAddress ).isEmpty() ){
                                MyLogger.getInstance().debugLog(10, "StartPairingActivity moveToNextViewFromSelectDevice; " + "receiveData device has not registered yet.");
                                AddNewViewManager addNewViewManager = new AddNewViewManager();
                                Intent startingIntent = addNewViewManager.getFirstAddNewView( checkRegistrationAddress, null, false );
                                addNewViewManager.moveToFirstAddNewView( StartPairingActivity.this, startingIntent, modelId.getInt() );
                            } else {
                                MyLogger.getInstance().debugLog(10, "StartPairingActivity moveToNextViewFromSelectDevice; " + "receiveData device has already registered.");
                                // CLEAR_TOP with NEW_TASK brings MainActivity up for this address,
                                // and finish() removes this screen from the back stack.
                                startActivityAssumedAsync(new Intent(StartPairingActivity.this, MainActivity.class)
                                        .putExtra("DEVICE_ADDRESS", checkRegistrationAddress)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK), StartPairingActivity.this);
                                finish();
                            }
                            // Removed after one handled id, so later model-id changes cannot
                            // trigger navigation again.
                            observeModelId.removeObserver(this);
                        }
                    }
                });
                MyLogger.getInstance().debugLog(10, "StartPairingActivity moveToNextViewFromSelectDevice: wait for observing modelId from library.");
            }
        } else {
            MyLogger.getInstance().debugLog(40, "StartPairingActivity moveToNextViewFromSelectDevice: modelId of connecting device was incorrect for this app.");
        }
    }

    private void moveToPairingModeInfoActivity( ){
        // Same guard as the Next button, so the link, the info button and Next cannot open two
        // screens.
        if( this.isNext ){ return; } else { this.isNext = true; }
        Intent intent = new Intent( this, PairingModeInfoActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        // Passes fromSelect on, so the info screen knows which flow started pairing.
        intent.putExtra( "FROM_SELECT", this.fromSelect );
        this.startActivityAssumedAsync( intent, this );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ){
        // The action bar's up arrow simply closes this screen.
        if( item.getItemId() == android.R.id.home ){
            // 戻るボタンを設定.
            this.finish(); return true;
        }
        return super.onOptionsItemSelected( item );
    }

    private void goBluetoothGuidance(){
        Intent intent = new Intent( this, BluetoothGuidanceActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        this.startActivityAssumedAsync( intent, this );
    }

    /**
     * Inner class so it can reach the activity's scanner, timer, dialogs and address directly;
     * onReceive runs on the main thread.
     */
    public class BondBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Timer and scan are stopped before the extra is validated, so even a broadcast
            // without a device ends any search in progress.
            if( timer != null ){ timer.cancel(); timer = null; }
            if( bleScanner != null){
                if( scanCallback != null && adapter.getState() == BluetoothAdapter.STATE_ON ) {
                    bleScanner.stopScan( scanCallback );
                    scanCallback = null;
                    MyLogger.getInstance().debugLog(10, "StartPairingActivity scanCallback is null by BondBroadcastReceiver.onReceive");
                    scanning = false;
                }
            }
            // A missing or empty EXTRA_DEVICE stops here, after the cleanup above, with no dialog
            // and no thread.
            if( intent.getStringExtra( "EXTRA_DEVICE" ) == null || intent.getStringExtra( "EXTRA_DEVICE" ).isEmpty() ){
                MyLogger.getInstance().debugLog(10, "StartPairingActivity BondBroadcastReceiver onReceive ; receive device was null or isEmpty.");
                return;
            }
            address = intent.getStringExtra( "EXTRA_DEVICE" );
            // A new non-cancelable spinner per broadcast; run(), the listener and onPause are the
            // paths that dismiss it.
            bondingDialog = new ProgressDialog( StartPairingActivity.this, R.style.ProgressDialogStyle);
            bondingDialog.setMessage( getString( R.string.label_pairing_with_device ) );
            bondingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            bondingDialog.setCancelable(false);
            // The worker starts even when the dialog is skipped, so bonding proceeds while the
            // activity is finishing.
            if (!isFinishing()) { bondingDialog.show(); }
            thread = new Thread( StartPairingActivity.this );
            thread.start();
        }
    }
}
