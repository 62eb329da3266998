/*
 * Tracks the activity lifecycle through counters and a flag fed by the ActivityLifecycleCallbacks
 * methods: activities created but not destroyed, activities started but not stopped, and whether
 * one is currently resumed. startActivityOnAsync uses the started count either to launch an intent
 * at once or to park it in a static field and set the stored ViewState to match its target.
 * moveToCalledActivityOnBackground later launches the parked intent from the application context
 * and clears it. When the last activity is destroyed outside a configuration change, the startup
 * fail-safe state is removed.
 */
package com.zennolor.audioconnect.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.lorvevel.ui.view.MainActivity;
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.ui.manager.StartupViewManager;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.ui.view.AddNewDeviceActivity;
import com.zennolor.audioconnect.ui.view.CheckPermissionActivity;
import com.zennolor.audioconnect.ui.view.InviteFindMeActivity;

public class MyLifecycleHandler extends Application implements Application.ActivityLifecycleCallbacks {

    // アクティビティのライフサイクルの状況を保持する変数
    private int activityCnt = 0;
    // このアプリが現在画面に表示されているか否かを保存する変数
    private int numForeground = 0;
    // このアプリが最前面で稼働しているか否かを保存する変数
    private boolean isMostForeground = false;
    /**
     * Static, so the parked intent is shared by every instance and outlives the one that stored
     * it. Null means nothing is pending.
     */
    private static Intent triedToMoveIntent = null;
    private DataStore dataStore;
    private Context mContext = null;

    // アプリ起動時の初期設定を行う
    public MyLifecycleHandler() {
        super();
        // The context comes from MyApplication.getAppContext(), so that must already return a
        // context when this constructor runs. It is used later to launch parked intents.
        mContext = MyApplication.getAppContext();
        dataStore = new DataStore(mContext);
    }

