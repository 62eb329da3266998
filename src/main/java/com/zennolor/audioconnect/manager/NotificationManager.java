/*
 * Builds and posts the app's Android notifications for a newly downloaded firmware, firmware
 * update progress and completion, the connection service, maintenance reminders and firmware push
 * messages, and removes them again. Each display method gathers its text, in most cases wraps a
 * tap Intent in a PendingIntent whose flags depend on the Android version, builds the notification
 * and posts it through NotificationManagerCompat under a fixed ID from Constants.NotificationId,
 * replacing any earlier notification with that ID. Several posts depend on shared state: the view
 * state stored in DataStore must be past the device-selection stage, or DeviceManager must hold a
 * device MMI. The update-in-progress notification is removed later by a main-thread Handler, and
 * at most one such timer is pending at a time.
 */
package com.zennolor.audioconnect.manager;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.MainActivity;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.ui.view.SplashActivity;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.CommonUtil;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * 通知関連を管理
 *
 */
public class NotificationManager {
    /**
     * Application context taken from MyApplication, used for strings, PendingIntents and
     * NotificationManagerCompat; the DataStore is built on the same context.
     */
    private Context mContext;
    /**
     * Tag paired with FIRMWARE_UPDATE_PUSH_NOTIFICATION_ID: the push notification is posted under
     * this tag, so it can only be cancelled with the same tag and ID, as the new-firmware path
     * does.
     */
    private final String FW_UPDATE_PUSH_NOTIFICATION_TAG = "FirmwareUpgradeTag";

    /**
     * 60 * 1000 = 60000 ms, the delay after which the update-in-progress notification is
     * cancelled.
     */
    private final static int NOIFICATION_DELETE_TIME = 60 * 1000;

    public static final int MAINTENANCE_REMINDER_CYCLE_DAYS = 60;
    /**
     * 1000 * 6 = 6000 ms.
     */
    public static final int MAINTENANCE_NOTIFICATION_DELAY_TIME = 1000 * 6;
    /**
     * Non-null only while a delayed deletion is pending, so deleteNotificationDelayed uses it as a
     * guard that keeps a single timer running.
     */
    private Handler handler;
    /**
     * Read for the stored view state, which gates several notifications, and for device nicknames.
     */
    private DataStore dataStore;

    /**
     * コンストラクタ
     */
    public NotificationManager() {
        // Both fields are set here, so every method can use them without further setup.
        mContext = MyApplication.getAppContext();
        dataStore = new DataStore(mContext);
    }

