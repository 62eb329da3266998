/*
 * Drives DataUploadManager, TroubleInfoManager and LogStorage against responses registered on
 * StandInServers, then checks what was stored or parsed. setUp makes a new server set for each
 * test, so responses added with put and the request log read through requests() belong to that
 * test only. Each asynchronous step is awaited with ServerTests.idleUntil. It polls a LiveData
 * value, the DataStore or a captured string until the condition holds.
 */
package com.zennolor.audioconnect.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.lorvevel.data.trouble.TroubleContentsModel;
import com.zennolor.audioconnect.util.LogStorage;
import com.zennolor.audioconnect.util.LogStorageListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import standin.ServerTests;
import standin.StandInServers;

/** Uploads to and contents from the cloud log storage (through the logstorage shadow) on its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogStorageServerTest {
    /**
     * The storage host that serves the trouble contents and from which the uploaded objects are
     * read back, as servers.get and servers.put key on it.
     */
    private static final String HOST = "log-storage.example";
    private StandInServers servers;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new set per test, so one test's stored objects and recorded requests never show in the
        // next.
        servers = ServerTests.freshServers();
    }

    /** The EULA agreement lands in the storage under today's folder, named by its uuid; with the storage down
     *  the privacy-policy agreement's upload is reported failed. */
    @Test
    public void agreementUploadLandsInStorage() throws Exception {
        DataUploadManager upload = new DataUploadManager(app);
        upload.startEulaAgreeDataUpload();
        // Comparing with Boolean.TRUE covers the LiveData's value still being null before the
        // upload reports.
        ServerTests.idleUntil(() -> Boolean.TRUE.equals(upload.getCompleteLogUpload().getValue()));

        // Index 0 is taken as the upload, so the EULA upload must be the first request recorded
        // since freshServers.
        StandInServers.Request put = servers.requests().get(0);
        assertEquals("PUT", put.method);
        // The stored body is parsed to get the uuid that the object's name has to carry.
        JSONObject agreement = new JSONObject(new String(servers.get(HOST, put.path), StandardCharsets.UTF_8));
        // Built from the current date in the same year=/month=/date= layout that the path must
        // follow.
        String day = new SimpleDateFormat("'year='yyyy'/month='MM'/date='dd").format(new Date());
        assertEquals("/agreement_log/Terms_and_Conditions/" + day + "/agreed_" + agreement.getString("uuid") + ".json",
                put.path);

        // With the servers stopped the next upload cannot land. A new manager is used so that its
        // failed-upload LiveData starts unset.
        servers.stop();
        DataUploadManager failing = new DataUploadManager(app);
        failing.startPrivacyPolicyAgreeDataUpload(true);
        ServerTests.idleUntil(() -> Boolean.TRUE.equals(failing.getFailedLogUpload().getValue()));
    }

    /** The allowed-model list and the troubleshooting contents come from pre-signed URLs on the storage; contents
     *  without a question are refused. */
    @Test
    public void troubleContentsAreFetchedAndParsed() throws Exception {
        // getTroubleContentAllow stores the raw JSON body in the DataStore, which is why the wait
        // below checks for a non-empty value.
        servers.put(HOST, "/" + TroubleInfoManager.CONTENT_ALLOW, "{\"allowedModelLists\":[\"EAH-AZ70W\"]}");
        DataStore dataStore = new DataStore(app);
        TroubleInfoManager.getInstance().getTroubleContentAllow(dataStore);
        ServerTests.idleUntil(() -> !dataStore.getTroubleContentAllow().isEmpty());
        assertEquals("{\"allowedModelLists\":[\"EAH-AZ70W\"]}", dataStore.getTroubleContentAllow());

        String contents = "{\"troubleId\":\"1\",\"en_US\":{\"title\":\"Having trouble?\",\"supportUri\":\"https://support.example/\","
                + "\"content\":[{\"number\":\"1\",\"question\":\"No sound\",\"isTextInput\":false,"
                + "\"link\":[{\"modelCode\":\"EAH-AZ70W\",\"csUri\":\"https://support.example/sound\"}]}]}}";
        servers.put(HOST, "/" + TroubleInfoManager.CONTENT_PATH, contents);
        // The parsed model keeps the en_US content list in order. It is checked through the first
        // entry's question and that entry's first link.
        TroubleContentsModel model = TroubleInfoManager.getInstance()
                .parseOkomariContentsModel(fetchContents(), app);
        assertEquals("No sound", model.en_US.content.get(0).question);
        assertEquals("https://support.example/sound", model.en_US.content.get(0).link.get(0).csUri);

        // Only the question key is removed from otherwise valid contents, so the expected
        // exception comes from that field alone.
        servers.put(HOST, "/" + TroubleInfoManager.CONTENT_PATH, contents.replace("\"question\":\"No sound\",", ""));
        String withoutQuestion = fetchContents();
        assertThrows(Exception.class, () -> TroubleInfoManager.getInstance().parseOkomariContentsModel(withoutQuestion, app));
    }

    /** Asks the storage for the contents' pre-signed URL and reads it, as the trouble screens do. */
    private String fetchContents() throws Exception {
        // Carries the body from the listener's callback to the polling lambda and back to the
        // caller.
        AtomicReference<String> json = new AtomicReference<>();
        // The listener ignores requestCode and result and fetches whatever URL it is handed with
        // getHttp.
        LogStorageListener listener = (requestCode, result, url) -> json.set(TroubleInfoManager.getInstance().getHttp(url));
        LogStorage.getInstance().setListener(listener);
        LogStorage.getInstance().logstorage_requestPreSignedURL(LogStorage.REQUEST_CODE.REQUEST_OKOMARIGOTO,
                TroubleInfoManager.CONTENT_PATH);
        ServerTests.idleUntil(() -> json.get() != null);
        // Taken off the LogStorage singleton after use so it does not stay registered for later
        // requests.
        LogStorage.getInstance().removeListener(listener);
        return json.get();
    }
}
