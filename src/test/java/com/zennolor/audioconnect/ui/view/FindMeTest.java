/*
 * Feeds a phone location and a geocoder place, attaches LorvevelEarbuds and turns search on. It
 * checks that connecting stores the last known fix for both earbuds in DataStore and that a
 * GPSManager update overwrites it. FindMeActivity's first row then opens the last-place dialog,
 * whose text must be label_nearby with the geocoded address in it. GPSManager, PermissionManager
 * and DeviceManager are singletons, so freshManagers nulls their instance fields before the test
 * and again at the end of tearDown.
 */
package com.zennolor.audioconnect.ui.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.GPSManager;
import com.zennolor.audioconnect.manager.PermissionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Locale;

import hoststub.ShadowGeocoderService;
import standin.LorvevelEarbuds;
import standin.ServerTests;

/** J32: where the connected earbuds were last is stored from the phone's location and shown by Find Me. */
@RunWith(RobolectricTestRunner.class)
public class FindMeTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a GPS-provider fix stamped with the current time.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Each test has a new Application: the managers made for another test would still hold its context. */
    @Before
    public void freshManagers() throws Exception {
        // Each static field typed as the manager class itself is nulled, so the instance is found
        // by type rather than by field name.
        for (Class<?> manager : new Class<?>[] {GPSManager.class, PermissionManager.class, DeviceManager.class}) {
            for (Field field : manager.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == manager) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        // The geocoder, location updates and device data are cleared through the current instances
        // first. freshManagers runs last because a getInstance call after it would reach new
        // instances instead.
        ShadowGeocoderService.reset();
        GPSManager.getInstance().stopLocationUpdate();
        DeviceManager.getInstance().clearDeviceMmi();
        freshManagers();
    }

    @Test
    public void lastPlaceOfTheConnectedEarbudsIsStoredAndShown() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // This first fix is the phone's last known location when the earbuds connect.
        shadowOf(locationManager).simulateLocation(fix(35.6812, 139.7671));
        Address tower = new Address(Locale.JAPAN);
        tower.setLatitude(35.6586);
        tower.setLongitude(139.7454);
        tower.setAddressLine(0, "4-2-8 Shibakoen, Minato City, Tokyo");
        // The geocoder answers with this place, whose coordinates equal the second fix below; its
        // address line is what the dialog must show.
        ShadowGeocoderService.addPlace(tower);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice earbuds = adapter.getRemoteDevice(ADDRESS);
        shadowOf(earbuds).setName("EAH-AZ70W");
        shadowOf(adapter).setBondedDevices(Collections.singleton(earbuds));
        LorvevelEarbuds.attach(ADDRESS);
        DataStore dataStore = new DataStore(app);
        // Search is enabled before connecting, as the storing is tested with it on.
        dataStore.setSerachEnabled(true);

        // on connecting, both earbuds get the phone's last known place
        DeviceManager.getInstance().getDeviceMmi(ADDRESS);
        // isGpsDataExists returns 0 once a place is stored for the address. The four strings then
        // read are the two earbuds' latitude and longitude in turn.
        ServerTests.idleUntil(() -> dataStore.isGpsDataExists(ADDRESS) == 0);
        assertArrayEquals(new String[] {"35.6812", "139.7671", "35.6812", "139.7671"}, dataStore.getGpsPosition(ADDRESS));
        // then each location update moves them
        GPSManager.getInstance().startLocationUpdates();
        shadowOf(locationManager).simulateLocation(fix(35.6586, 139.7454));
        // Idling the main looper delivers the simulated fix to the updates started just before.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {"35.6586", "139.7454", "35.6586", "139.7454"}, dataStore.getGpsPosition(ADDRESS));

        FindMeActivity activity = Robolectric.buildActivity(FindMeActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rFindView);
        // A RecyclerView binds no view holders until it is measured and laid out, so position 0
        // would have none to click.
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonLastPlace).performClick();
        TextView left = ShadowDialog.getLatestDialog().findViewById(R.id.text_view_l_place);
        // label_nearby holds an XXXXX placeholder that the dialog fills with the geocoded address
        // line.
        assertEquals(activity.getString(R.string.label_nearby).replace("XXXXX", "4-2-8 Shibakoen, Minato City, Tokyo"),
                left.getText().toString());
    }
}
