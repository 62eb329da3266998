/*
 * Shows or removes the notification that asks whether a trouble was solved, depending on a boolean
 * extra of the incoming intent. It keeps TroubleInfoManager's boot type in step: CONFIRM_SOLVED
 * while the notification is posted, NONE once it is removed. Tapping the notification opens
 * SplashActivity with boot_confirm_solved set. Both paths use the same notification id, so a later
 * removal cancels the notification that an earlier post created.
 */
package com.zennolor.audioconnect.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.manager.TroubleInfoManager;
import com.zennolor.audioconnect.ui.view.SplashActivity;
import com.zennolor.audioconnect.util.MyLogger;

public class TroubleAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + "onReceive: fire.");

        // 解決済みかどうかの確認の通知
        if(intent.getBooleanExtra("is_confirm_solved",false)) {
            // is_confirm_solved is checked first, so an intent with both extras true only posts
            // the notification. With neither extra true, the broadcast does nothing.
            createConfirmSolveNotification(context);
        }// 解決済み確認通知の解除
        else if(intent.getBooleanExtra("is_confirm_solved_release",false)) {
            deleteConfirmSolveNotification(context);
        }
    }

    /**
     * 解決済みかの確認通知の生成
     */
    private void createConfirmSolveNotification(Context context) {
        // トラブル判別後の起動は通知から起動
        TroubleInfoManager.getInstance().setBootType(TroubleInfoManager.BootType.CONFIRM_SOLVED);

        // The boot type is set before the notification is posted, so the app already sees
        // CONFIRM_SOLVED when the user taps it. The channel id comes from resources, and on
        // Android 8 and later it must name a channel the app has created, or the notification will
        // not show.
        String channelId = context.getString(R.string.okomari_notification_channel_id);

        // アプリを起動するインテントを作成
        Intent launchIntent = new Intent(context, SplashActivity.class);
        launchIntent.putExtra("boot_confirm_solved",true);
        // These flags open SplashActivity in a new task and clear any existing task of the app
        // first, so the launch always starts from the splash screen.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_UPDATE_CURRENT with request code 0 makes each post reuse the same PendingIntent and
        // refresh its extras. From Android 12 (API 31) a mutability flag must be given, so
        // FLAG_MUTABLE is added there.
        int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                pendingFlag
        );

        String notificationTitle = context.getString(R.string.id_00064);

        // 通知音の設定
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // 通知の生成
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.icon_hp_notification)
                        .setVibrate(new long[] {100, 0, 100, 0, 100, 0})
                        .setContentTitle(notificationTitle)
                        .setContentText(context.getString(R.string.okomari_notification_solved_title))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the fixed OKOMARI_CONFIRM_SOLVE_NOTIFICATION_ID replaces any earlier copy
        // instead of adding a second one.
        notificationManager.notify(
                Constants.NotificationId.OKOMARI_CONFIRM_SOLVE_NOTIFICATION_ID.getNotificationId(),
                builder.build());
    }

    /**
     * 解決済みかの確認通知の削除
     */
    private void deleteConfirmSolveNotification(Context context) {
        // 通知からの起動フラグをOFF
        TroubleInfoManager.getInstance().setBootType(TroubleInfoManager.BootType.NONE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not showing has no effect, so running this path twice changes
        // nothing beyond resetting the boot type.
        notificationManager.cancel(Constants.NotificationId.OKOMARI_CONFIRM_SOLVE_NOTIFICATION_ID.getNotificationId());
    }
}
