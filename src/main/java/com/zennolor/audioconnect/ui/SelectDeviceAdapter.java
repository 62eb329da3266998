/*
 * Binds a list of Bluetooth devices to selectable rows, each with a display name, a model icon and
 * a connected or not-connected marker, and gives each row a click handler chosen by connection
 * state and by whether the device has a saved nickname. Taps on connected devices are routed by
 * model family: GAIA models open the connected GAIA view, and TWS models clear chipset sessions
 * and then either open MainActivity at once or watch the device's MMI LiveData until
 * checkAndGotoMain finds every condition met. Taps on devices that are not connected open
 * PowerOnActivity. Every handler first passes baseActivity.toNext.checkAndSet(), and the
 * movedOnTap flag stops the two MMI observers from navigating twice for one tap. The dataStore
 * field is only set in onCreateViewHolder, so it must have run before any click handler or
 * navigation helper reads it.
 */
package com.zennolor.audioconnect.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.MainActivity;
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.ui.manager.AddNewViewManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.ui.view.PowerOnActivity;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.MyLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SelectDeviceAdapter extends RecyclerView.Adapter<SelectDeviceAdapter.ItemViewHolder> {
    /**
     * Hosting activity, used as the LifecycleOwner for the MMI observers, as the starter of every
     * navigation intent and as the holder of the toNext tap gate.
     */
    private SelectDeviceActivity baseActivity;
    /**
     * Rows to show, kept by reference; a null list gives an empty adapter, because getItemCount
     * returns 0 and onBindViewHolder skips all work.
     */
    private ArrayList<BluetoothDeviceInfo> mData;
    /**
     * Last parent handed to onCreateViewHolder; onBindViewHolder takes its Context from here for
     * the DataStore and the icon lookup.
     */
    private ViewGroup parent;
    /**
     * Created in onCreateViewHolder and read by the click handlers, moveToMainActivity and
     * moveToAddNewDeviceActivity for the current-update device and the view state.
     */
    private DataStore dataStore;
    private int row_index = -1;
    // リスナ
    public Listener listener = null;

    //Gaiaを選択したときに渡すリスナ
    public interface Listener{
        void onGaiaDeviceSelected(BluetoothDevice gaiaDeviceInput);
    }

    /**
     * Device address that DeviceManager had selected when the adapter was built; it is not
     * refreshed later and is passed on to the add-new flow.
     */
    private String selectBdAddress= null;

    // Set once checkAndGotoMain has navigated for the current tap.
    private boolean movedOnTap = false;


    /**
     * Captures the selected address once here, so a selection made later through checkAndGotoMain
     * does not change what moveToAddNewDeviceActivity passes on.
     */
    public SelectDeviceAdapter(ArrayList<BluetoothDeviceInfo> input, SelectDeviceActivity baseActivity) {
        this.baseActivity = baseActivity;
        this.mData = input;
        this.selectBdAddress = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Kept so onBindViewHolder can reach a Context without a view of its own.
        this.parent = parent;
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_device, parent, false);
        // Assigned on every holder creation; the click handlers depend on this having happened at
        // least once.
        dataStore = new DataStore(parent.getContext());
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, final int position) {
        if (mData != null ) {
            String deviceName = null;
            boolean existDeviceData = true;

            // The display name falls back in this order: saved nickname, then the system alias,
            // then the Bluetooth name, then the address. existDeviceData is false whenever the
            // nickname is null or empty, and that flag later picks the MainActivity or add-new
            // route and the DATA_EXISTS extra. Example: nickname "", alias null and name null
            // leave the address as the shown text.
            deviceName = mData.get(position).getNickName();
            if (deviceName == null || deviceName.isEmpty()){
                existDeviceData = false;
                try {
                    // 端末のエイリアス名を取得
                    Method getAlias = BluetoothDevice.class.getMethod("getAlias");
                    Object result = getAlias.invoke(mData.get(position).getBluetoothDevice());
                    if (result != null) deviceName = (String) result;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if (deviceName == null || deviceName.isEmpty()){
                deviceName = mData.get(position).getBluetoothDevice().getName();
            }
            // 名前が取得できない場合はアドレスを表示
            if (deviceName == null || deviceName.isEmpty()){
                deviceName = mData.get(position).getBluetoothDevice().getAddress();
            }

            holder.mTextViewDeviceName.setText(deviceName);
            // This local DataStore shadows the field and is used only for the icon lookup below.
            DataStore dataStore = new DataStore(parent.getContext());
            // Model ID and color are stored per address and, together with the Bluetooth name,
            // pick the bitmap for the row icon.
            String modelID = dataStore.getmodelID(mData.get(position).getBluetoothDevice().getAddress());
            Constants.DeviceColor color = dataStore.getColor(mData.get(position).getBluetoothDevice().getAddress());
            holder.imageListIcon.setImageBitmap(Constants.getDeviceImageID(modelID,mData.get(position).getBluetoothDevice().getName(), color, parent.getContext()));

            // Connected rows get one of two handlers; both classify the model from the Bluetooth
            // name, and they differ only in the final destination and in whether the direct
            // MainActivity shortcut exists.
            if (mData.get(position).isConnection()) {
                holder.imageViewConnect.setImageResource(R.drawable.icon_device_connect);
                if (existDeviceData) {
                    holder.row_select_device.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // When the gate returns false the tap is dropped, which keeps repeated
                            // taps from starting parallel navigations.
                            if (!baseActivity.toNext.checkAndSet()) return;
                            BluetoothDevice connectingBluetoothDevice = mData.get(position).getBluetoothDevice();
                            String connectingDeviceAddress = mData.get(position).getBluetoothDevice().getAddress();
                            // The model comes from the advertised Bluetooth name; a null model
                            // ends the tap with no navigation.
                            Constants.DeviceModel deviceModel = Constants.getDeviceModel(connectingBluetoothDevice.getName());
                            if(deviceModel == null){
                                MyLogger.getInstance().debugLog(10,"SelectDeviceAdapter existDeviceData true: deviceModel was null.");
                                return;
                            }
                            MyLogger.getInstance().debugLog(10,"SelectDeviceAdapter existDeviceData true: deviceModelName was " + deviceModel.getModelName());

                            // Model family is found by text containment in the list's string form.
                            // GAIA models open the GAIA view and TWS models go through the Lorvevel
                            // session.
                            if(Constants.DeviceModelListGaia().toString().contains(deviceModel.toString())){
                                MyLogger.getInstance().debugLog(10,"SelectDeviceAdapter existDeviceData true: chipset of connecting was gaia.");
                                BaseActivity.moveToConnectedGaiaView(baseActivity, connectingBluetoothDevice);
                            }else if(Constants.DeviceModelListTws().toString().contains(deviceModel.toString())){
                                MyLogger.getInstance().debugLog(10,"SelectDeviceAdapter existDeviceData true: chipset of connecting was lorvevel.");

                                //clear previous device mmi.
                                DeviceManager.getInstance().clearAllChipSetSession();

                                //if lorvevel device was already connected.
                                if(connectingDeviceAddress.equals(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress())&&
                                        DeviceManager.getInstance().isExistDeviceMmi()){
                                    // Shortcut for a device that is already the selected one and
                                    // already has an MMI: no observers are registered and
                                    // MainActivity opens straight away.
                                    moveToMainActivity(v.getContext(),connectingDeviceAddress,connectingBluetoothDevice);
                                }
                                //connect lorvevel device from this app.
                                else{
                                    // A null MMI means no observers are set, so the tap ends with
                                    // no navigation.
                                    DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi(connectingDeviceAddress);
                                    if(deviceMmi!=null){
                                        MyLogger.getInstance().debugLog(10,"SelectDeviceAdapter existDeviceData true: deviceMmi was not null, so tried to connect lorvevel.");
                                        // Reset before registering so that this tap's observers
                                        // can navigate exactly once.
                                        movedOnTap = false;
                                        // LiveData hands a value that is already set to a new
                                        // active observer, so this can fire right away. Only true
                                        // continues.
                                        deviceMmi.getDataAcquisitionManager().getAllDataAcquired().observe(baseActivity, new Observer<Boolean>() {
                                            @Override
                                            public void onChanged(Boolean allDataAcquired) {
                                                if(allDataAcquired == null || !allDataAcquired) return;
                                                checkAndGotoMain(deviceMmi,connectingBluetoothDevice,v,true);

                                                // The observer removes itself after its first true
                                                // value whether or not checkAndGotoMain navigated;
                                                // the promote observer then covers the other order.
                                                // Example: data acquired first while promote is
                                                // still null makes checkAndGotoMain return; when
                                                // promote arrives later, its observer finds both
                                                // values set and navigates.
                                                deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObserver(this);
                                            }
                                        });
                                        // Any non-null promote value, true or false, counts as
                                        // received.
                                        deviceMmi.getIsGetFwUpdatePromote().observe(baseActivity, new Observer<Boolean>() {
                                            @Override
                                            public void onChanged(Boolean fwUpdatePromote) {
                                                if(fwUpdatePromote == null) return;
                                                checkAndGotoMain(deviceMmi,connectingBluetoothDevice,v,true);

                                                deviceMmi.getIsGetFwUpdatePromote().removeObserver(this);
                                            }
                                        });
                                    }
                                }
                            }else{
                                // Models in neither the GAIA list nor the TWS list are logged at
                                // level 40 and ignored.
                                MyLogger.getInstance().debugLog(40,"SelectDeviceAdapter existDeviceData true: modelId of connecting device was incorrect for this app.");
                                return;
                            }
                        }
                    });

                } else {
                    // Handler for a connected device with no nickname: same classification, but no
                    // shortcut to MainActivity, and checkAndGotoMain gets false so it ends in the
                    // add-new flow.
                    holder.row_select_device.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!baseActivity.toNext.checkAndSet()) return;
                            String connectingDeviceAddress = mData.get(position).getBluetoothDevice().getAddress();
                            BluetoothDevice connectingBluetoothDevice = mData.get(position).getBluetoothDevice();
                            BluetoothDevice bluetoothDevice = mData.get(position).getBluetoothDevice();
                            String deviceName = mData.get(position).getBluetoothDevice().getName();

                            Constants.DeviceModel deviceModel = Constants.getDeviceModel(bluetoothDevice.getName());
                            if(deviceModel == null){
                                MyLogger.getInstance().debugLog(10,"SelectDeviceAdapter existDeviceData false: deviceModel was null.");
                                return;
                            }
                            MyLogger.getInstance().debugLog(10,"SelectDeviceAdapter existDeviceData false: deviceModelName was " + deviceModel.getModelName());

                            //move to GAIA view
                            if(Constants.DeviceModelListGaia().toString().contains(deviceModel.toString())){
                                MyLogger.getInstance().debugLog(10,"SelectDeviceAdapter existDeviceData false: chipset of connecting was gaia.");
                                BaseActivity.moveToConnectedGaiaView(baseActivity, connectingBluetoothDevice);
                            }
                            //move to LORVEVEL view
                            else if(Constants.DeviceModelListTws().toString().contains(deviceModel.toString())){
                                MyLogger.getInstance().debugLog(10,"SelectDeviceAdapter existDeviceData false: chipset of connecting was lorvevel.");

                                //clear previous device mmi.
                                DeviceManager.getInstance().clearAllChipSetSession();

                                DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi(connectingDeviceAddress);
                                if(deviceMmi != null){
                                    MyLogger.getInstance().debugLog(10,"SelectDeviceAdapter existDeviceData false: deviceMmi was not null, so tried to connect lorvevel.");
                                    movedOnTap = false;
                                    deviceMmi.getDataAcquisitionManager().getAllDataAcquired().observe(baseActivity, new Observer<Boolean>() {
                                        @Override
                                        public void onChanged(Boolean allDataAcquired) {
                                            if(allDataAcquired == null || !allDataAcquired) return;
                                            // Passing false sends a successful check to
                                            // moveToAddNewDeviceActivity.
                                            checkAndGotoMain(deviceMmi,connectingBluetoothDevice,v,false);

                                            deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObserver(this);
                                        }
                                    });
                                    deviceMmi.getIsGetFwUpdatePromote().observe(baseActivity, new Observer<Boolean>() {
                                        @Override
                                        public void onChanged(Boolean fwUpdatePromote) {
                                            if(fwUpdatePromote == null) return;
                                            checkAndGotoMain(deviceMmi,connectingBluetoothDevice,v,false);

                                            deviceMmi.getIsGetFwUpdatePromote().removeObserver(this);
                                        }
                                    });

                                    MyLogger.getInstance().debugLog(10,"SelectDeviceAdapter existDeviceData false: wait for observing modelId from library.");
                                }
                            }
                            //app has not been supported this modelId yet..
                            else{
                                MyLogger.getInstance().debugLog(40,"SelectDeviceAdapter existDeviceData false: modelId of connecting device was incorrect for this app.");
                                return;
                            }
                        }
                    });
                }
            } else {
                // Devices that are not connected always go to PowerOnActivity; the two handlers
                // below differ only in the DATA_EXISTS extra.
                holder.imageViewConnect.setImageResource(R.drawable.icon_device_not_connect);
                final BluetoothDevice bluetoothDevice = mData.get(position).getBluetoothDevice();

                if(existDeviceData){
                    holder.row_select_device.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!baseActivity.toNext.checkAndSet()) return;
                            Intent intent = new Intent(view.getContext(), PowerOnActivity.class);
                            intent.putExtra("DEVICE_ADDRESS", bluetoothDevice.getAddress());
                            intent.putExtra("DEVICE_NAME", bluetoothDevice.getName());
                            intent.putExtra("DATA_EXISTS", true);
                            // DEVICE_UPDATED is added only when this address matches the device
                            // DataStore records as currently updating; otherwise the extra is
                            // absent.
                            if(bluetoothDevice.getAddress().equals(dataStore.getCurrentUpdateDevice())){
                                intent.putExtra("DEVICE_UPDATED", true);
                            }
                            // NEW_TASK lets the intent start from a view Context that may not be
                            // an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            baseActivity.startActivityAssumedAsync(intent, baseActivity);
                        }
                    });
                }else{
                    holder.row_select_device.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!baseActivity.toNext.checkAndSet()) return;
                            Intent intent = new Intent(view.getContext(), PowerOnActivity.class);
                            intent.putExtra("DEVICE_ADDRESS", bluetoothDevice.getAddress());
                            intent.putExtra("DEVICE_NAME", bluetoothDevice.getName());
                            // false here tells PowerOnActivity that the device has no saved
                            // nickname.
                            intent.putExtra("DATA_EXISTS", false);
                            if(bluetoothDevice.getAddress().equals(dataStore.getCurrentUpdateDevice())){
                                intent.putExtra("DEVICE_UPDATED", true);
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            baseActivity.startActivityAssumedAsync(intent, baseActivity);
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Matches the null check in onBindViewHolder, so a null list shows no rows.
        if (mData == null) return 0;
        return mData.size();
    }

    /**
     * Looks up each row view once so that binding only sets text, images and listeners.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextViewDeviceName;
        public RelativeLayout row_select_device;
        public ImageView imageViewConnect;
        public ImageView imageListIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mTextViewDeviceName = itemView.findViewById(R.id.textViewDeviceName);
            row_select_device = itemView.findViewById(R.id.row_select_device);
            imageViewConnect = itemView.findViewById(R.id.imageViewConnect);
            imageListIcon = itemView.findViewById(R.id.imageViewListIcon);
        }
    }

    /**
     * Opens MainActivity for the address; the CLEAR_TASK and NEW_TASK flags together make it the
     * only activity in a fresh task, so Back does not return to this list. DEVICE_UPDATED follows
     * the same current-update-device rule as the PowerOnActivity intents.
     */
    private void moveToMainActivity(Context context,String deviceAddress,BluetoothDevice bluetoothDevice) {
        MyLogger.getInstance().debugLog(10, "[class] SelectDeviceAdapter [Method] moveToMainActivity");
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("DEVICE_ADDRESS", deviceAddress);
        if(deviceAddress.equals(dataStore.getCurrentUpdateDevice())){
            intent.putExtra("DEVICE_UPDATED", true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        baseActivity.startActivityAssumedAsync(intent, baseActivity);
    }

    /**
     * Asks AddNewViewManager for the first add-new screen, giving it the tapped address, the
     * address captured at construction and whether the stored view state equals
     * STATE_CONNECT_DEVICE, then moves there with the model ID as an int.
     */
    private void moveToAddNewDeviceActivity(String deviceAddress,DeviceMmiConstants modelId){
        AddNewViewManager addNewViewManager = new AddNewViewManager();
        Intent intent = addNewViewManager.getFirstAddNewView(deviceAddress,
                selectBdAddress, dataStore.getViewState() == ViewState.ViewStateEnum.STATE_CONNECT_DEVICE.getId());
        addNewViewManager.moveToFirstAddNewView(baseActivity, intent,modelId.getInt());
    }

    /**
     * Navigates only when all hold: not yet navigated for this tap, promote value received, all
     * data acquired, model ID set and not UNSET, and the MMI still belongs to the tapped device.
     * Otherwise it returns and waits for the next observer call.
     */
    private void checkAndGotoMain(DeviceMmi deviceMmi,BluetoothDevice bluetoothDevice,View view,boolean existDeviceData){
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " checkAndGotoMain:");
        // Set once this tap has navigated, so a later call from the other observer returns here.
        if(movedOnTap) return;

        // Reads the current LiveData values instead of the value that triggered the call, so
        // whichever observer fires second sees both results.
        Boolean isGetFwUpdatePromote =  deviceMmi.getIsGetFwUpdatePromote().getValue();
        Boolean allDataAcquired = deviceMmi.getDataAcquisitionManager().getAllDataAcquired().getValue();

        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " checkAndGotoMain: isGetFwUpdatePromote was " + isGetFwUpdatePromote + ", allDataAcquired was " + allDataAcquired);
        if(isGetFwUpdatePromote == null || allDataAcquired == null || !allDataAcquired) return;

        DeviceMmiConstants modelIdValue = deviceMmi.getModelId().getValue();
        // A null or UNSET model ID means the device has not reported its model yet; this returns
        // without navigating.
        if(deviceMmi.getModelId()==null || modelIdValue == null || modelIdValue == DeviceMmiConstants.MODEL_NAME_UNSET){
            MyLogger.getInstance().debugLog(40,this.getClass().getSimpleName() + " checkAndGotoMain: modelId was null or UNSET.");
            return;
        }

        //skip when the connected device is no longer the selected one
        if(!DeviceManager.getInstance().getDeviceMmiBDAddress().equals(bluetoothDevice.getAddress())){
            // Reached when DeviceManager's MMI address differs from the tapped device, so the tap
            // ends with no navigation.
            MyLogger.getInstance().debugLog(40,this.getClass().getSimpleName() + " checkAndGotoMain: device has been disconnected yet.");
            return;
        }

        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " checkAndGotoMain: modelId was " + modelIdValue.getInt());

        //set selecting device to manager
        movedOnTap = true;
        // movedOnTap is set just above, before navigation, so any observer call arriving later
        // stops at the first check.
        DeviceManager.getInstance().setSelectBluetoothDevice(new BluetoothDeviceInfo(bluetoothDevice, true));
        // Drops every allDataAcquired observer owned by the activity, including any left by
        // earlier taps; the promote observer stays but returns early on movedOnTap.
        deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObservers(baseActivity);
        String deviceAddress = bluetoothDevice.getAddress();
        // true goes to MainActivity and false starts the add-new flow with the model ID.
        if(existDeviceData){
            moveToMainActivity(view.getContext(),deviceAddress,bluetoothDevice);
        }else{
            moveToAddNewDeviceActivity(deviceAddress,modelIdValue);
        }
    }
}
