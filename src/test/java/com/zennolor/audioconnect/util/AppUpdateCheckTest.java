/*
 * Runs AppUpdateCheck against local test servers that serve a small XML version document and
 * demand Digest authentication with the app's credentials. Each test publishes a version with
 * serveVersion, starts the check on Constants.getAppXmlUrl(true), then waits through ServerTests
 * because the check finishes off the main thread. It then inspects the stored version in
 * DataStore, the value of getIsAppUpdate(), the dialog and the store intent, and the requests the
 * servers logged. The failure test reuses one server set, so its request counts add up across its
 * four checks.
 */
package com.zennolor.audioconnect.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ServerTests;
import standin.StandInServers;

/** The app update check (util.AppUpdateCheck) against the update-check stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckTest {
    /**
     * The check only finds the served document if host and path match what
     * Constants.getAppXmlUrl(true) points to; the successful tests depend on that.
     */
    private static final String HOST = "update-check.example";
    private static final String PATH = "/pinfo/And-Pana/";
    private StandInServers servers;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        servers = ServerTests.freshServers();
        // With Digest required, a successful check costs two requests: an unauthenticated one that
        // gets challenged, then a retry carrying an authorization header.
        servers.requireDigest(HOST, HttpDigestAuth.USER_ID_FOR_APP, HttpDigestAuth.PASSWORD_FOR_APP);
    }

    /**
     * The version is an eight-digit string; the tests expect "00209010" to be stored as "020901"
     * and "00209000" as "020900".
     */
    private void serveVersion(String ver) throws Exception {
        servers.put(HOST, PATH, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Pinfo><Target name=\"APP\" ver=\""
                + ver + "\"/></Pinfo>\n");
    }

    /** A newer version (2.9.1 against the app's 2.9.0) is offered: the dialog's button opens the store. */
    @Test
    public void newerVersionOffersTheStore() throws Exception {
        // 00209010 is above the app's own 00209000, which the user agent asserted below carries.
        serveVersion("00209010");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new AppUpdateCheck(activity, false).execute(Constants.getAppXmlUrl(true));
        // The answer arrives off the main thread, so the test polls until the dialog exists rather
        // than reading it at once.
        ServerTests.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper; without idling,
        // getNextStartedActivity would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(Constants.STORE_URL.AUDIOCONNECT_STORE_URL.getStoreUrl()), store.getData());
        assertEquals("020901", new DataStore(app).getAppLatestVersion());
        // Index 1 is the authenticated retry after the Digest challenge; index 0 had no
        // credentials.
        StandInServers.Request answered = servers.requests().get(1);
        assertEquals("And-Pana APP_00209000", answered.headers.get("user-agent"));
    }

    /** The same version as the app's is stored as the latest, and no update is signalled. */
    @Test
    public void equalVersionIsNotAnUpdate() throws Exception {
        serveVersion("00209000");
        AppUpdateCheck check = new AppUpdateCheck(app, true);
        check.execute(Constants.getAppXmlUrl(true));
        // No dialog is expected here, so a non-empty stored version is the only sign that the
        // check has finished.
        ServerTests.idleUntil(() -> !new DataStore(app).getAppLatestVersion().isEmpty());

        assertEquals("020900", new DataStore(app).getAppLatestVersion());
        // Null rather than false: an equal version leaves the signal unset.
        assertNull(check.getIsAppUpdate().getValue());
    }

    /**
     * Wrong Digest credentials, a host name the verifier refuses, a malformed answer and the server down:
     * each ends the check with nothing stored and no update signalled.
     */
    @Test
    public void failedChecksStoreNothing() throws Exception {
        serveVersion("00209010");
        // Wrong password: the challenge and the authenticated retry both reach the server, giving
        // exactly 2 logged requests, and no third attempt follows.
        servers.requireDigest(HOST, HttpDigestAuth.USER_ID_FOR_APP, "not-" + HttpDigestAuth.PASSWORD_FOR_APP);
        assertNoUpdate(Constants.getAppXmlUrl(true));
        assertEquals(2, servers.requests().size());
        assertTrue(servers.requests().get(1).headers.containsKey("authorization"));

        servers.requireDigest(HOST, HttpDigestAuth.USER_ID_FOR_APP, HttpDigestAuth.PASSWORD_FOR_APP);
        // The count stays at 2, so a host the verifier refuses is dropped before any request
        // reaches the servers.
        assertNoUpdate("https://stray.example");
        assertEquals(2, servers.requests().size());

        // The Target element is left unclosed; the count rising to 4 (another challenge and retry)
        // shows that this check fails while parsing, after the transfer.
        servers.put(HOST, PATH, "<Pinfo><Target name=\"APP\" ver=\"00209010\"></Pinfo>");
        assertNoUpdate(Constants.getAppXmlUrl(true));
        assertEquals(4, servers.requests().size());

        // With the servers stopped, the connection itself fails.
        servers.stop();
        assertNoUpdate(Constants.getAppXmlUrl(true));
    }

    /**
     * Each failure path must leave both the update signal and the stored last-access date
     * untouched.
     */
    private void assertNoUpdate(String url) throws Exception {
        AppUpdateCheck check = new AppUpdateCheck(app, true);
        check.execute(url);
        ServerTests.idleUntilPosted();
        assertNull(check.getIsAppUpdate().getValue());
        assertEquals("", new DataStore(app).getAppLastAccessDate());
    }
}
