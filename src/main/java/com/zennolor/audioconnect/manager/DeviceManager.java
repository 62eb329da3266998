/*
 * Acts as the app-wide point through which screens reach Bluetooth device lists, stored per-device
 * settings, and at most one DeviceMmiLorvevel session held in deviceMmi. getDeviceMmi(bdAddress)
 * builds or replaces that session through createInstance and createDeviceMmi, and clearDeviceMmi
 * disconnects it before dropping it. The firmware flow runs from confirmLorvevelFwVersion, which
 * either reuses today's cached latest version or starts an HTTP request, to downloadLorvevelBin,
 * which removes the old binary in the app's files directory and starts a new download. Both
 * firmware paths end in showNotificationMaintenance, which shows a reminder at most once per
 * 60-day interval by storing today's date per model.
 */
package com.zennolor.audioconnect.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.MutableLiveData;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.lorvevel.data.AsyncFileDownload;
import com.zennolor.audioconnect.lorvevel.data.AsyncHttpRequest;
import com.zennolor.audioconnect.lorvevel.data.DeviceFotaLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.gaia.data.DeviceModel;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.MyLogger;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DeviceManager {
    /**
     * The single shared instance, created lazily by getInstance on first use and then kept for the
     * life of the process.
     */
    private static DeviceManager Inst;


    private Context mContext;
    private BluetoothManager bluetoothManager;
    private DataStore dataStore;

    /**
     * The only device session; null until createDeviceMmi succeeds and again after clearDeviceMmi,
     * and every session-based method checks it or reads it through isExistDeviceMmi.
     */
    private DeviceMmiLorvevel deviceMmi;

    /**
     * Replaced by a new object on each downloadLorvevelBin call, so the initial value is only the
     * placeholder before the first download.
     */
    private AsyncFileDownload lorvevelAsyncFileDownload = new AsyncFileDownload();
    /**
     * Replaced on each confirmLorvevelFwVersion call; checkDeleteBin works on whichever object was
     * set last, or on this initial one if no check has run yet.
     */
    private AsyncHttpRequest lorvevelAsyncHttpRequest = new AsyncHttpRequest();
    private NotificationManager notificationManager = new NotificationManager();




    /**
     * Private so that instances come only from getInstance; needs the application context to exist
     * already, because DataStore is built from it here.
     */
    private DeviceManager() {
        MyLogger.getInstance().debugLog(10, "DeviceManager constructor:");

        this.mContext = MyApplication.getAppContext();
        this.bluetoothManager = new BluetoothManager();
        this.dataStore = new DataStore(mContext);
        this.deviceMmi = null;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DeviceManager getInstance(){
        if(Inst == null) {
            Inst = new DeviceManager();
        }
        return Inst;
    }

    /**
     * Picks the session type from the device's advertised name: gaia names and unknown names leave
     * deviceMmi as it was, and only TWS names build a new DeviceMmiLorvevel session. An empty
     * address returns at once, so no session is made.
     */
    private void createInstance(String bdAddress) {
        if (bdAddress.isEmpty()) {
            MyLogger.getInstance().debugLog(40, "DeviceManager createInstance : argument bdAddress was empty.");
            return;
        }

        // getRemoteDevice rejects a malformed hardware address with IllegalArgumentException, so
        // bdAddress must be a valid Bluetooth address string once it is non-empty.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bdAddress);
        String deviceName = device.getName();

        // The gaia check runs first, so a name that matches both tables is treated as gaia and no
        // lorvevel session is created for it.
        if (Constants.getDeviceModelGaia(deviceName) != null) {
            MyLogger.getInstance().debugLog(10, "DeviceManager createInstance : model was gaia.");
            MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]createInstance(String bdAddress) model gaia " + "bdAddress:" + bdAddress);
        } else {
            if (Constants.getDeviceModelTws(deviceName) != null) {
                // Only TWS models get a DeviceMmiLorvevel. Any existing instance is disconnected and
                // replaced.
                createDeviceMmi(bdAddress);
                MyLogger.getInstance().debugLog(10, "DeviceManager createInstance : model was lorvevel.");
                MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]createInstance(String bdAddress) model lorvevel " + "bdAddress:" + bdAddress);
            } else {
                // no instance
                MyLogger.getInstance().debugLog(40, "DeviceManager createInstance : model was no chipset, "
                        + "deviceName was: " + deviceName);
            }
        }


    }
    /*
     * bluetoothManager
     */
    public BluetoothDeviceInfo getDeviceConnectAndOnce(){
        BluetoothDeviceInfo ret = bluetoothManager.getDeviceConnectAndOnce();
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]getDeviceConnectAndOnce() [return]" + ret);
        return ret;
    }
    public List<BluetoothDeviceInfo> getPairingBluetoothDevices(){
        return bluetoothManager.getPairingBluetoothDevices();
    }
    public List<BluetoothDeviceInfo> getConnectedBluetoothDevices(){
        return bluetoothManager.getConnectedBluetoothDevices();
    }
    public int getPairingBluetoothDeviceCount(){
        int ret = bluetoothManager.getPairingBluetoothDevicesCount();
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]getPairingBluetoothDevicesCount() [return]" + ret);
        return ret;
    }
    public int getConnectedBluetoothDeviceCount(){
        int ret = bluetoothManager.getConnectedBluetoothDevicesCount();
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]getConnectedBluetoothDeviceCount() [return]" + ret);
        return ret;
    }
    public void setSelectBluetoothDevice(BluetoothDeviceInfo bluetoothDeviceInfo){
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]setSelectBluetoothDevice()");
        this.bluetoothManager.setSelectBluetoothDevice(bluetoothDeviceInfo);
    }
    public void clearSelectBluetoohDevice(){
        this.bluetoothManager.clearSelectBluetoohDevice();
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]clearSelectBluetoohDevice()");
    }
    public boolean isBTConnected(BluetoothDevice device){
        boolean ret = this.bluetoothManager.isConnected(device);
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]isBTConnected() [return]" + ret);
        return ret;
    }

    /**
     * Returns the session after making sure it belongs to bdAddress. With no session it tries to
     * create one. With a session, it recreates only when bdAddress is non-empty and differs from
     * the selected device's address, not from the session's own address. For a gaia or unknown
     * device name, createInstance leaves deviceMmi untouched, so the previous session (or null) is
     * returned.
     */
    public DeviceMmi getDeviceMmi(String bdAddress) {
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]getDeviceMmi() bdAddress : " + bdAddress);

        if (!isExistDeviceMmi()) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]getDeviceMmi() [call] createInstance()");
            createInstance(bdAddress);
        } else {
            String connectingBdAddress = getSelectBluetoothDeviceBDAddress();
            MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]getDeviceMmi() connectingBdAddress : " + connectingBdAddress);

            // An empty bdAddress means the caller does not care which device, so the existing
            // session is kept even when a device is selected.
            if (!bdAddress.isEmpty() && !bdAddress.equals(connectingBdAddress)) {
                MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]getDeviceMmi() " + "bdAddress is not match.");
                MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]getDeviceMmi() [call] createInstance()");
                createInstance(bdAddress);
            } else {
                MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]getDeviceMmi() argument " + "bdAddress is equal to connectingBdAddress.");
            }
        }
        return deviceMmi;
    }

    /**
     * Never creates a session; callers that may need one created should use the bdAddress
     * overload.
     */
    public DeviceMmi getDeviceMmi(){
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]getDeviceMmi(): deviceMmi existence was " + isExistDeviceMmi());
        return deviceMmi;
    }
    public boolean isExistDeviceMmi(){
        if (deviceMmi != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string rather than null when there is no session, so callers can use
     * isEmpty without a null check.
     */
    public String getDeviceMmiBDAddress(){
        MyLogger.getInstance().debugLog(10, "DeviceManager getDeviceMmiBDAddress:");
        String adress = "";
        if (isExistDeviceMmi()) {
            adress = deviceMmi.getBDAddess();
        }
        MyLogger.getInstance().debugLog(10, "DeviceManager getDeviceMmiBDAddress: result was " + adress);
        return adress;
    }

    /**
     * Compares the user-selected device with the device the session is bound to; both come through
     * getInstance, which is this same object.
     */
    public boolean iSelectDeviceAddressEqualDeviceMmiAddress() {
        String selectedDeviceAddress = getInstance().getSelectBluetoothDeviceBDAddress();
        String deviceMmiAddress = getInstance().getDeviceMmiBDAddress();
        boolean result = false;

        // Two empty addresses count as not equal, so the result is true only when both a selected
        // device and a session exist for the same address.
        if (!selectedDeviceAddress.isEmpty() && !deviceMmiAddress.isEmpty()) {
            if (selectedDeviceAddress.equals(deviceMmiAddress)) {
                result = true;
            }
        }
        MyLogger.getInstance().debugLog(10, "DeviceManager iSelectDeviceAddressEqualDeviceMmiAddress: result was " + result);
        return result;
    }

    /*
     * dataStore
     */
    public void setDeviceNickname(String bdAddress, String nickName) {
        dataStore.setNickname(bdAddress, nickName);
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]setDeviceNickname(" +
                "String bdAddress,String nickname) bdAddress:"+ bdAddress + " nickname:" + nickName);
    }

    public void setDeviceColor(String bdAddress, Constants.DeviceColor color) {
        dataStore.setColor(bdAddress, color);
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]setDeviceColor(" +
                "String bdAddress,Constants.DeviceColor color) bdAddress:"+ bdAddress + " color:" + color.getColorName());
    }


    /**
     * Any current session is disconnected and dropped first, so at most one connection exists even
     * when the new address is empty and no replacement is made.
     */
    private void createDeviceMmi(String bdAddress) {
        if (isExistDeviceMmi()) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]createDeviceMmi(String bdAddress) " +
                    "bdAddress: DeviceMmi existed, so disconnected and cleared.");
            clearDeviceMmi();
        }

        if (!bdAddress.isEmpty()) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]createDeviceMmi(String bdAddress) " +
                    "bdAddress:"+ bdAddress + " [call]setConnection()");
            // The object is stored in deviceMmi before setConnection runs, so the session is
            // visible through getDeviceMmi while it connects.
            deviceMmi = new DeviceMmiLorvevel();
            deviceMmi.setConnection(bdAddress);
        } else {
            MyLogger.getInstance().debugLog(40, "[class] DeviceManager [Method]createDeviceMmi(String bdAddress) " +
                    "bdAddress: argument was empty, so failed to create deviceMmi.");

        }
    }

    public void clearAllChipSetSession() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method] clearAllChipSetSession()");
        // Unboxes LiveData values, so both must already be set. They are only logged; only the
        // lorvevel instance is cleared here.
        boolean isGaiaSessionOpened = DeviceModel.INSTANCE.getConnectionState().isGAIASessionOpened().getValue();
        boolean validConnection = DeviceModel.INSTANCE.getValidConnection();

        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method] clearAllChipSetSession(): " +
                "isGaiaSessionOpened was " + isGaiaSessionOpened);
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method] clearAllChipSetSession(): " +
                "validConnection was " + validConnection);

        // clear lorvevel instance
        clearDeviceMmi();
    }

    /**
     * Safe to call repeatedly; with no session it only logs.
     */
    public void clearDeviceMmi() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method] clearDeviceMmi()");
        if (isExistDeviceMmi()) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method]clearDeviceMmi() [call]disconnect()");
            // The disconnect comes before clearing the reference, because once deviceMmi is null
            // nothing here can reach that connection again.
            deviceMmi.disConnect();
            deviceMmi = null;
        }
    }



    public String getSelectBluetoothDeviceBDAddress(){
        String ret = bluetoothManager.getSelectBluetoothDeviceBDAddress();
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method] getSelectBluetoothDeviceBDAddress() [return]" + ret);
        return ret;
    }

    public void connectionBluetooth(BluetoothDevice device) {
        bluetoothManager.connectionBluetooth(device);
    }

    public void disconnectBluetooth(BluetoothDevice device) {
        bluetoothManager.disconnectBluetooth(device);
    }

    public void changeDispServiceNotification(boolean connectFlg, String btVersion, String accessDate, DeviceMmiConstants model) {
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method] changeDispServiceNotification(boolean connected) connected:" + connectFlg);
        notificationManager.changeDispServiceNotification(
                btVersion,
                accessDate,
                connectFlg,
                model
        );
    }

    /**
     * Decides whether to ask the server for the latest firmware. Without isMustCheck, when the
     * server was already asked today and both a cached version and a download path are stored for
     * the model, it compares against those and returns. In every other case, including a missing
     * cached value, it issues the request. A null session returns before any check, after the
     * request object has been set up but not executed.
     */
    public void confirmLorvevelFwVersion(String fwVersion, boolean manualCheck, DeviceMmiConstants modelType, boolean isMustCheck) {
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] confirmLorvevelFwVersion(): argument btVersion was " + fwVersion
                + ", updated was " + manualCheck + ", modelType was " + modelType + " isMustCheck was " + isMustCheck);

        // A new request object per check carries this call's version, manual flag and model tag;
        // checkDeleteBin later uses the same object.
        this.lorvevelAsyncHttpRequest = new AsyncHttpRequest();

        this.lorvevelAsyncHttpRequest.setBtVersion(fwVersion, manualCheck);
        this.lorvevelAsyncHttpRequest.setTag(modelType);

        DeviceMmi instance = getDeviceMmi();
        if (instance == null) {
            MyLogger.getInstance().debugLog(40, "DeviceManager confirmLorvevelFwVersion: deviceMmi was null.");
            return;
        } else {
            if (!isMustCheck && todayAlreadyAccessed(instance, true)) {
                MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] confirmLorvevelFwVersion(): today already accessed.");

                String latestCheckBtVersion = dataStore.getLatestFwVersion(
                        instance.getModelId().getValue());
                String latestCheckDLPath = dataStore.getDLPath(instance.getModelId().getValue());

                // Both cached values must be present; if either is empty, control drops through to
                // the network request even though the server was accessed today.
                if(!latestCheckBtVersion.isEmpty() && !latestCheckDLPath.isEmpty()) {
                    MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] confirmLorvevelFwVersion(): latest check fwVersion and latest check DLPath were not null.");
                    // The boolean returned by compareFwVersion is used as showDelay, so it picks
                    // between the 6000 ms delayed reminder and the immediate one.
                    showNotificationMaintenance(this.lorvevelAsyncHttpRequest.compareFwVersion(latestCheckBtVersion, latestCheckDLPath, true));
                    return;
                }
            }
        }
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] confirmLorvevelFwVersion(): today not already accessed or mustCheck, so requested latest fwVersion.");
        // The request is started first, and the reminder check then runs at once with no delay,
        // not waiting for the response.
        this.lorvevelAsyncHttpRequest.execute(Constants.XML_URL.LORVEVEL_XML_URL.getXmlUrl());
        showNotificationMaintenance(false);
    }

    /**
     * delete bin file based on model.
     */
    public void deleteLorvevelBin(DeviceMmiConstants model) {
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] deleteLorvevelBin(): argument modelId was " + model);
        String DLBinName = Constants.getBinDownlodedName(model);
        if(DLBinName.isEmpty()) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] deleteLorvevelBin(): DLBinary name was empty(not existed).");
            return;
        }

        // The binary lives directly in the app's private files directory under a name chosen per
        // model; the same path is built in isBinExists and downloadLorvevelBin.
        File parentFolder = mContext.getFilesDir();
        File directoryPath = new File(parentFolder.getAbsolutePath());
        File outputFile = new File(directoryPath, DLBinName);

        // A missing file is not an error; a failed delete is only logged and leaves the old file
        // in place.
        if(outputFile.exists()) {
            if(outputFile.delete()) {
                MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method] downloadLorvevelBin(String url, String version) exist outputFile deleted:");
            } else {
                MyLogger.getInstance().debugLog(30, "[class] DeviceManager [Method] downloadLorvevelBin(String url, String version), delete was failed!:");
            }
        }
    }

    /**
     * Returns false both when the model has no binary name and when the file is absent, so callers
     * cannot tell these two cases apart.
     */
    public boolean isBinExists(DeviceMmiConstants model) {
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method] isBinExists(): called argument model was " + model);
        boolean result = false;

        String DLBinName = Constants.getBinDownlodedName(model);
        if(DLBinName.isEmpty()) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] isBinExists(): DLBinary name was empty(not existed).");
            return false;
        }

        File parentFolder = mContext.getFilesDir();
        File directoryPath = new File(parentFolder.getAbsolutePath());
        File outputFile = new File(directoryPath, DLBinName);

        if (outputFile.exists()) {
            result = true;
        }
        return result;
    }

    /**
     * Starts a fresh firmware download for model into the files directory, replacing any earlier
     * binary for that model. The output path is built before the old file is deleted, and the
     * download writes to the same name.
     */
    public void downloadLorvevelBin(String url, String version, DeviceMmiConstants model) {
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [Method] downloadLorvevelBin(): " +
                "called argument url was " + url
                + ", version was " + version + ", model was " + model);

        String DLBinName = Constants.getBinDownlodedName(model);
        File parentFolder = mContext.getFilesDir();
        File directoryPath = new File(parentFolder.getAbsolutePath());
        File outputFile = new File(directoryPath, DLBinName);

        // Removing the old binary before the new download starts means isBinExists reports false
        // until the new file is written.
        deleteLorvevelBin(model);
        this.lorvevelAsyncFileDownload = new AsyncFileDownload();

        this.lorvevelAsyncFileDownload.setData(url, outputFile, version, model);
        // The session, if any, is marked as downloading before the download starts; without a
        // session the download still runs, only the state is not set.
        DeviceMmi instance = getDeviceMmi();
        if (instance == null) {
            MyLogger.getInstance().debugLog(40, "DeviceManager downloadLorvevelBin: deviceMmi was null.");
        } else {
            instance.setFwState(DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DOWNLOADING.getId());
        }

        // Runs only after setData, because the downloader gets its URL, target file, version and
        // model from that call.
        lorvevelAsyncFileDownload.execute();
    }
    public BluetoothDeviceInfo getSelectBluetoothDeviceInfo() {
        MyLogger.getInstance().debugLog(40, "DeviceManager getSelectBluetoothDeviceInfo: called.");

        return bluetoothManager.getsSlectBluetoothDevice();
    }
    /**
     * Works on the most recently created HTTP request object, so the model passed in is handled by
     * whichever request confirmLorvevelFwVersion set up last.
     */
    public void checkDeleteBin(DeviceMmiConstants model) {
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] checkDeleteBin()");
        this.lorvevelAsyncHttpRequest.deleteFwBin(model);
    }

    /**
     * Reports whether the stored last-access time falls on today's calendar day in the default
     * time zone. isFota picks the per-model firmware-check time from the session; otherwise the
     * app-wide access time is used. The stored string is expected to hold epoch milliseconds.
     */
    public boolean todayAlreadyAccessed(DeviceMmi device, boolean isFota) {
        MyLogger.getInstance().debugLog(40, "DeviceManager todayAlreadyAccessed: called argument isFota was " + isFota);
        String lastAccessDateStr;
        if (isFota) {
            lastAccessDateStr = dataStore.getFotaLastAccessDate(device.getModelId().getValue());
        } else {
            // app last access date
            lastAccessDateStr = dataStore.getAppLastAccessDate();
        }

        // No stored time means no access yet, so the caller should contact the server.
        if(lastAccessDateStr.isEmpty()) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] todayAlreadyAccessed lastAccessDate is empty");
            return false;
        }
        final String DATE_FORMAT = "yyyy/MM/dd";
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        Date lastAccessDate;
        Date todayDate;
        try {
            // Formatting to yyyy/MM/dd and parsing back drops the time of day, leaving midnight of
            // that day, so only the calendar dates are compared below.
            String formatDate = dateFormat.format(new Date(Long.parseLong(lastAccessDateStr)).getTime());
            lastAccessDate = dateFormat.parse(formatDate);

            formatDate = dateFormat.format(new Date().getTime());
            todayDate = dateFormat.parse(formatDate);
        } catch (ParseException e) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] todayAlreadyAccessed ParseException" + e.getLocalizedMessage());
            return false;
        }

        // Example: a stored time of 08:00 and a current time of 23:00 on the same day both become
        // that day's midnight, so compareTo gives 0 and the method returns true; any earlier day
        // gives a positive value and returns false.
        final int compareDays = todayDate.compareTo(lastAccessDate);
        MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] todayAlreadyAccessed compareDays is" + compareDays);
        if (compareDays == 0) {
            // already accessed
            MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] todayAlreadyAccessed Already accessing today");
            return true;
        } else {
            MyLogger.getInstance().debugLog(10, "[class] DeviceManager [method] todayAlreadyAccessed today not access server");
            return false;
        }
    }

    /**
     * True when the session's model supports maintenance reminders, the reminder flag is on for
     * that model, and either no date is stored or at least 60 whole days have passed since the
     * stored date. deviceMmi must be set when this runs, because it is read directly.
     */
    private boolean isMaintenanceReminder() {
        if (deviceMmi.getModelId() != null && Constants.isMaintenanceModel(deviceMmi.getModelId().getValue()) && dataStore.isMaintenanceReminder(deviceMmi.getModelId().getValue())) {
            // maintenance model and reminder flag on
            String lastDate = dataStore.getMaintenanceDate(deviceMmi.getModelId().getValue());
            MyLogger.getInstance().debugLog(10, "isMaintenanceRemind(): last date is " + lastDate);

            // A model with the flag on but no stored date gets its first reminder at once.
            if (lastDate.isEmpty()) {
                // no record store maintenance date
                return true;
            }

            final String DATE_FORMAT = "yyyy-MM-dd";
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            try {
                Date maintenanceDate = dateFormat.parse(lastDate);
                Date todayDate = new Date();

                long maintenanceMilli = maintenanceDate.getTime();
                long todayMilli = todayDate.getTime();

                long diffMilli = todayMilli - maintenanceMilli;

                // The millisecond gap divided by 86,400,000 gives whole days, rounded down. A date
                // stored 60 days ago at midnight yields exactly 60 after that day's midnight
                // passes, while 59 days and 23 hours yields 59.
                int diffHours = (int) (diffMilli / (1000 * 60 * 60 * 24));
                MyLogger.getInstance().debugLog(10, "isMaintenanceRemind(): Elapsed date = " + diffHours);

                // 60 elapsed days is the reminder interval; fewer days means no reminder.
                if (diffHours >= 60) {
                    return true;
                } else {
                    return false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Stores today's date as yyyy-MM-dd, the same pattern isMaintenanceReminder parses, and this
     * restarts the 60-day interval for the session's model.
     */
    private void setNextReminder() {
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = dateFormat.format(date);
        MyLogger.getInstance().debugLog(10, "setNextReinder(): today = " + todayDate);

        if (deviceMmi.getModelId() != null) {
            dataStore.setMaintenanceDate(deviceMmi.getModelId().getValue(), todayDate);
        }
    }

    /**
     * Shows the maintenance reminder when isMaintenanceReminder allows it. The delayed path
     * records the date at once and displays after 6000 ms; the immediate path displays first and
     * then records. In both paths, calling again on the same day finds the new date and shows
     * nothing.
     */
    public void showNotificationMaintenance(boolean showDelay) {
        if (showDelay) {
            if (isMaintenanceReminder()) {
                setNextReminder();
                // Handler() with no arguments binds to the calling thread's Looper, so this
                // delayed path must be called from a thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notificationManager.dispNotificationMaintenance();
                    }
                }, 6000);
            }
        } else {
            if (isMaintenanceReminder()) {
                notificationManager.dispNotificationMaintenance();
                setNextReminder();
            }
        }
    }

    /**
     * True only when a session exists, it is bound to bdAddress, and its data acquisition has
     * finished.
     */
    public boolean isConnectDeviceMmiAfterGetXMLString(String bdAddress) {
        /**
         * returned true means after got XML, the deviceMmi connected to remote device.
         */

        MyLogger.getInstance().debugLog(10, "DeviceManager isConnectDeviceMmiAfterGetXMLString: " +
                "called argument was " + bdAddress);
        boolean ret = false;

        if (this.deviceMmi != null) {
            // The session's own address is compared here, not the selected device's address,
            // unlike getDeviceMmi(bdAddress).
            if(bdAddress.equals(this.deviceMmi.getBDAddess())) {
                ret = isAllDataAcquired();
            } else {
                MyLogger.getInstance().debugLog(10, "DeviceManager isConnectDeviceMmiAfterGetXMLString: " +
                        "called, but bdAddress was not equal.");
                ret = false;
            }
        } else {
            MyLogger.getInstance().debugLog(10, "DeviceManager isConnectDeviceMmiAfterGetXMLString: " +
                    "called, but deviceMmi was null.");
        }
        MyLogger.getInstance().debugLog(10, "DeviceManager isConnectDeviceMmiAfterGetXMLString: " +
                "returned was " + ret);
        return ret;
    }

    /**
     * Walks session, then acquisition manager, then its LiveData flag. Any null link, or a
     * LiveData that holds no value yet, gives false instead of an exception.
     */
    public boolean isAllDataAcquired() {
        MyLogger.getInstance().debugLog(10, "DeviceManager isAllDataAcquired: called");

        boolean ret = false;

        if (deviceMmi != null) {
            DataAcquisitionManager dataAcquisitionManager = deviceMmi.getDataAcquisitionManager();
            if (dataAcquisitionManager != null) {
                MutableLiveData<Boolean> allDataAcquired = dataAcquisitionManager.getAllDataAcquired();

                // getValue is read twice; the second read unboxes the Boolean that the first read
                // already checked for null.
                if (allDataAcquired != null && allDataAcquired.getValue() != null) {
                    ret = allDataAcquired.getValue().booleanValue();
                } else {
                    MyLogger.getInstance().debugLog(30, "DeviceManager isAllDataAcquired: allDataAcquired was null.");
                }
            } else {
                MyLogger.getInstance().debugLog(30, "DeviceManager isAllDataAcquired: DataAcquisitionManager was null.");
            }

        } else {
            MyLogger.getInstance().debugLog(30, "DeviceManager isAllDataAcquired: deviceMmi was null.");
        }

        MyLogger.getInstance().debugLog(10, "DeviceManager isAllDataAcquired: returned was " + ret);
        return ret;
    }

}
