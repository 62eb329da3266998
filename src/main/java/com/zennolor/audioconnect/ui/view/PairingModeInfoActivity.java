/*
 * Shows how to put an audio device into pairing mode, with two tabs that swap instruction text and
 * a Glide-loaded animation. The pairing button passes the FROM_SELECT flag on to
 * StartPairingActivity and closes this screen, and an isNext guard ignores repeat taps until
 * onResume resets it. During creation a pairing listener is registered with
 * BluetoothStateReceiver; when it reports an already bonded device and the screen was not opened
 * from device selection, the startup flow advances. Glide requests and its memory cache are
 * cleared on every tab switch, resume and stop, so only the animation on screen is held.
 */
package com.zennolor.audioconnect.ui.view;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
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
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * ペアリングモード説明画面.
 */
public class PairingModeInfoActivity extends BaseActivity {

    /**
     * Set by the first pairing-button tap so later taps return early; onResume clears it so the
     * button works again after returning.
     */
    private boolean isNext = false;

    /**
     * Raw resource of the TWS animation, fixed in onCreate and reloaded whenever the TWS tab is
     * shown or the screen resumes.
     */
    private int draw_anime;
    /**
     * Read from the FROM_SELECT extra, false when absent; forwarded to StartPairingActivity and,
     * when true, stops a pairing event from advancing the startup flow.
     */
    private boolean fromSelect = false;

    private BluetoothAdapter adapter;
    private BluetoothManager manager;
    private ImageView image_view_pair_info;
    private TextView text_view_pair_info0, text_view_pair_info, text_view_pair_info2;
    private TabLayout tabs_pairing_info;
    private Button buttonPairing;
    /**
     * tab_selected remembers the last chosen tab so onResume can reload the matching text and
     * animation; it starts as tab_tws.
     */
    private TabLayout.Tab tab_tws, tab_ovh, tab_selected;

    /**
     * Holds the registered listener; set back to null once a bonded device has been reported.
     */
    private BluetoothStateReceiver.BluetoothPairingListener pairingListener = null;