    /**
     * このアプリを構成するactivityが生成されるたびに実行される
     * @param activity このアプリを構成するactivity
     * @param bundle 保存状態。このアプリのMyLifecycleHandlerが使用することはない
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        // Balanced by onActivityDestroyed. For example, creating A and B and then destroying A
        // leaves 1. The count returns to 0 only when no created activity remains.
        this.activityCnt += 1;
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler onActivityCreated: activityCnt changed to " + activityCnt);
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler onActivityCreated:");
    }

    /**
     * このアプリを構成するactivityの状態が保存される前に実行される
     * @param activity このアプリを構成するactivity
     * @param bundle 保存状態。このアプリのMyLifecycleHandlerが使用することはない
     */
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler onActivitySaveInstanceState:");
    }

    /**
     * このアプリを構成するactivityが表示された段階で実行される
     * @param activity このアプリを構成するactivity
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Balanced by onActivityStopped. Two starts and one stop leave 1, which isAppOnDisplay
        // treats as on screen.
        this.numForeground += 1;
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler onActivityStarted: numForeground changed to " + numForeground);
    }

    /**
     * このアプリを構成するactivityがResumedされた段階で実行される
     * @param activity このアプリを構成するactivity
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // A single flag rather than a counter, so the last resume or pause wins. Between one
        // activity's pause and the next one's resume it reads false.
        this.isMostForeground = true;
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler onActivityResumed:");
    }

    /**
     * このアプリを構成するactivityがPausedされた段階で実行される
     * @param activity このアプリを構成するactivity
     */
    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        this.isMostForeground = false;
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler onActivityPaused:");
    }

    /**
     * このアプリを構成するactivityがStoppedされた段階で実行される
     * @param activity このアプリを構成するactivity
     */
    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        this.numForeground -= 1;
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler onActivityStopped: numForeground changed to " + numForeground);
    }

    /**
     * このアプリを構成するactivityが破棄された段階で実行される
     * @param activity このアプリを構成するactivity
     */
    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // For example, a rotation destroys the only activity with isChangingConfigurations true,
        // so activityCnt reaches 0 but the fail-safe is kept.
        this.activityCnt -= 1;
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler onActivityDestroyed: activityCnt changed to " + activityCnt);
        // The last activity is gone and is not being recreated, so the saved fail-safe state is
        // removed and the next launch does not restore it.
        if(0 == activityCnt && !activity.isChangingConfigurations()){
            // このアプリの状態がbackground->killまで行ってしまったら、保存状態も削除する
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler onActivityDestroyed: tried to remove fail safe.");
            StartupViewManager startupViewManager = new StartupViewManager();
            startupViewManager.removeFailSafe();
        }
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler onActivityDestroyed:");
    }

    /**
     * このアプリが最前面で稼働しているか否かを返す
     * @return このアプリが最前面で稼働していたらTRUE、さもなくばFALSE
     */
    public boolean isAppForeground() {
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler isAppForeground: this app was " + isMostForeground);
        return this.isMostForeground;
    }

    /**
     * このアプリが画面に表示されているか否かを返す
     * @return FOREGROUND（最前面にあるか否かは問わない）でTRUE、さもなくばFALSE
     */
    public boolean isAppOnDisplay() {
        // Any started activity counts, even one that is paused. For example, numForeground 1 with
        // isMostForeground false still returns true.
        if (this.numForeground >= 1) {
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler isAppOnDisplay: this app was foreground.");
            return true;
        }

        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler isAppOnDisplay: this app was background.");
        return false;
    }

    /**
     * このアプリのMyLifecycleHandlerに、Intentを保持する
     * @param intent 保持したいIntentオブジェクト
     */
    public void setTriedToMoveIntent(Intent intent) {
        // Writes the static field, so the value is visible through every instance.
        MyLifecycleHandler.triedToMoveIntent = intent;
    }

    /**
     * このアプリのMyLifecycleHandlerに保持されている（はずの）Intentを返す
     * @return triedToMoveIntentフィールド
     */
    public Intent getTriedToMoveIntent() {
        return MyLifecycleHandler.triedToMoveIntent;
    }

    /**
     * このアプリのMyLifecycleHandlerインスタンスの状態を、初期化する
     */
    public void clearMyLifecycleHandlerState() {
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler clearMyLifecycleHandlerState: was called.");
        // Only the parked intent is cleared; the lifecycle counters are left as they are.
        this.setTriedToMoveIntent(null);
    }

    /**
     * 保持されているIntentを使用して次のActivityへ遷移する
     * @return SUCCESS:TRUE/FAILED:FALSE
     */
    public boolean moveToCalledActivityOnBackground() {
        // With nothing parked, nothing is launched, and false tells the caller that no transition
        // happened.
        if (null == MyLifecycleHandler.triedToMoveIntent) {
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler moveToCalledActivityOnBackground: triedToMoveIntent was null, so could not move to activity called on this app background.");
            return false;
        }
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler moveToCalledActivityOnBackground: this app became foreground, so " + triedToMoveIntent + " stacked on background was launched.");

        // NEW_TASK is needed because mContext is the application context, not an activity.
        // Together with CLEAR_TASK it replaces the existing task, so the parked target becomes its
        // root.
        MyLifecycleHandler.triedToMoveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(MyLifecycleHandler.triedToMoveIntent);
        // Clearing after the launch means a second call returns false instead of starting the same
        // intent again.
        clearMyLifecycleHandlerState();
        return true;
    }

    /**
     * このアプリが前面にいなかった場合、Intentを保存して前面に出るまで遷移を保留する
     * @param intent 遷移先のIntentオブジェクト
     * @param activity このアプリの現在アクティビティ。前面にいた場合に使用する
     */
    public void startActivityOnAsync(Intent intent, Activity activity) {
        // このアプリが前面にいて（numForeground > 0）、activityインスタンスが取得できている場合に限り
        if ((this.numForeground > 0) && (null != activity)) {
            // intentを、そのまま反映して遷移する
            activity.startActivity(intent);
        }
        // それ以外（アプリがバックグラウンドにいる場合）
        else {
            // まず適用すべきintentを保存する
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler startActivityOnAsync: this app was not foreground, so " + intent + " was stacked until this app will become foreground.");
            // The decision above uses numForeground, so a visible but paused app still launches
            // directly. Only the latest parked intent is kept, and parking another before the app
            // returns to the foreground replaces it.
            setTriedToMoveIntent(intent);
            // 遷移先に応じてViewStateを変更する
            changeViewStateInForeground();
        }
    }

    /**
     * 保持しているIntentの遷移先に応じてViewStateを設定する
     */
    private void changeViewStateInForeground() {
        // まず、保持されているintentのComponentNameを取得する
        Intent controlledIntent = MyLifecycleHandler.triedToMoveIntent;
        // Reads the static field just set by startActivityOnAsync. A null intent leaves the
        // ViewState untouched.
        if (null != controlledIntent) {
            ComponentName targetComponentName = controlledIntent.getComponent();

            // intentのcomponentがnullの可能性について対応
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler changeViewStateInForeground: component of intent was :" + targetComponentName);
            // An implicit intent has no component, so there is no class to map and the ViewState
            // stays as it was.
            if (targetComponentName == null) {
                // intentのComponentNameがnullの時はnullPointer参照しないようにするのと、viewState設定を行わない
            } else {
                // そのClass名を参照し、適切なViewStateを設定する
                String componentName = targetComponentName.getClassName();
                // Matched by fully qualified class name. CheckPermission maps to PERMISSION_NG,
                // SelectDevice to SELECT_DEVICE, Main to CONNECT_DEVICE, and InviteFindMe and
                // AddNewDevice to INIT_SETTING. Any other target keeps the current state.
                if (CheckPermissionActivity.class.getName().equals(componentName)) {
                    MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler changeViewStateInForeground: componentName of intent was :" + componentName + " , so ViewState changed to STATE_PERMISSION_NG.");
                    dataStore.setViewState(ViewState.ViewStateEnum.STATE_PERMISSION_NG);
                } else if (SelectDeviceActivity.class.getName().equals(componentName)) {
                    MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler changeViewStateInForeground: componentName of intent was :" + componentName + " , so ViewState changed to STATE_SELECT_DEVICE.");
                    dataStore.setViewState(ViewState.ViewStateEnum.STATE_SELECT_DEVICE);
                } else if (MainActivity.class.getName().equals(componentName)) {
                    MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler changeViewStateInForeground: componentName of intent was :" + componentName + " , so ViewState changed to STATE_CONNECT_DEVICE.");
                    dataStore.setViewState(ViewState.ViewStateEnum.STATE_CONNECT_DEVICE);
                } else if (InviteFindMeActivity.class.getName().equals(componentName)
                        || AddNewDeviceActivity.class.getName().equals(componentName)) {
                    MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler changeViewStateInForeground: componentName of intent was :" + componentName + " , so ViewState changed to STATE_INIT_SETTING.");
                    dataStore.setViewState(ViewState.ViewStateEnum.STATE_INIT_SETTING);
                } else {
                    MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "MyLifecycleHandler changeViewStateInForeground: componentName of intent was :" + componentName + " , so need not to change to new ViewState.");
                }
            }
        }
    }

    /**
     * 保持しているIntentから、接続先BDAddressに関する情報を返す
     * @return 接続先BDAddress、または、NULL
     */
    public String getBDAddressInIntent() {
        // Returns the DEVICE_ADDRESS string extra of the parked intent, or null when nothing is
        // parked or the extra is absent.
        Intent targetIntent = MyLifecycleHandler.triedToMoveIntent;
        if (null == targetIntent) {
            return null;
        }
        return targetIntent.getStringExtra("DEVICE_ADDRESS");
    }
}
