/*
 * Attaches LorvevelEarbuds and waits until DeviceMmi reports the model and firmware version.
 * DeviceManager.confirmLorvevelFwVersion then queries an info server, which names a newer image to
 * download. Both servers require digest authentication. The checks cover the saved file's bytes,
 * the version stored in DataStore, and the last request's path and x-id header. A second test
 * covers AsyncHttpRequest's version parser on an empty string.
 */
package com.zennolor.audioconnect.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.lorvevel.data.AsyncHttpRequest;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.HttpDigestAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Random;

import standin.LorvevelEarbuds;
import standin.ServerTests;
import standin.StandInServers;

/** The lorvevel earbuds' firmware check and download (DeviceManager, AsyncHttpRequest, AsyncFileDownload). */
@RunWith(RobolectricTestRunner.class)
public class LorvevelFirmwareTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** The info server names a newer firmware (01.03 against the earbuds' 01.00); its image is downloaded. */
    @Test
    public void newerFirmwareIsDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        LorvevelEarbuds.attach(ADDRESS);
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName("EAH-AZ70W");
        DeviceManager.getInstance().setSelectBluetoothDevice(new BluetoothDeviceInfo(adapter.getRemoteDevice(ADDRESS), true));
        DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi(ADDRESS);
        // Both values are needed before the check: the model selects the info path through
        // getFotaTagName, and the version is what the server's offer is compared with.
        ServerTests.idleUntil(() -> deviceMmi.getModelId().getValue() != DeviceMmiConstants.MODEL_NAME_UNSET
                && !"".equals(deviceMmi.getFwVersion().getValue()));
        DeviceMmiConstants model = deviceMmi.getModelId().getValue();

        // The servers are made fresh here, after the earbuds have reported; the last request
        // checked below is then the image download.
        StandInServers servers = ServerTests.freshServers();
        // Both hosts challenge for HTTP digest with HttpDigestAuth's credentials, so the check and
        // the download succeed only if that challenge is answered.
        servers.requireDigest("fwinfo.example", HttpDigestAuth.USER_ID, HttpDigestAuth.PASSWORD);
        servers.requireDigest("firmware-download.example", HttpDigestAuth.USER_ID, HttpDigestAuth.PASSWORD);
        byte[] image = new byte[4000];
        // The fixed seed gives the same 4000 bytes on every run. They are compared byte for byte
        // with the file that is saved.
        new Random(3).nextBytes(image);
        servers.put("firmware-download.example", "/bin/fw_0103.bin", image);
        // The Pinfo XML gives the BT target's version and the URI that the download then fetches
        // from the second host.
        servers.put("fwinfo.example", "/pinfo/" + Constants.getFotaTagName(model) + "/",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Pinfo><Target name=\"BT\" ver=\"00010300\">"
                        + "<URI>https://firmware-download.example/bin/fw_0103.bin</URI></Target></Pinfo>\n");

        // Given the version the earbuds reported. Completion shows as the DataStore's downloaded
        // version for this model becoming 01.03.
        DeviceManager.getInstance().confirmLorvevelFwVersion(deviceMmi.getFwVersion().getValue(), false, model, true);
        DataStore dataStore = new DataStore(app);
        ServerTests.idleUntil(() -> "01.03".equals(dataStore.getDownloadedFirmwareVersion(model)));

        assertArrayEquals(image, Files.readAllBytes(app.getFileStreamPath(Constants.getBinDownlodedName(model)).toPath()));
        StandInServers.Request download = servers.requests().get(servers.requests().size() - 1);
        assertEquals("/bin/fw_0103.bin", download.path);
        // The x-id header carries the earbuds' Bluetooth address with its colons removed.
        assertEquals("001122334455", download.headers.get("x-id"));
    }

    /** A version shorter than "XX.YY", such as the "" that fwVersion holds before the earbuds report, converts to 0. */
    @Test
    public void anEmptyVersionConvertsToZero() {
        assertEquals(0, new AsyncHttpRequest().parseVersionStringToInt(""));
    }
}