    private DataStore dataStore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_mode_info_activity);

        dataStore = new DataStore(this);

        fromSelect = getIntent().getBooleanExtra("FROM_SELECT", false);
        MyLogger.getInstance().debugLog(10, "PairingModeInfoActivity onCreate : fromSelect is " + fromSelect);

        // The listener's callback reads adapter only when it fires, so registering it before
        // adapter is assigned below works as long as no event is delivered in between.
        setPairingListener();

        manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();

        ActionBar abar = getSupportActionBar();
        // DISPLAY_SHOW_CUSTOM swaps the default title for the custom view, which is why tvTitle
        // can be found and filled right after.
        abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        abar.setCustomView(R.xml.custom_actionbar);
        TextView title = findViewById(R.id.tvTitle);
        title.setText(R.string.title_pairing_info);

        abar.setDisplayHomeAsUpEnabled(true);

        image_view_pair_info = findViewById(R.id.image_view_pair_info_anime);
        text_view_pair_info0 = findViewById(R.id.text_view_pair_info0);
        text_view_pair_info = findViewById(R.id.text_view_pair_info);
        text_view_pair_info2 = findViewById(R.id.text_view_pair_info2);

        tabs_pairing_info = findViewById(R.id.tabs_pairing_info);
        buttonPairing = findViewById(R.id.buttonPairing);

        tabs_pairing_info.setVisibility(View.VISIBLE);
        // The TWS animation is the default because the TWS tab is the one selected first.
        draw_anime = R.raw.anime_pairing_pac_tws;

        // タブの生成
        tab_tws = tabs_pairing_info.newTab().setText(R.string.label_tab_tws);
        tab_ovh = tabs_pairing_info.newTab().setText(R.string.label_tab_ovh);

        // タブの追加
        tabs_pairing_info.addTab(tab_tws);
        tabs_pairing_info.addTab(tab_ovh);

        // タブのクリック
        tab_tws.select();
        // The tab listener is attached only after this selection, so it never fires for the first
        // tab; tab_selected and the first animation are therefore set by hand here.
        tab_selected = tab_tws;
        Glide.with(getApplicationContext()).load(draw_anime).into(image_view_pair_info);
        tabs_pairing_info.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // 選択
                tab_selected = tab;
                // Only the two tabs created above can arrive here; TWS shows the second text line,
                // while OVH makes it INVISIBLE, which keeps its layout space.
                if (tab == tab_tws) {
                    text_view_pair_info0.setText(R.string.id_00533);
                    text_view_pair_info.setText(R.string.label_pairing_info_tws);
                    text_view_pair_info2.setVisibility(View.VISIBLE);

                    // Clearing the old request and the memory cache before loading keeps the
                    // previous tab's animation from staying in memory.
                    Glide.with(getApplicationContext()).clear(image_view_pair_info);
                    Glide.get(getApplicationContext()).clearMemory();
                    Glide.with(getApplicationContext()).load(draw_anime).into(image_view_pair_info);
                }
                else if (tab == tab_ovh) {
                    text_view_pair_info0.setText(R.string.id_00536);
                    text_view_pair_info.setText(R.string.label_pairing_info_ovh);
                    text_view_pair_info2.setVisibility(View.INVISIBLE);

                    Glide.with(getApplicationContext()).clear(image_view_pair_info);
                    Glide.get(getApplicationContext()).clearMemory();
                    Glide.with(getApplicationContext()).load(R.raw.anime_pairing_pac_head).into(image_view_pair_info);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // 未選択
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // 選択済
            }
        });

        buttonPairing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a double tap starting StartPairingActivity twice before finish
                // takes effect.
                if (isNext) return;
                isNext = true;
                Intent intent = new Intent(PairingModeInfoActivity.this, StartPairingActivity.class);
                intent.putExtra("FROM_SELECT", fromSelect);
                // EXTRA_PAIR_FROM_INFO tells the next screen it was opened from this info screen.
                intent.putExtra("EXTRA_PAIR_FROM_INFO", true);
                // With CLEAR_TOP, an existing StartPairingActivity in the task is brought forward
                // and anything above it is removed; finish then drops this screen as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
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

        // Resets the tap guard, because onResume runs again after returning to this screen.
        isNext = false;
        // Only the main text and the animation are restored; the first and third text views keep
        // what the tab listener last set.
        if (tab_selected == tab_tws) {
            text_view_pair_info.setText(R.string.label_pairing_info_tws);
            Glide.with(getApplicationContext()).clear(image_view_pair_info);
            Glide.get(getApplicationContext()).clearMemory();
            Glide.with(getApplicationContext()).load(draw_anime).into(image_view_pair_info);
        } else if (tab_selected == tab_ovh) {
            text_view_pair_info.setText(R.string.label_pairing_info_ovh);
            Glide.with(getApplicationContext()).clear(image_view_pair_info);
            Glide.get(getApplicationContext()).clearMemory();
            Glide.with(getApplicationContext()).load(R.raw.anime_pairing_pac_head).into(image_view_pair_info);
        }

    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    @Override
    protected void onStop() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");
        super.onStop();
        // Releases the animation while the screen is hidden; onResume loads it again.
        Glide.with(getApplicationContext()).clear(image_view_pair_info);
        Glide.get(getApplicationContext()).clearMemory();

    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Up/home finishes this screen and returns true to consume the event; any other item goes
        // to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    // ペアリング完了のイベントを受信するためListener設定
    private void setPairingListener() {
        pairingListener = new BluetoothStateReceiver.BluetoothPairingListener() {
            @Override
            public void btPairingOn(BluetoothDevice device) {
                MyLogger.getInstance().debugLog(10, "StartPairingActivity btPairingOn Listen.");
                // The reported device is looked up again by address and checked against the bonded
                // set, so the flow moves on only once bonding has finished, not on every event.
                if (adapter.getBondedDevices().contains(adapter.getRemoteDevice(device.getAddress()))) {
                    if (!fromSelect) {
                        moveToNextViewFromStartup();
                    }
                    // Cleared whenever a bonded device is seen, whether or not the flow was
                    // advanced.
                    pairingListener = null;
                }
            }

            @Override
            public void btPairingOff(BluetoothDevice device) {

            }
        };

        // Registered through a static setter on the receiver rather than on an instance.
        BluetoothStateReceiver.setBtPairingListener(pairingListener);
    }


    private void moveToNextViewFromStartup() {
        MyLogger.getInstance().debugLog(10, "StartPairingActivity moveToNextViewFromStartup.");
        // StartupViewManager chooses the screen that follows a completed pairing.
        new StartupViewManager().showNextViewFromStartPairing(this);
    }

    private void moveToNextViewFromSelectDevice(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "PairingModeInfoActivity moveToNextViewFromSelectDevice.");

        // The model is looked up from the device name; an unknown name returns null and nothing
        // happens.
        Constants.DeviceModel deviceModel = Constants.getDeviceModel(device.getName());
        if (deviceModel == null) {
            MyLogger.getInstance().debugLog(10, "PairingModeInfoActivity moveToNextViewFromSelectDevice: deviceModel was null.");
            return;
        }

        // Membership is tested on the lists' string forms, so a model is matched when its text
        // appears inside the list's text; the Gaia list is checked first and wins if both match.
        if (Constants.DeviceModelListGaia().toString().contains(deviceModel.toString())) {
            MyLogger.getInstance().debugLog(10, "PairingModeInfoActivity moveToNextViewFromSelectDevice: chipset of connecting was gaia.");
            moveToConnectedGaiaView(this, device);

        } else if (Constants.DeviceModelListTws().toString().contains(deviceModel.toString())) {
            MyLogger.getInstance().debugLog(10, "PairingModeInfoActivity moveToNextViewFromSelectDevice: chipset of connecting was lorvevel.");
            // Chip-set sessions are cleared before the MMI object for this address is fetched and
            // observed.
            DeviceManager.getInstance().clearAllChipSetSession();

            String bluetoothDeviceId = device.getAddress();
            DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi(bluetoothDeviceId);
            // With no MMI object for the address, the method ends without navigating or logging.
            if (deviceMmi != null) {

                MyLogger.getInstance().debugLog(10, "PairingModeInfoActivity moveToNextViewFromSelectDevice: deviceMmi was not null, so tried to connect lorvevel.");
                MutableLiveData<DeviceMmiConstants> modelId = deviceMmi.getModelId();

                // The observer is tied to this activity's lifecycle, so it delivers only while the
                // activity is started and is dropped when it is destroyed.
                modelId.observe(this, new Observer<DeviceMmiConstants>() {
                    @Override
                    public void onChanged(DeviceMmiConstants modelName) {
                        // Null or UNSET means the model is not known yet; the observer stays
                        // registered and waits for the next value.
                        if (modelName == null || modelName == DeviceMmiConstants.MODEL_NAME_UNSET) {
                            MyLogger.getInstance().debugLog(40, "PairingModeInfoActivity moveToNextViewFromSelectDevice: modelId observer detected onChanged, but receive modelId was null or UNSET.");
                            return;
                        } else if (modelName != DeviceMmiConstants.MODEL_NAME_RP_HD610N && modelName != DeviceMmiConstants.MODEL_NAME_RP_HD610N_J) {
                            // If the address held by DeviceManager differs from this device, the
                            // observer is removed and no screen opens.
                            if (!DeviceManager.getInstance().getDeviceMmiBDAddress().equals(device.getAddress())) {
                                MyLogger.getInstance().debugLog(40, "PairingModeInfoActivity moveToNextViewFromSelectDevice: modelId observer detected onChanged, but this device has been disconnected yet.");
                                modelId.removeObserver(this);
                                return;
                            }

                            MyLogger.getInstance().debugLog(10, "PairingModeInfoActivity moveToNextViewFromSelectDevice: modelId observer detected onChanged, modelId was " + modelName.getInt());
                            // The device is stored as the selected one before either next screen
                            // is opened.
                            DeviceManager.getInstance().setSelectBluetoothDevice(new BluetoothDeviceInfo(device, true));
                            // With a stored nickname the task is cleared and MainActivity opens
                            // for this address; otherwise the add-new flow starts with the model's
                            // int value.
                            if (!dataStore.getNickname(bluetoothDeviceId).isEmpty()) {
                                Intent intent = new Intent(com.zennolor.audioconnect.ui.view.PairingModeInfoActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("DEVICE_ADDRESS", bluetoothDeviceId);
                                startActivityAssumedAsync(intent, com.zennolor.audioconnect.ui.view.PairingModeInfoActivity.this);
                            } else {
                                AddNewViewManager addNewViewManager = new AddNewViewManager();
                                Intent nextAddNewViewIntent = addNewViewManager.getFirstAddNewView(bluetoothDeviceId, null, false);
                                addNewViewManager.moveToFirstAddNewView(com.zennolor.audioconnect.ui.view.PairingModeInfoActivity.this, nextAddNewViewIntent, modelName.getInt());
                            }

                            // Removed after navigating so a later model change cannot open a
                            // second screen.
                            modelId.removeObserver(this);
                        } else {
                            // These two models are handled by clearing the MMI object, and the
                            // observer is removed without navigating.
                            MyLogger.getInstance().debugLog(40, "PairingModeInfoActivity moveToNextViewFromSelectDevice: modelId observer detected onChanged, but MODEL_NAME_RP_HD610N or MODEL_NAME_RP_HD610N_J were Gaia model.");
                            modelId.removeObserver(this);
                            DeviceManager.getInstance().clearDeviceMmi();
                        }
                    }
                });
                MyLogger.getInstance().debugLog(10, "PairingModeInfoActivity moveToNextViewFromSelectDevice: wait for observing modelId from library.");
            }
        } else {
            MyLogger.getInstance().debugLog(40, "PairingModeInfoActivity moveToNextViewFromSelectDevice: modelId of connecting device was incorrect for this app.");
        }
    }
}
