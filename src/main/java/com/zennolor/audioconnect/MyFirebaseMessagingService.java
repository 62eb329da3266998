/*
 * Handles Firebase Cloud Messaging events. A new registration token is saved to the app's data
 * store, and an incoming message that has a notification payload is turned into a local
 * notification. Messages whose data key "type" equals "FirmWare" go to the app's notification
 * manager with the title, body, channel and a launch flag taken from the data. All other such
 * messages become a notification on the okomari channel that opens SplashActivity with the content
 * path or info URL from the data.
 */
package com.zennolor.audioconnect;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.NotificationManager;
import com.zennolor.audioconnect.ui.view.SplashActivity;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Also used as a data key: its value in the push data is forwarded to the firmware
     * notification.
     */
    public static final String FW_UPDATE_PUSH_NOTIFICATION_FLAG ="LaunchByFwPush";
    /**
     * Names the data key compared against FW_UPDATE to route a message.
     */
    private final String PUSH_DETAIL  = "type";

    private final String FW_UPDATE   = "FirmWare";

    @Override
    public void onNewToken(@NonNull String token) {
        // FCM calls this when a token is issued or refreshed. Only the event is logged, not the
        // token itself.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " [SERVICE] Token received");
        DataStore dataStore = new DataStore(this.getApplicationContext());
        dataStore.setDeviceToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onMessageReceived");
        // A data-only message carries no notification payload: nothing is shown for it.
        if(remoteMessage != null && remoteMessage.getNotification() != null) {
            // FCM returns an empty map when no data was sent, so the lookups below yield null
            // rather than throwing.
            Map<String, String > data = remoteMessage.getData();
            final String title = remoteMessage.getNotification().getTitle();
            final String body = remoteMessage.getNotification().getBody();
            final String channelId = remoteMessage.getNotification().getChannelId();
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onMessageReceived: Title => " + title);
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onMessageReceived: Body => " + body);
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onMessageReceived: ChannelId => " + channelId);
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onMessageReceived: data => " + data.toString());

            // A missing "type" key gives null, which fails equals, so such messages fall to the
            // okomari branch.
            if(FW_UPDATE.equals(data.get(PUSH_DETAIL))){
                new NotificationManager().dispFwUpdatePushNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getChannelId(), data.get(FW_UPDATE_PUSH_NOTIFICATION_FLAG));
            } else if(remoteMessage.getNotification() != null){
                //おこまりチャネル＆おこまりnotification表示
                final String contentPath = data.get("contentPath");
                final String infoUrl = data.get("infoUrl");
                final String appReview = data.get("appReview");
                final String okomariNotificationChannel = getString(R.string.okomari_notification_channel_id);
                Intent intent = new Intent(this, SplashActivity.class);
                final int okomariNotificationId;
                // An empty or missing contentPath marks a notice: only infoUrl is passed, under
                // the notice ID. Otherwise it is a trouble notification that carries contentPath,
                // plus appReview when non-empty. For example, data with contentPath "" and infoUrl
                // "x" takes the notice branch.
                if(contentPath == null || contentPath.isEmpty()) {
                    intent.putExtra("infoUrl", infoUrl);
                    okomariNotificationId = Constants.NotificationId.OKOMARI_NOTICE_NOTIFICATION_ID.getNotificationId();
                }else{
                    intent.putExtra("contentPath", contentPath);
                    okomariNotificationId = Constants.NotificationId.OKOMARI_TROUBLE_NOTIFICATION_ID.getNotificationId();
                    if(appReview != null && !appReview.isEmpty()){
                        intent.putExtra("appReview", appReview);
                    }
                }
                // NEW_TASK is required to start an activity from a service context. CLEAR_TASK
                // discards the existing task, so the splash screen starts fresh.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = null;
                // API 31 requires a mutability flag. The request code follows the notification ID,
                // so UPDATE_CURRENT replaces only the extras of the same kind's pending intent.
                if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
                    pendingIntent = PendingIntent.getActivity(this, okomariNotificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, okomariNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // Sound, vibration and priority set on the builder apply only below API 26. From
                // API 26 the okomari channel's settings take over.
                final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, okomariNotificationChannel)
                        .setSmallIcon(R.drawable.icon_hp_notification)
                        .setVibrate(new long[]{100, 0, 100, 0, 100, 0})
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
                // Posting with the per-kind ID replaces an earlier notification of the same kind
                // rather than adding another, and auto-cancel removes it once tapped.
                final android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(okomariNotificationId, notificationBuilder.build());
            }
        }

    }
}