    /**
     * 新規にダウンロードされた最新FW通知を表示
     *
     * @param BdAddress Bluetoothアドレス
     * @param isMajorVersionChange メジャーアップデートフラグ
     * @param isWarningComment 注意事項付きフラグ
     */
    public void dispNotificationDownloadedNewFW(String BdAddress, boolean isMajorVersionChange,
                                                boolean isWarningComment) {

        //通知は１つだけ残し、以降通知されたものは上書きされる
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName( mContext.getApplicationContext().getPackageName(),
                MainActivity.class.getName() );
        // These extras tell MainActivity that it was opened from the new-firmware notification and
        // which device the firmware is for.
        intent.putExtra("EXTRA_NEW_FIRMWARE", true);
        //Bluetoothアドレスを渡す
        intent.putExtra("DEVICE_ADDRESS", BdAddress);
        // CLEAR_TOP brings an existing MainActivity forward by finishing the activities above it
        // instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From Android 12 (S) a PendingIntent must declare FLAG_MUTABLE or FLAG_IMMUTABLE, so the
        // mutable flag is added only there. FLAG_CANCEL_CURRENT drops any matching PendingIntent,
        // so the new one carries the current DEVICE_ADDRESS extra.
        int flgUpFilter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE :
                PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(mContext, 0, intent, flgUpFilter);


        //タイトル不要、文言を変える
        boolean displayNewFirmware = true;
        // Builds the text only for the special cases. Major only gives id_00058. Warning only
        // gives id_00054 followed directly by id_00661. Both give id_00058, a newline, then
        // id_00661. With neither flag, displayNewFirmware stays true and id_00054 is used alone
        // for both the content text and the big text.
        StringBuilder stringBuilder = new StringBuilder();
        if (isMajorVersionChange || isWarningComment){
            displayNewFirmware = false;
            //メジャーアップデートあり
            if (isMajorVersionChange){
                stringBuilder.append(mContext.getString(R.string.id_00058));
            }
            else {
                stringBuilder.append(mContext.getString(R.string.id_00054));
            }
            //注意事項が有り
            if (isWarningComment){
                //かつメジャーアップデートの場合は改行
                if (isMajorVersionChange) {
                    stringBuilder.append("\n");
                }
                stringBuilder.append(mContext.getString(R.string.id_00661));
            }
        }

        //通知生成
        Notification notification = createNotification(MyApplication.upgradeChannelId,
                R.drawable.icon_hp_notification, "", displayNewFirmware ?
                        mContext.getString(R.string.id_00054) : stringBuilder.toString(), NotificationCompat.PRIORITY_MAX,
                false, resultPendingIntent, null, displayNewFirmware ?
                    new NotificationCompat.BigTextStyle()
                        .bigText(mContext.getString(R.string.id_00054)) :
                    new NotificationCompat.BigTextStyle()
                        .bigText(stringBuilder.toString()), null);

        //生成した通知を表示
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        // The notification is posted only when both checks pass: the device at BdAddress must be
        // connected with an MMI present, and the stored view state must be past
        // STATE_SELECT_DEVICE. Otherwise nothing is shown and only a log line is written.
        int notificationId = Constants.NotificationId.NEW_FW_NOTIFICATION_ID.getNotificationId();

        //Bluetoothペアリング済み、かつBluetooth接続されているか確認
        if (isFirmwareDeviceConnected(BdAddress)){
            //初期化が完了しているか確認
            if (ViewState.ViewStateEnum.STATE_SELECT_DEVICE.getId() < dataStore.getViewState()) {
                // The tagged firmware push notification is cancelled before this one is posted, so
                // the download notification takes its place rather than showing beside it.
                notificationManagerCompat.cancel(FW_UPDATE_PUSH_NOTIFICATION_TAG,
                        Constants.NotificationId.FIRMWARE_UPDATE_PUSH_NOTIFICATION_ID.getNotificationId());
                notificationManagerCompat.notify(notificationId, notification);
            }
            //初期化が完了していない場合
            else {
                MyLogger.getInstance().debugLog(10,
                        "NotificationManager dispNotificationDownloadedNewFW: tried to show firmware notification, but initialize not complete.");
            }
        }
        //Bluetooth接続が切れている場合
        else {
            MyLogger.getInstance().debugLog(10,
                    "NotificationManager dispNotificationDownloadedNewFW: tried to show firmware notification, but connection has already been disConnected.");
        }
        MyLogger.getInstance().debugLog(10,"[class] NotificationManager [Method]dispNotificationNowUpdate() ");
    }
    /**
     * ファームウェア更新中メッセージを通知を表示
     *
     */
    public void dispNotificationNowUpdate() {

        //通知生成
        Notification notification = createNotification(MyApplication.upgradeChannelId,
                R.drawable.icon_hp_notification, "", mContext.getString(R.string.id_00057), NotificationCompat.PRIORITY_MAX,
                false, null, null, new NotificationCompat.BigTextStyle().bigText(mContext.getString(R.string.id_00057)), null);

        //生成した通知を表示
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        // This notification has no content intent and autoCancel is false, so tapping it opens
        // nothing and does not remove it.
        int notificationId = Constants.NotificationId.FW_UPDATE_NOTIFICATION_ID.getNotificationId();

        // MMI接続を確認
        if (DeviceManager.getInstance().isExistDeviceMmi()) {
            notificationManagerCompat.notify(notificationId, notification);
            MyLogger.getInstance().debugLog(10,"[class] NotificationManager [Method]dispNotificationNowUpdate() ");
            // Removal is scheduled for 60000 ms later, but only if no other deletion timer is
            // pending; if one is, this notification stays until it is replaced or cancelled
            // elsewhere.
            deleteNotificationDelayed(notificationId, NOIFICATION_DELETE_TIME);
        }
        //MMIが切れている場合
        else {
            MyLogger.getInstance().debugLog(10,
                    "NotificationManager dispNotificationNowUpdate: tried to show firmware notification, but connection has already been disConnected.");
        }

    }
    /**
     * ファームウェア更新完了メッセージを通知に表示
     *
     */
    public void dispNotificationUpdateComplete() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName( mContext.getApplicationContext().getPackageName(),  SplashActivity.class.getName() );
        // The launcher action and category with RESET_TASK_IF_NEEDED make the tap start the app
        // through SplashActivity, much as the home screen launcher does.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and only refreshes its
        // extras, so other notifications that hold the same PendingIntent stay valid.
        int flgUpFilter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE :
                PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(mContext, 0, intent, flgUpFilter);

