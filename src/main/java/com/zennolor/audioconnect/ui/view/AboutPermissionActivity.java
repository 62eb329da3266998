/*
 * Explains the app's permissions and shows a link to the start page of the online user guide. The
 * screen closes itself as soon as Bluetooth is both switched on and permitted. PermissionManager
 * checks this on every resume and again on each power-change event delivered by the Bluetooth
 * state receiver, so returning here after granting access in settings ends the screen at once. If
 * no app can open the guide link, a non-cancelable notice is shown instead. That dialog is held in
 * a field so onDestroy can dismiss it.
 */
package com.zennolor.audioconnect.ui.view;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

public class AboutPermissionActivity extends BaseActivity implements BluetoothStateReceiver.BluetoothPowerListener {

    /**
     * A shared singleton, used only for the two checks in isAllGranted.
     */
    private PermissionManager permissionManager = PermissionManager.getInstance();

    /**
     * Set to this in onCreate; gotoWebGuideLink refuses to open the guide while it is null.
     */
    private BaseActivity baseActivity;
    private TextView textView;
    private TextView textGuide;
    /**
     * Non-null only after a failed guide launch; onDestroy dismisses it and clears it.
     */
    private AlertDialog noBrowserDialog = null;

    /* ------------------------------------------
     * Calling Lifecycle of Activity
     * ------------------------------------------
     *   onCreate		 ---初回起動
     *   onStart
     *   onResume
     *   onPause
     *   onStop		 ---終了（非表示）
     *  再表示時は
     *   onRestart
     *   onStart
     *   onResume　	 ---再表示
     *  終了時は
     *   onPause
     *   onStop
     *   onDestroy	 ---終了（破棄）

     ------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);
        baseActivity = this;
        setContentView(R.layout.activity_about_permission);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.label_about_permissions);
        tvTitle.setTextColor(getResources().getColor(R.color.AccentTechnicsColor));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Only looked up here; its link text and click handling are set in onResume.
        textGuide = findViewById(R.id.textGuide);

    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();
        // Re-registered on every resume so power events reach this instance while it is visible.
        BluetoothStateReceiver.setBtPowerListener( this );

        // help guide link
        final String textLabel = (String) getText(R.string.id_00067);
        String userguide = getString(Constants.getUserGuideID());
        // The anchor's href is the guide URL followed by "start/", wrapped around the localized
        // label.
        textGuide.setText(HtmlCompat.fromHtml("<a href='" + userguide + "start/" + "'>" + textLabel + "</a>", HtmlCompat.FROM_HTML_MODE_COMPACT));
        textGuide.setLinkTextColor(getResources().getColor(R.color.TWS_Button_SettingTextColor));
        textGuide.setLinksClickable(true);
        // The tap is handled by this listener, which builds and opens its own URL in
        // gotoWebGuideLink.
        textGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoWebGuideLink();
            }
        });

        // ジャンプ後にこのActivityへ戻って来た時にすでに全て付与済みなら即Activityを終了して戻す
        if (isAllGranted()) {
            finish();
        }

    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");
        super.onStop();

    }
    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");

        // Dismissed before the activity is destroyed so the dialog does not outlive its window.
        if (noBrowserDialog != null) {
            noBrowserDialog.dismiss();
            noBrowserDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        switch ( item.getItemId() ) {
            case android.R.id.home:
                finish();
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    /**
     * Both conditions must hold. For example, Bluetooth on but permission missing gives false, and
     * the screen stays open.
     */
    private boolean isAllGranted() {
        boolean isOn = permissionManager.isBluetoothEnabled();
        boolean isPermitted = permissionManager.isBluetoothPermission();
        if( isOn && isPermitted ) {
            return true;
        }
        return false;
    }

    @Override
    public void btPowerOn() {
        if( isAllGranted() ) {
            finish();
        }
    }

    /**
     * A power-off event normally leaves isAllGranted false, so the screen stays. It still
     * re-checks the current state rather than assuming one.
     */
    @Override
    public void btPowerOff() {
        if( isAllGranted() ) {
            finish();
        }
    }

    /**
     * Returns false only when baseActivity is null. It returns true otherwise, including when no
     * browser was found and the notice was shown. The URL opened is the guide string followed by
     * "start".
     */
    private boolean gotoWebGuideLink() {
        String userguide = getString(Constants.getUserGuideID());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(userguide + "start"));

        if (baseActivity == null) {
            MyLogger.getInstance().debugLog(40, "AppInfoFragment gotoWebGuideLink: failed to move to nextActivity, because parent activity of this fragment was not BaseActivity.");
            return false;
        } else {
            try {
                baseActivity.startActivity(intent);
            } catch (ActivityNotFoundException e){
                MyLogger.getInstance().debugLog(10, "[class] AppInfoFragment gotoWebGuideLink ActivityNotFoundException");

                // show web_guide_no_browser_dialog
                noBrowserDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                        .setMessage(R.string.text_no_browser)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }

        return true;
    }

}
