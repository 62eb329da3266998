package com.zennolor.audioconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity;
import com.zennolor.audioconnect.manager.TroubleInfoManager;
import com.zennolor.audioconnect.ui.view.LaunchByFwPushActivity;
import com.zennolor.audioconnect.ui.view.SplashActivity;
import com.zennolor.audioconnect.ui.view.TroubleSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;

import hoststub.ShadowReviewManagerFactory;
import standin.ServerTests;

/** J35/J36: Firebase hands push messages to the service; each kind posts its notification, whose tap starts the app on its page. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // What Firebase's own start-up does on a device: FirebaseApp from the options in res/values/firebase.xml.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        assertEquals("placeholder-project", FirebaseApp.getInstance().getOptions().getProjectId());
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** A message as Firebase delivers it: data pairs, and a notification part unless dataOnly. */
    private static RemoteMessage message(boolean dataOnly, String... data) {
        Bundle bundle = new Bundle();
        if (!dataOnly) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Title");
            bundle.putString("gcm.n.body", "Body");
        }
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void firmwarePushOpensTheFirmwareScreenThroughSplash() {
        service.onMessageReceived(message(false, "type", "FirmWare", "LaunchByFwPush", "true"));
        Intent intent = tap(notifications.getNotification("FirmwareUpgradeTag", 5));
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(LaunchByFwPushActivity.class.getName(), startUp(intent).getComponent().getClassName());
    }

    /** Splash started by {@code intent} and played to its end; returns the screen the start-up opens next. */
    private Intent startUp(Intent intent) {
        // the first start-up's screens were passed before; notifications and Bluetooth are on and allowed,
        // and a headset is paired but not connected
        DataStore dataStore = new DataStore(app);
        dataStore.setEulaAgreed(true);
        dataStore.setPrivacyPolicyAgree(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:1B:66:0A:0B:0C");
        shadowOf(device).setName(Constants.DeviceModel.RZ_S50W.getModelName());
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        String video = "android.resource://" + app.getPackageName() + "/2131623943";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video)), new ShadowMediaPlayer.MediaInfo(1000, 0));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        SurfaceView surface = splash.findViewById(R.id.video_splash);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(app).getNextStartedActivity();
    }

    /** Splash, started by the tap on notification {@code id}, sets the page the app opens on after start-up,
     *  and the start-up opens the device list (the headset is not connected), which takes the app there. */
    private SelectDeviceActivity assertOpens(int id, TroubleInfoManager.BootType bootType, String page) {
        Intent next = startUp(tap(notifications.getNotification(id)));
        assertEquals(bootType, TroubleInfoManager.getInstance().getBootType());
        assertEquals(page, TroubleInfoManager.getInstance().getContentPath());
        assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SelectDeviceActivity.class, next).setup().get();
    }

    @Test
    public void troublePushOpensTheTroubleshootingPage() throws Exception {
        // the troubleshooting contents at the content path, on the log storage the pre-signed URL points to
        ServerTests.freshServers().put("log-storage.example", "/faq/sound", "{\"troubleId\":\"1\",\"en_US\":{\"title\":\"Having trouble?\","
                + "\"supportUri\":\"https://support.example/\",\"content\":[{\"number\":\"1\",\"question\":\"No sound\",\"isTextInput\":false,"
                + "\"link\":[{\"modelCode\":\"EAH-AZ70W\",\"csUri\":\"https://support.example/sound\"}]}]}}");
        service.onMessageReceived(message(false, "contentPath", "faq/sound", "appReview", "true"));
        assertOpens(9, TroubleInfoManager.BootType.TROUBLE_SELECT, "faq/sound");
        // asked whether the problem is solved, "No" fetches the contents and opens their questions
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ServerTests.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(TroubleSelectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("No sound", TroubleInfoManager.getInstance().getContentData().en_US.content.get(0).question);
    }

    @Test
    public void troublePushSolvedAsksForARatingAndRateLaunchesPlaysReviewFlow() {
        service.onMessageReceived(message(false, "contentPath", "faq/sound", "appReview", "true"));
        SelectDeviceActivity list = assertOpens(9, TroubleInfoManager.BootType.TROUBLE_SELECT, "faq/sound");
        // "Yes" on its question, then "Rate" on the rating question that appReview asks for
        for (int dialog = 0; dialog < 2; dialog++) {
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(list, ShadowReviewManagerFactory.launchedOn);
    }

    @Test
    public void noticePushOpensTheNotice() {
        String infoUrl = "{\"en_US\":\"https://info.example/5\"}";
        service.onMessageReceived(message(false, "infoUrl", infoUrl));
        assertOpens(8, TroubleInfoManager.BootType.NOTICE, infoUrl);
        // the notice's page for the app's language, in the browser
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://info.example/5", browser.getDataString());
    }

    @Test
    public void noticeStillShownOpensItsOwnNoticeAfterATroublePush() {
        String infoUrl = "{\"en_US\":\"https://info.example/5\"}";
        service.onMessageReceived(message(false, "infoUrl", infoUrl));
        service.onMessageReceived(message(false, "contentPath", "faq/sound"));
        // the notice's notification, tapped while both are shown, opens the notice
        assertOpens(8, TroubleInfoManager.BootType.NOTICE, infoUrl);
        assertEquals("https://info.example/5", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void dataOnlyMessagePostsNothingAndANewTokenIsKept() {
        service.onMessageReceived(message(true, "infoUrl", "https://info.example/5"));
        assertTrue(notifications.getAllNotifications().isEmpty());

        service.onNewToken("token-1");
        assertEquals("token-1", new DataStore(app).getDeviceToken());
    }
}
