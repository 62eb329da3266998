package com.zennolor.audioconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.TroubleInfoManager;
import com.zennolor.audioconnect.ui.view.LaunchByFwPushActivity;
import com.zennolor.audioconnect.ui.view.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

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

        // the first start-up's screens were passed before; notifications and Bluetooth are on and allowed
        DataStore dataStore = new DataStore(app);
        dataStore.setEulaAgreed(true);
        dataStore.setPrivacyPolicyAgree(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        String video = "android.resource://" + app.getPackageName() + "/2131623943";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video)), new ShadowMediaPlayer.MediaInfo(1000, 0));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        SurfaceView surface = splash.findViewById(R.id.video_splash);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LaunchByFwPushActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Splash, started by the tap on notification {@code id}, sets the page the app opens on after start-up. */
    private void assertOpens(int id, TroubleInfoManager.BootType bootType, String page) {
        Robolectric.buildActivity(SplashActivity.class, tap(notifications.getNotification(id))).create();
        assertEquals(bootType, TroubleInfoManager.getInstance().getBootType());
        assertEquals(page, TroubleInfoManager.getInstance().getContentPath());
    }

    @Test
    public void troublePushOpensTheTroubleshootingPage() {
        service.onMessageReceived(message(false, "contentPath", "faq/sound", "appReview", "true"));
        assertOpens(9, TroubleInfoManager.BootType.TROUBLE_SELECT, "faq/sound");
    }

    @Test
    public void noticePushOpensTheNotice() {
        service.onMessageReceived(message(false, "infoUrl", "https://info.example/5"));
        assertOpens(8, TroubleInfoManager.BootType.NOTICE, "https://info.example/5");
    }

    @Test
    public void dataOnlyMessagePostsNothingAndANewTokenIsKept() {
        service.onMessageReceived(message(true, "infoUrl", "https://info.example/5"));
        assertTrue(notifications.getAllNotifications().isEmpty());

        service.onNewToken("token-1");
        assertEquals("token-1", new DataStore(app).getDeviceToken());
    }
}
