/*
 * Brings the app to the foreground when it receives the ACTION_PANA_CONNECT_NOTICE broadcast, and
 * ignores any other action. It looks for a task of this app whose top activity belongs to the
 * app's package and moves that task to the front. When no such task is found, it starts
 * SplashActivity in a new task instead.
 */
package com.zennolor.audioconnect.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.ui.view.SplashActivity;

import java.util.List;

public class ConnectNoticeReceiver extends BroadcastReceiver {

    public static final String ACTION_PANA_CONNECT_NOTICE ="ACTION_PANA_CONNECT_NOTICE";
    public static final String ACTION_TECH_CONNECT_NOTICE ="ACTION_TECH_CONNECT_NOTICE";

    /**
     * Every system call here goes through the application context from MyApplication rather than
     * the context passed to onReceive.
     */
    private Context mContext =MyApplication.getAppContext();

    @Override
    public void onReceive(Context context, Intent intent) {

        if(ACTION_PANA_CONNECT_NOTICE.equals(intent.getAction())) {
            // アプリを最前面へ表示する
            moveTaskToFront();
        }
    }

    private void moveTaskToFront() {
        // 現在IDが取得可能かどうかを確認
        int myAppId = getMyAppId();
        // A non-negative value means a matching task was found, since getMyAppId returns -1
        // otherwise.
        if (myAppId >= 0) {
            // IDが取得可能な場合、IDを使用して最前面へ表示
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.moveTaskToFront(myAppId, ActivityManager.MOVE_TASK_WITH_HOME);
        }
        else {
            // IDが取得できない場合、スプラッシュ画面の表示を行う
            Intent intentSplash = new Intent(Intent.ACTION_MAIN);
            intentSplash.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName(mContext.getApplicationContext().getPackageName(), SplashActivity.class.getName());
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, which has no task of its own.
            intentSplash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intentSplash.setComponent(cn);
            mContext.startActivity(intentSplash);
        }
    }

    /**
     * アプリケーションのIDを取得
     * @return 取得できる場合：idが返る、取得できない場合：-1が返る
     */
    private int getMyAppId() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
        for (int id = 0; id < appTasks.size(); id++) {
            ComponentName topActivity;
            // From API 23 on, the top activity comes straight from each AppTask's task info. On
            // older releases it is read from getRunningTasks at the same index, and the loop stops
            // once that list is shorter than the task list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                topActivity = appTasks.get(id).getTaskInfo().topActivity;
            } else {
                List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(appTasks.size());
                if (id >= runningTasks.size()) {
                    break;
                }
                topActivity = runningTasks.get(id).topActivity;
            }

            // Returns the id of the first task whose top activity is in this app's package, so a
            // task topped by another app's activity is skipped.
            if (topActivity.getPackageName().equals(mContext.getPackageName())) {
                return appTasks.get(id).getTaskInfo().id;
            }
        }
        return -1;
    }
}
