/*
 * Shows and hides a single non-cancelable spinner with a caller-chosen message.
 * showDownloadingDialog stores the activity and the string resource id and creates the dialog only
 * when none is showing. closeDownloadingDialog dismisses it only when it is showing, so extra
 * calls to either method do nothing.
 */
package com.zennolor.audioconnect.ui.manager;

import android.app.ProgressDialog;

import androidx.fragment.app.FragmentActivity;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * This class is used to show a downloading indicator.
 */
public class DownloadingIndicatorManager {
    private FragmentActivity activity;
    /**
     * String resource id of the message, resolved against activity when the dialog is built.
     */
    private int messageId;

    private ProgressDialog downloadingDialog;

    /**
     * This method shows Indicator(ProgressDialog) on screen.
     * @param activity from
     * @param id message string resource id
     */
    public void showDownloadingDialog(FragmentActivity activity, int id){
        printLog("DownloadingIndicatorManager showDownloadingDialog(): " + "Called form " + activity.getLocalClassName());
        try {
            // While a spinner is showing, a new call changes neither the activity nor the message.
            if (downloadingDialog != null && downloadingDialog.isShowing()) {
                // Do nothing.
            }
            else {
                this.activity = activity;
                this.messageId = id;
                showDownloadingDialog();
            }
        }
        catch (Exception e){
            printLog("DownloadingIndicatorManager showDownloadingDialog(): " + "throw Exception\n" + e.getLocalizedMessage());
        }
    }

    /**
     * This method closes the Indicator(ProgressDialog) if it is showing.
     */
    public void closeDownloadingDialog(){
        // The visibility check also covers the case where show was never called: downloadingDialog
        // is then null and activity is never read.
        if (downloadingDialog != null && downloadingDialog.isShowing()) {
            printLog("DownloadingIndicatorManager closeDownloadingDialog(): " + "Called form " + activity.getLocalClassName());
            try {
                dismissDownloadingDialog();
            }
            catch (Exception e) {
                printLog("DownloadingIndicatorManager closeDownloadingDialog(): " + "throw Exception\n" + e.getLocalizedMessage());
            }
        }
    }

    private void showDownloadingDialog(){
        printLog("DownloadingIndicatorManager showDownloadingDialog(): " + "Called form " + activity.getLocalClassName());
        try{
            // No dialog is created for a destroyed activity, so a later close call finds nothing
            // showing.
            if (isActivityDestroyed()) {
                return;
            }
            downloadingDialog = new ProgressDialog(activity, R.style.ProgressDialogStyle);
            downloadingDialog.setMessage(activity.getString(messageId));
            downloadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            downloadingDialog.setCancelable(false);
            downloadingDialog.show();
        }
        catch (Exception e){
            printLog("DownloadingIndicatorManager showDownloadingDialog(): " + "throw Exception\n" + e.getLocalizedMessage());
        }
    }

    private void dismissDownloadingDialog(){
        printLog("DownloadingIndicatorManager dismissDownloadingDialog(): " + "Called form " + activity.getLocalClassName());
        try{
            if(downloadingDialog.isShowing()){
                downloadingDialog.dismiss();
            }
        }
        catch (Exception e){
            printLog("DownloadingIndicatorManager dismissDownloadingDialog(): " + "throw Exception\n" + e.getLocalizedMessage());
        }
    }

    private boolean isActivityDestroyed(){
        printLog("DownloadingIndicatorManager isActivityDestroyed():");
        // Checks the activity stored by the latest accepted showDownloadingDialog call.
        if(activity.isDestroyed()){
            printLog("DownloadingIndicatorManager isActivityDestroyed(): "+ activity.getLocalClassName() + "is destroyed.");
            return  true;
        }
        else{
            return false;
        }
    }

    private void printLog(String str) {
        MyLogger.getInstance().debugLog(10, str);
    }

}