        //通知生成
        Notification notification = createNotification(MyApplication.upgradeChannelId,
                R.drawable.icon_hp_notification, "", mContext.getString(R.string.id_00060), NotificationCompat.PRIORITY_MAX,
                false, resultPendingIntent, null, null, null);

        //生成した通知を表示
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        // Unlike the in-progress notification, this one is not scheduled for deletion, and with
        // autoCancel false a tap does not dismiss it.
        int notificationId = Constants.NotificationId.FW_COMPLETE_NOTIFICATION_ID.getNotificationId();

        // MMI接続を確認
        if (DeviceManager.getInstance().isExistDeviceMmi()){
            notificationManagerCompat.notify(notificationId, notification);
            MyLogger.getInstance().debugLog(10,"[class] NotificationManager [Method]dispNotificationUpdateComplete()");
        }
        //MMIが切れている場合
        else {
            MyLogger.getInstance().debugLog(10,
                    "NotificationManager dispNotificationUpdateComplete: tried to show firmware notification, but connection has already been disConnected.");
        }
    }

    /**
     * サービス通知表示・文言変更
     *
     * @param address Bluetoothアドレス
     * @param deviceName デバイス名
     * @param isConnect 接続状態
     * @param modelIdArg モデルID(nullの場合は接続中機器から取得)
     */
    public void changeDispServiceNotification(String address, String deviceName, boolean isConnect, DeviceMmiConstants modelIdArg) {
        // title starts as the caller's deviceName and is replaced only when a better name is found
        // below. message stays empty when disconnected, and createNotification then sets no
        // content text.
        String title = deviceName;
        String message = "";

        //サービス通知を表示するための設定
        if (isConnect) {
            message = mContext.getString(R.string.id_00694);

            // Name order when connected: the model name for modelIdArg, otherwise for the MMI's
            // own model ID; if no model matches or no ID exists, the selected Bluetooth device's
            // name; if that is missing too, deviceName as given. For example, with modelIdArg null
            // and an MMI model ID that maps to a DeviceModel, the title becomes that model name.
            // With no MMI at all, the title stays deviceName.
            DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();
            if (deviceMmi != null) {
                DeviceMmiConstants modelId = deviceMmi.getModelId().getValue();
                BluetoothDeviceInfo connectDevice = DeviceManager.getInstance().getSelectBluetoothDeviceInfo();
                if (modelIdArg != null || modelId != null) {
                    Constants.DeviceModel deviceModel = null;
                    if (modelIdArg != null) {
                        deviceModel = Constants.getDeviceModel(modelIdArg);
                    } else {
                        deviceModel = Constants.getDeviceModel(modelId);
                    }

                    if (deviceModel != null) {
                        title = deviceModel.getModelName();
                    } else if (connectDevice != null) {
                        title = connectDevice.getBluetoothDevice().getName();
                    } else {
                        MyLogger.getInstance().debugLog(30, "NotificationManager changeDispServiceNotification: modelId and connectDevice were null, so displayed deviceName of Notification not editing.");
                    }
                } else if (connectDevice != null) {
                    title = connectDevice.getBluetoothDevice().getName();
                } else {
                    MyLogger.getInstance().debugLog(30, "NotificationManager changeDispServiceNotification: modelId and connectDevice were null, so displayed deviceName of Notification not editing.");
                }
            } else {
                MyLogger.getInstance().debugLog(10, "NotificationManager changeDispServiceNotification: deviceMmi was null.");
            }

            //ニックネームが登録されている場合はそれを表示
            String serialId = address;
            // A non-empty nickname stored for the Bluetooth address overrides the resolved title.
            // deviceName is reused to hold the final name, which is shown only when connected.
            String nickname = dataStore.getNickname(serialId);
            deviceName = nickname.isEmpty() ? title : nickname;
        }

        //タップ時はスプラッシュ画面に遷移
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName( mContext.getApplicationContext().getPackageName(),
                SplashActivity.class.getName() );
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // This uses request code 0 and the same action, category and SplashActivity component as
        // the update-complete intent, so the two match, because extras and flags do not count when
        // matching. FLAG_UPDATE_CURRENT reuses a matching PendingIntent instead of cancelling the
        // one held by the update-complete notification.
        int flgUpFilter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE :
                PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(mContext, 0, intent, flgUpFilter);

        //サービス通知作成
        Notification notification = createNotification(MyApplication.connectionChannelId,
                R.drawable.icon_hp_notification, isConnect ? deviceName : mContext.getString(R.string.id_00674), message, NotificationCompat.PRIORITY_MAX,
                false, resultPendingIntent, null, null, NotificationCompat.DEFAULT_VIBRATE);

        //生成した通知を表示
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        // The service notification is posted with no connection or view-state check and replaces
        // the previous one under SERVICE_NOTIFICATION_ID. When disconnected, the title is id_00674
        // and DEFAULT_VIBRATE still applies.
        int notificationId = Constants.NotificationId.SERVICE_NOTIFICATION_ID.getNotificationId();
        notificationManagerCompat.notify(notificationId, notification);

        MyLogger.getInstance().debugLog(10,
                "[class] NotificationManager [Method]changeDispServiceNotification() " +
                        "deviceName:" + deviceName +" bdAddress:" + address + " isConnect:" + isConnect);
    }

    /**
     * Posts the maintenance reminder. It is built directly on a NotificationCompat.Builder instead
     * of through createNotification, has no title, and uses vibration defaults.
     */
    public void dispNotificationMaintenance() {
        MyLogger.getInstance().debugLog(10, "NotificationManager dispNotificationMaintenance(): called ");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName( mContext.getApplicationContext().getPackageName(),
                MainActivity.class.getName() );
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Marks the launch as coming from the maintenance notification, since the new-firmware
        // notification targets the same activity.
        intent.putExtra("EXTRA_MAINTENANCE", true);

        int flgUpFilter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE :
                PendingIntent.FLAG_CANCEL_CURRENT;
        // Request code 1 keeps this PendingIntent apart from the new-firmware one, which has the
        // same action, category and component and differs only in extras, which do not count when
        // matching. With code 0, FLAG_CANCEL_CURRENT here would cancel the intent held by that
        // notification.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(mContext, 1, intent, flgUpFilter);
        // The text is message1 and message2 joined directly, then a newline, then message3.
        StringBuffer message = new StringBuffer();
        message.append(mContext.getString(R.string.text_maintenance_notification_message1))
                .append(mContext.getString(R.string.text_maintenance_notification_message2)).append("\n")
                .append(mContext.getString(R.string.text_maintenance_notification_message3));
        NotificationCompat.Builder builder;
        // Channels only exist from Android 8 (O), so older versions use the builder without a
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder = new NotificationCompat.Builder(mContext,
                    MyApplication.maintenanceChannelId);
        }
        else {
            builder = new NotificationCompat.Builder(mContext);
        }

        builder.setSmallIcon(R.drawable.icon_hp_notification);
        builder.setContentText(message.toString());
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContentIntent(resultPendingIntent);
        // With autoCancel false, tapping opens MainActivity but leaves the notification in place.
        builder.setAutoCancel(false);
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        // builderにBigTextStyleを設定
        new NotificationCompat.BigTextStyle(builder);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        // Posted only once the stored view state is past STATE_SELECT_DEVICE; otherwise the call
        // ends silently after its first log line. No MMI check is made here, unlike the firmware
        // notifications.
        int notificationId = Constants.NotificationId.MAINTENANCE_NOTIFICATION_ID.getNotificationId();
        //初期化済みか
        if (ViewState.ViewStateEnum.STATE_SELECT_DEVICE.getId() < dataStore.getViewState()){
            notificationManagerCompat.notify(notificationId, builder.build());
            MyLogger.getInstance().debugLog(10,
                    "NotificationManager dispNotificationMaintenance(): notify");
        }
    }
    /**
     * FWアップグレードプッシュ通知を表示
     *
     * @param title         通知タイトル
     * @param message       通知メッセージ
     * @param channelId     チャンネルID
     * @param launchByFwPush プッシュ通知からの起動フラグ
     */
    public void dispFwUpdatePushNotification(String title, String message, String channelId, String launchByFwPush) {
        MyLogger.getInstance().debugLog(10,
                "NotificationManager dispFwUpdatePushNotification: called.");
        // A blank channel ID falls back to the upgrade channel and a blank launch flag falls back
        // to the string "false". The flag travels as a String extra, not a boolean.
        if (CommonUtil.isEmptyTrim(channelId)) {
            channelId = MyApplication.upgradeChannelId;
        }
        if (CommonUtil.isEmptyTrim(launchByFwPush)) {
            launchByFwPush = Boolean.FALSE.toString();
        }

        // PushNotificationタップ時の処理
        Intent intent = new Intent(mContext, SplashActivity.class);
        intent.putExtra("LaunchByFwPush", launchByFwPush);
        // CLEAR_TASK together with NEW_TASK clears the app's existing task before SplashActivity
        // starts, so a tap restarts the app from the splash screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT allows the PendingIntent to be sent only once. This intent sets a
        // component but no action or category, so it does not match the launcher intents built
        // with request code 0 elsewhere in this class.
        int flgUpFilter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE :
                PendingIntent.FLAG_ONE_SHOT;
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(mContext,  0, intent, flgUpFilter);

        // 通知を構築
        Notification notification = createNotification(channelId,
                R.drawable.icon_hp_notification,
                title,
                message,
                NotificationCompat.PRIORITY_HIGH,
                true,
                resultPendingIntent,
                null,
                null,
                null);

        // 通知表示
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        // Posting under the tag and ID replaces an earlier push notification with the same pair.
        // autoCancel was passed as true, so a tap dismisses it.
        notificationManager.notify(FW_UPDATE_PUSH_NOTIFICATION_TAG, Constants.NotificationId.FIRMWARE_UPDATE_PUSH_NOTIFICATION_ID.getNotificationId(), notification);
        MyLogger.getInstance().debugLog(10,
                "[NotificationManager dispFwUpdatePushNotification: show notification.");
    }
    /**
     * 指定の項目から通知を構築
     *
     * @param channelId 通知のチャンネルID
     * @param smallIcon スモールアイコン
     * @param title タイトル
     * @param text テキスト
     * @param priority 重要度
     * @param autoCancel 自動削除有無
     * @param contentIntent リダイレクションインテント
     * @param action アクション
     * @param bigTextStyle スタイル
     * @param defaultValue 音やバイブレーション
     * @return レイアウト適用後の通知オブジェクト
     */
    public Notification createNotification(String channelId, Integer smallIcon, String title, String text, Integer priority,
                                     boolean autoCancel, PendingIntent contentIntent,
                                     NotificationCompat.Action action, NotificationCompat.BigTextStyle bigTextStyle, Integer defaultValue) {
        // From Android 8 (O) the channel decides importance, sound and vibration, and the priority
        // argument only affects older versions; below O, channelId is ignored.
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(mContext, channelId);
        } else {
            builder = new NotificationCompat.Builder(mContext);
        }
        // The small icon is always set; every other part is applied only when given.
        builder.setSmallIcon(smallIcon);

        // A null or empty title or text is skipped rather than set, so passing "" as the firmware
        // methods do leaves the notification without a title.
        if(title != null && !title.isEmpty()) {
            builder.setContentTitle(title);
        }
        if (text != null && !text.isEmpty()) {
            builder.setContentText(text);
        }
        if (priority != null) {
            builder.setPriority(priority);
        }

        // Only true is applied; false leaves the builder default, under which a tap does not
        // remove the notification.
        if(autoCancel) {
            builder.setAutoCancel(autoCancel);
        }

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        if (action != null) {
            builder.addAction(action);
        }
        if (bigTextStyle != null) {
            // The style lets the expanded notification show the full text; the callers in this
            // class pass a BigTextStyle with the same text as the content text.
            builder.setStyle(bigTextStyle);
        }
        if (defaultValue != null) {
            // defaultValue is a NotificationCompat.DEFAULT_* bit mask, such as DEFAULT_VIBRATE
            // used by the service notification.
            builder.setDefaults(defaultValue);
        }

        return builder.build();
    }
    /**
     * 指定の項目から通知を構築
     *
     * @param channelId 通知のチャンネルID
     * @param smallIcon スモールアイコン
     * @param title タイトル
     * @param text テキスト
     * @param priority 重要度
     * @param autoCancel 自動削除有無
     * @param contentIntent リダイレクションインテント
     * @param action アクション
     * @param bigTextStyle スタイル
     * @param defaultValue 音やバイブレーション
     * @param sound 通知音のURI|nullの場合はデフォルトの設定に従う
     * @param vibrate 振動パターン|nullの場合はデフォルトの設定に従う
     * @return　レイアウト適用後の通知オブジェクト
     */
    public Notification createNotificationWithSoundVibrate(String channelId, Integer smallIcon, String title, String text, Integer priority,
                                                           boolean autoCancel, PendingIntent contentIntent,
                                                           NotificationCompat.Action action, NotificationCompat.BigTextStyle bigTextStyle, Integer defaultValue, Uri sound, long[] vibrate) {
        // Handles the optional parts the same way as createNotification, and applies sound and
        // vibrate only when they are non-null. From Android 8 (O), the channel's settings decide
        // sound and vibration instead.
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(mContext, channelId);
        } else {
            builder = new NotificationCompat.Builder(mContext);
        }
        builder.setSmallIcon(smallIcon);

        if(title != null && !title.isEmpty()) {
            builder.setContentTitle(title);
        }
        if (text != null && !text.isEmpty()) {
            builder.setContentText(text);
        }
        if (priority != null) {
            builder.setPriority(priority);
        }

        if(autoCancel) {
            builder.setAutoCancel(autoCancel);
        }

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        if (action != null) {
            builder.addAction(action);
        }
        if (bigTextStyle != null) {
            builder.setStyle(bigTextStyle);
        }
        if (defaultValue != null) {
            builder.setDefaults(defaultValue);
        }
        if (sound != null) {
            builder.setSound(sound);
        }
        if (vibrate != null) {
            builder.setVibrate(vibrate);
        }

        return builder.build();
    }
    /**
     * 指定時間後に通知を削除する。
     * @param id 通知ID
     * @param time 削除までの時間(ミリ秒)
     */
    private void deleteNotificationDelayed(int id, int time) {
        MyLogger.getInstance().debugLog(10, "NotificationManager deleteNotificationDelayed: called, argument id was " + id + ", time was " + time);
        // Only one deletion can be pending. A call made while a timer is waiting is dropped, and
        // its ID is never cancelled by this path. For example, two calls 10 s apart give a single
        // cancel at 60 s, for the first call's ID.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            // The runnable runs on the main thread after time ms. It cancels the captured ID and
            // clears handler so the next call can schedule again.
            handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyLogger.getInstance().debugLog(10, "Notification Delete Timer was fired.");
                        deleteNotification(id);
                        handler = null;
                    }
                }, time);
        } else {
            // 同時に2個以上の通知削除を受け付けないようにする
            MyLogger.getInstance().debugLog(30, "Notification Delete Timer has already launched.");
        }
    }
    /**
     * 指定された通知を削除する。
     * @param id 通知ID
     */
    public void deleteNotification(int id) {
        MyLogger.getInstance().debugLog(10, "NotificationManager deleteNotification: called, argument id was " + id);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        // cancel(id) removes only a notification posted without a tag; the tagged push
        // notification also needs its tag.
        notificationManagerCompat.cancel(id);
    }

    /**
     * ニックネームが登録されていない場合はデフォルト(商品名)を、されている場合はニックネームを返す
     * @param serialId　MMIに保管してあるシリアルID
     * @param defaultName　デフォルト値
     * @return ニックネームまたはデフォルト値
     */
    private String getRegisteredNickname(String serialId, String defaultName){
        //登録済みニックネームがブランクでなければ、ニックネームを返す
        return dataStore.getNickname(serialId).equals("") ? defaultName : dataStore.getNickname(serialId);
    }

    /**
     * 指定した通知をキャンセルする
     * @param notificationId 通知ID
     */
    public void cancelNotification(int notificationId) {
        MyLogger.getInstance().debugLog(10, "NotificationManager cancelNotification: called, argument notificationId was " + notificationId);

        // 指定のNotificationをキャンセル
        NotificationManagerCompat notificationManagerCompat =
                NotificationManagerCompat.from(mContext);
        notificationManagerCompat.cancel(notificationId);
    }

    /**
     * すべての通知を削除する
     */
    public void cancelAllNotification() {
        MyLogger.getInstance().debugLog(40, "NotificationManager cancelAllNotification(): call");
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        // From Android 10 (above P), only the six listed IDs are cancelled one by one, which
        // leaves the tagged firmware push notification in place. On older versions, cancelAll
        // removes every notification of the app.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            notificationManagerCompat.cancel(Constants.NotificationId.SERVICE_NOTIFICATION_ID.getNotificationId());
            notificationManagerCompat.cancel(Constants.NotificationId.NEW_FW_NOTIFICATION_ID.getNotificationId());
            notificationManagerCompat.cancel(Constants.NotificationId.FW_UPDATE_NOTIFICATION_ID.getNotificationId());
            notificationManagerCompat.cancel(Constants.NotificationId.FW_COMPLETE_NOTIFICATION_ID.getNotificationId());
            notificationManagerCompat.cancel(Constants.NotificationId.HEADPHONE_CONNECT_NOTIFICATION_ID.getNotificationId());
            notificationManagerCompat.cancel(Constants.NotificationId.MAINTENANCE_NOTIFICATION_ID.getNotificationId());
        } else {
            notificationManagerCompat.cancelAll();
        }

    }

    /**
     * 対象のアドレス機器がBluetooth接続されているかを判断する
     *
     * @param BdAddress　Bluetoothアドレス
     * @return 接続中の可否(true/false)
     */
    private boolean isFirmwareDeviceConnected(String BdAddress){
        MyLogger.getInstance().debugLog(40, "NotificationManager isFirmwareDeviceConnected:");
        BluetoothDevice device = null;

        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; device then
            // stays null and the method returns false.
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BdAddress);
        } catch (IllegalArgumentException e) {
            MyLogger.getInstance().debugLog(40, "NotificationManager isFirmwareDeviceConnected: tried to get BluetoothDevice from BluetoothAdapter, but device has not been pairing yet.");
        }

        // All three conditions must hold. The null check comes first, so isBTConnected is never
        // called with null. A well-formed address alone is not enough, because getRemoteDevice
        // returns a device object for any valid address.
        boolean result = device != null && DeviceManager.getInstance().isExistDeviceMmi() &&
                DeviceManager.getInstance().isBTConnected(device);
        MyLogger.getInstance().debugLog(40, "NotificationManager isFirmwareDeviceConnected: return " + result);
        return result;
    }
}
