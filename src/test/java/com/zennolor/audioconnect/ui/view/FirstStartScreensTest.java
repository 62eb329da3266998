/*
 * Goes through the first-start screens in the order a user meets them. These are the EULA
 * agreement while offline, the permission gate, the headset search and bonding, and the new
 * earbuds' nickname and voice-language steps, plus the Gaia pairing intro. Each test builds its
 * activity with Robolectric, clicks the real views, and checks DataStore values, the next started
 * activity or the earbuds' state. setUp nulls the Inst field of PermissionManager and
 * DeviceManager so the managers use this test's Application. Results that arrive later are awaited
 * with await, which sleeps and idles the main looper in turns.
 */
package com.zennolor.audioconnect.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.gaia.ui.DevicePairingActivity;
import com.zennolor.audioconnect.gaia.ui.DeviceSearchFragment;
import com.zennolor.audioconnect.gaia.ui.PairingIntroFragment;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.LorvevelEarbuds;

/**
 * The first start (terms, permission gate), pairing (headset search) and the first setup of new
 * earbuds (nickname, voice language), each through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartScreensTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Application app;
    private DataStore dataStore;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // The managers are singletons holding the Application of the test that made them.
        for (Class<?> singleton : new Class<?>[]{PermissionManager.class, DeviceManager.class}) {
            // The field is looked up by its name Inst. If either manager lacks that field, setUp
            // fails with NoSuchFieldException.
            Field instance = singleton.getDeclaredField("Inst");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        dataStore = new DataStore(app);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched on, so every screen built in these tests sees Bluetooth enabled.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Guarded by isExistDeviceMmi, so tests that never created device data skip the clearing.
        if (DeviceManager.getInstance().isExistDeviceMmi()) {
            DeviceManager.getInstance().clearDeviceMmi();
        }
    }

    private void grantBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    private String nextStarted() {
        // getNextStartedActivity takes intents off the application's queue of started activities,
        // so each call sees the next one and null once none are left.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times with 10 ms sleeps, about 3 seconds, idling the main looper each
        // round so posted work runs. The final assert fails the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void eulaAgreedIsStoredAndStartUpMovesOn() {
        // Offline: the agreement is kept for SplashActivity's retry instead of being uploaded.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EulaActivity activity = Robolectric.buildActivity(EulaActivity.class).setup().get();
        assertFalse(dataStore.isEulaAgreed());

        activity.findViewById(R.id.btn_eula_agree).performClick();

        assertTrue(dataStore.isEulaAgreed());
        assertTrue(dataStore.getEulaAgreeFailed());
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted());
    }

    @Test
    public void permissionGateStaysWhileRefusedAndMovesOnOnceGranted() {
        // The same START_UP intent is used for the refused gate and for the gate built again after
        // the grant.
        Intent startUp = new Intent(app, CheckPermissionActivity.class).putExtra("START_UP", true);
        CheckPermissionActivity refused = Robolectric.buildActivity(CheckPermissionActivity.class, startUp).setup().get();
        // Without the permission, the checkbox asks for BLUETOOTH_CONNECT. Robolectric records
        // that as a request and as a started ACTION_REQUEST_PERMISSIONS activity, which is taken
        // off the queue here so nextStarted then finds none.
        refused.findViewById(R.id.checkBoxBluetoothAllow).performClick();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(nextStarted());

        grantBluetooth();
        // A new gate built with the permissions already granted moves on with no click. It sets
        // STATE_PERMISSION_OK and starts StartPairingActivity.
        Robolectric.buildActivity(CheckPermissionActivity.class, startUp).setup();

        assertEquals(ViewState.ViewStateEnum.STATE_PERMISSION_OK.getId(), dataStore.getViewState());
        assertEquals(StartPairingActivity.class.getName(), nextStarted());
    }

    @Test
    public void headsetFoundAndChosenIsBonded() throws Exception {
        grantBluetooth();
        ActivityController<StartPairingActivity> screen = Robolectric.buildActivity(StartPairingActivity.class).setup();
        // back on the pairing screen twice (from the info page, from the device list's Cancel)
        for (int back = 0; back < 2; back++) {
            // Each cycle takes the screen through stop and restart, as coming back to it does. The
            // progress-dialog count further down must stay at one despite these returns.
            screen.pause().stop().restart().start().resume();
        }
        StartPairingActivity pairing = screen.get();
        pairing.findViewById(R.id.buttonPairingNext).performClick();
        assertEquals(BluetoothGuidanceActivity.class.getName(), nextStarted());
        // Robolectric does not start the next activity itself, so the guidance screen is built
        // directly.
        BluetoothGuidanceActivity guidance = Robolectric.buildActivity(BluetoothGuidanceActivity.class).setup().get();

        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(speaker).setName("Speaker");
        BluetoothDevice earbuds = adapter.getRemoteDevice(ADDRESS);
        shadowOf(earbuds).setName("EAH-AZ70W");
        // setCreatedBond(true) makes the earbuds' bonding attempt succeed, which the bond-state
        // wait at the end relies on.
        shadowOf(earbuds).setCreatedBond(true);
        for (BluetoothDevice found : new BluetoothDevice[]{speaker, earbuds}) {
            // The speaker is broadcast first, yet the check below expects the earbuds in the
            // list's first row.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The found devices are shown in the dialog of the BondDeviceDialogFragment that the
        // guidance screen adds.
        Dialog list = ((DialogFragment) guidance.getSupportFragmentManager().findFragmentByTag("BondDeviceDialogFragment")).getDialog();
        TextView first = list.findViewById(R.id.BondDevice0);
        assertEquals("EAH-AZ70W", first.getText().toString());
        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(guidance.isFinishing());
        // one "Pairing with the headphones..." however often the screen came back
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof ProgressDialog).count());
        // The bond state is polled because it changes only after the click has returned.
        await(() -> earbuds.getBondState() == BluetoothDevice.BOND_BONDED);
    }

    @Test
    public void nicknameIsStoredAndSetupGoesToColor() {
        grantBluetooth();
        AddNewDeviceNameActivity activity = Robolectric.buildActivity(AddNewDeviceNameActivity.class,
                new Intent(app, AddNewDeviceNameActivity.class).putExtra("DEVICE_ADDRESS", ADDRESS)).setup().get();

        ((EditText) activity.findViewById(R.id.editTextInitialSettingNickname)).setText("My buds");
        // Next stores the nickname under the DEVICE_ADDRESS extra and starts the color step.
        activity.findViewById(R.id.buttonInitialSettingNameNext).performClick();

        assertEquals("My buds", dataStore.getNickname(ADDRESS));
        assertEquals(AddNewDeviceColorActivity.class.getName(), nextStarted());
    }

    @Test
    public void languageChosenLastIsWrittenToTheEarbudsThenDashboard() throws Exception {
        // Attached before the DeviceMmi is created, so the earbuds can answer the exchange it
        // starts.
        LorvevelEarbuds.attach(ADDRESS);
        grantBluetooth();
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName("EAH-AZ70W");
        // Creating the DeviceMmi starts the exchange; the model id is awaited as neither null nor
        // MODEL_NAME_UNSET.
        DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi(ADDRESS);
        // as the start-up does: the setup opens for the selected earbuds once they told their model
        await(() -> deviceMmi.getModelId().getValue() != null && deviceMmi.getModelId().getValue() != DeviceMmiConstants.MODEL_NAME_UNSET);
        DeviceManager.getInstance().setSelectBluetoothDevice(new BluetoothDeviceInfo(adapter.getRemoteDevice(ADDRESS), true));
        AddNewDeviceLangActivity activity = Robolectric.buildActivity(AddNewDeviceLangActivity.class,
                new Intent(app, AddNewDeviceLangActivity.class).putExtra("DEVICE_ADDRESS", ADDRESS)).setup().get();

        // German is chosen; Next starts the lorvevel MainActivity at once, while the written
        // language is awaited from the earbuds as LANGUAGE_DEUTSCH.
        activity.findViewById(R.id.radioButtonInitialSettingLangDe).performClick();
        activity.findViewById(R.id.buttonInitialSettingLangNext).performClick();

        assertEquals(com.zennolor.audioconnect.lorvevel.ui.view.MainActivity.class.getName(), nextStarted());
        await(() -> deviceMmi.getLang().getValue() == DeviceMmiConstants.LANGUAGE_DEUTSCH);
    }

    @Test
    public void gaiaPairingIntroStartsTheSearch() {
        grantBluetooth();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both location permissions and an enabled GPS provider are set up before the intro screen
        // is built and its search button clicked.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        DevicePairingActivity activity = Robolectric.buildActivity(DevicePairingActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_device_pairing) instanceof PairingIntroFragment);

        activity.findViewById(R.id.buttonStartSearch).performClick();
        // The fragment change is posted, so the main looper is idled before the container is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_device_pairing) instanceof DeviceSearchFragment);
    }
}
