package com.zennolor.audioconnect.gaia.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpsExchange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Pair;
import standin.ServerTests;
import standin.StandInServers;

/** The gaia firmware index (FirmwareServerAPI, over HTTPS) and image on the firmware stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareServerAPITest {
    private static final String HOST = "firmware.example";
    private StandInServers servers;

    @Before
    public void setUp() throws Exception {
        servers = ServerTests.freshServers();
    }

    /** A newer release is found in the index and its image downloaded; decrypting it needs the key that the
     *  secrets-jni library hides, which this machine does not have, so the job stops there. */
    @Test
    public void newerReleaseIsFoundAndDownloaded() throws Exception {
        byte[] image = new byte[5000];
        new Random(7).nextBytes(image);
        servers.put(HOST, "/releases/hd610n_0213.bin", image);
        servers.put(HOST, "/releases/index.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Releases>"
                + "<Release version=\"0213\">http://firmware.example/releases/hd610n_0213.bin</Release></Releases>\n");

        Pair<FirmwareVersion, String> latest = FirmwareServerAPI.INSTANCE.fetchLatestVersionFromServer();
        assertEquals(new FirmwareVersion(2, 1, 3), latest.getFirst());
        assertTrue(latest.getFirst().isGreaterThan(new FirmwareVersion(2, 1, 2)));

        Application app = RuntimeEnvironment.getApplication();
        assertThrows(LinkageError.class,
                () -> FirmwareServerAPI.INSTANCE.downloadFirmwareIfNeeded(app, latest.getSecond(), latest.getFirst()));
        assertArrayEquals(image, Files.readAllBytes(app.getFileStreamPath("2.1.3_hd610n_0213.bin").toPath()));
    }

    /** The index comes over TLS, so nothing on the way can change which image it names. */
    @Test
    public void indexIsFetchedOverTls() throws Exception {
        List<Boolean> overTls = new CopyOnWriteArrayList<>();
        servers.handle(HOST, exchange -> {
            overTls.add(exchange instanceof HttpsExchange);
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        assertNull(FirmwareServerAPI.INSTANCE.fetchLatestVersionFromServer());
        assertEquals(List.of(true), overTls);
    }

    /** No index, a malformed one, or the server down: no version. */
    @Test
    public void unreadableIndexGivesNoVersion() throws Exception {
        assertNull(FirmwareServerAPI.INSTANCE.fetchLatestVersionFromServer());
        servers.put(HOST, "/releases/index.xml", "<Releases><Release version=\"0213\">http://firmware.example/x.bin</Releases>");
        assertNull(FirmwareServerAPI.INSTANCE.fetchLatestVersionFromServer());
        servers.stop();
        assertNull(FirmwareServerAPI.INSTANCE.fetchLatestVersionFromServer());
    }
}
