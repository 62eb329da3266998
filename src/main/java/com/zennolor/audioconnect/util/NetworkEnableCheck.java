/*
 * Answers whether the device has any network by asking the system ConnectivityManager through the
 * application context.
 */
package com.zennolor.audioconnect.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.zennolor.audioconnect.MyApplication;

public class NetworkEnableCheck {
    /**
     * インターネット接続可能/不可能判定を行う（共通メソッド）
     * <p>Internetを使用するときに実行する</p>
     *
     * @return boolean 判定結果（TRUE/FALSE）
     */
    public static boolean isEnableNetwork() {
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "NetworkEnableCheck isEnableNetwork: called.");
        Context context = MyApplication.getAppContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and that case is treated as no network.
        if (connectivityManager == null) {
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, "NetworkEnableCheck isEnableNetwork: returned false, because ConnectivityManager was null.");
            return false;
        }

        // ネットワーク数をみて判定する
        Network[] networks = connectivityManager.getAllNetworks();
        int networksCnt = networks.length;
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "NetworkEnableCheck isEnableNetwork: network cnt was " + networksCnt);

        // Only the count of networks returned by getAllNetworks is used: 0 gives false, and 1 or
        // more gives true, without looking at each network's capabilities.
        if (0 == networksCnt) {
            return false;
        }
        return true;
    }
}
