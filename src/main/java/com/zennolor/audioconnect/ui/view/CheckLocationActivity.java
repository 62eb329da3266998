/*
 * Guides the user until location services are on and background location access is granted, then
 * saves that search may run and returns to the previous screen. Two checkboxes mirror those two
 * conditions. refreshView rebuilds them from PermissionManager on each resume, on each GPS power
 * change reported through LocationStateReceiver, and when the notice dialog is cancelled. An
 * unchecked box opens either the location settings or a notice dialog that requests permissions or
 * opens the app's settings page. DataStore flags, updated in onResume and after a denied request,
 * record how far the system permission prompt has gone and choose between those two routes.
 */
package com.zennolor.audioconnect.ui.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.receiver.LocationStateReceiver;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

public class CheckLocationActivity extends BaseActivity implements LocationStateReceiver.GPSPowerListener {
    private DataStore dataStore;
    private PermissionManager permissionManager;
    /**
     * Holds the latest dialog built by showNoticeDialog or showAllowAlwaysRecommendedDialog so
     * that onDestroy can close it.
     */
    private AlertDialog dialog;

    private CheckBox mCheckBoxLocationOn;
    private CheckBox mCheckBoxLocationAllow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_location);

        //ツールバー設定
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The bar shows only the custom view, with the up arrow enabled; tapping the arrow
            // reaches onOptionsItemSelected.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.xml.custom_actionbar);
            actionBar.setDisplayHomeAsUpEnabled(true);

            //下部影の解除
            actionBar.setElevation(0);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorBackground)));
        }

        //Title set
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.text_find_headphone);
        tvTitle.setTextColor(getResources().getColor(R.color.TWSTextColor));
        //API 26 以降の場合、文字サイズを自動調整する
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setAutoSizeTextTypeWithDefaults exists only from API 26, so older devices keep a
            // fixed text size.
            tvTitle.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }

        // Find View
        mCheckBoxLocationOn = findViewById(R.id.checkBoxLocationOn);
        mCheckBoxLocationAllow = findViewById(R.id.checkBoxLocationAllow);

        // Both helpers must exist before onResume, which uses them directly and through
        // refreshView.
        dataStore = new DataStore(this);
        permissionManager =PermissionManager.getInstance();
    }

    @Override
    public void onStart(){
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    protected void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();
        //位置情報接続チェック
        LocationStateReceiver.setGPSPowerListener(this);

        // shouldShowRequestPermissionRationale exists only from API 23. It is true once fine
        // location has been denied but can still be asked for. A true result therefore marks the
        // first prompt as shown and clears the shown flag set after an earlier denial, so the
        // notice dialog requests the permission again instead of opening settings.
        if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            // 初回表示時のフラグを立てる
            if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                dataStore.setLocationPermissionFirstShowed();
            }
            // 表示済みでも再度説明が必要な場合はフラグを戻す
            if(dataStore.isLocationPermissionShowed())
            {
                if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    dataStore.setLocationPermissionShowed(false);
                }
            }
        }

        // Runs after the listener is registered and the flags are updated, so the boxes match the
        // state on return from settings or a permission prompt.
        refreshView();
    }

    @Override
    public void onPause(){
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    @Override
    public void onStop(){
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    @Override
    public void onDestroy(){
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
        //表示中のダイアログを閉じる
        if (dialog != null) {
            MyLogger.getInstance().debugLog(10, "onDestroy: dialog killed");
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onOptionsItemSelected:");
        // Every menu item, including the up arrow, is treated as back; the item id is never
        // checked.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each box is checked and disabled when its condition holds, or unchecked and clickable with a
     * new listener when it does not; the listener is replaced on every call, so only one is ever
     * attached. The final test reads the boxes just set, so it passes only when location is on and
     * background permission is granted, and then the screen saves search as enabled and leaves.
     */
    private void refreshView(){
        if(!permissionManager.isLocationEnabled())
        {
            // check:位置情報サービス動作確認(ON</OFF)
            mCheckBoxLocationOn.setChecked(false);
            mCheckBoxLocationOn.setClickable(true);
            mCheckBoxLocationOn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    // The state is checked again at click time because it may have changed since
                    // the box was drawn.
                    if (!permissionManager.isLocationEnabled()) {
                        moveToLocationService();
                    }
                }
            });
            mCheckBoxLocationOn.setEnabled(true);
            mCheckBoxLocationOn.setTextColor(getResources().getColor(R.color.TWSTextColor));
        }
        else
        {
            // check:位置情報サービス動作確認(ON</OFF)
            mCheckBoxLocationOn.setChecked(true);
            mCheckBoxLocationOn.setClickable(false);
            mCheckBoxLocationOn.setOnClickListener(null);
            mCheckBoxLocationOn.setEnabled(false);
            mCheckBoxLocationOn.setTextColor(getResources().getColor(R.color.TWS_Checkbox_Disabled));
        }

        // This box follows background permission, not plain location permission, so a user who
        // granted only foreground access still sees it unchecked.
        if(!permissionManager.isBackgroundLocationPermission()) {
            // check:位置情報パーミッション動作確認(ON</OFF)
            mCheckBoxLocationAllow.setChecked(false);
            mCheckBoxLocationAllow.setClickable(true);
            mCheckBoxLocationAllow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking a CheckBox toggles it to checked before this runs; the dialog's
                    // cancel button calls refreshView to put it back.
                    showNoticeDialog();
                }
            });
            mCheckBoxLocationAllow.setEnabled(true);
            mCheckBoxLocationAllow.setTextColor(getResources().getColor(R.color.TWSTextColor));
        }
        else
        {
            // check:位置情報パーミッション動作確認(ON</OFF)
            mCheckBoxLocationAllow.setChecked(true);
            mCheckBoxLocationAllow.setClickable(false);
            mCheckBoxLocationAllow.setOnClickListener(null);
            mCheckBoxLocationAllow.setEnabled(false);
            mCheckBoxLocationAllow.setTextColor(getResources().getColor(R.color.TWS_Checkbox_Disabled));
        }

        // 位置情報ONかつ位置情報許可済みの場合
        if(mCheckBoxLocationOn.isChecked() && mCheckBoxLocationAllow.isChecked() ) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " Location ON and Location Permission ON");
            //接続確認設定を保持する
            dataStore.setSerachEnabled(true);

            //前の画面へ戻る
            onBackPressed();
        }
    }

    /**
     *
     *位置情報設定画面遷移
     */
    private void moveToLocationService() {
        Intent intent = new Intent();
        intent.setAction( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        // Hands the intent to a BaseActivity helper; on return, onResume rebuilds the boxes, and
        // the GPS listener may rebuild them sooner.
        startActivityAssumedAsync( intent, this );
    }

    @Override
    public void GPSPowerOn(){
        MyLogger.getInstance().debugLog(10, "CheckLocationActivity GPSPowerOn:");
        // Called through the listener registered in onResume; it only rebuilds the view, which
        // closes this screen if both conditions now hold.
        refreshView();
    }

    @Override
    public void GPSPowerOff(){
        // Works the same way as GPSPowerOn, so switching location off unchecks the first box and
        // makes it clickable again.
        MyLogger.getInstance().debugLog(10, "CheckLocationActivity GPSPowerOff:");
        refreshView();
    }

    /**
     *
     *
     * 位置情報ON許可ダイアログ
     *
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CheckLocationActivity.this,R.style.AlertDialogStyle);
        // The message joins two strings with a blank line, and on API 31 and later adds a third
        // string on its own line.
        String message_info = getText(R.string.id_00686_b) + "\n\n" + getText(R.string.id_02101_b);
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT){
            message_info = message_info + "\n" + getText(R.string.id_02102);
        }
        builder.setMessage(message_info);
        builder.setPositiveButton(R.string.id_00513, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                MyLogger.getInstance().debugLog(10, "NoticeDialog onClick:OK");

                // This flag is set after a denial that left no rationale to show; in that case the
                // user is sent to the app's settings page rather than asked again.
                if(dataStore.isLocationPermissionShowed())
                {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                else
                {
                    // When foreground location is granted but there is no rationale for background
                    // location, the user is also routed to settings; the M check guards
                    // shouldShowRequestPermissionRationale, which exists from API 23.
                    if((Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) && permissionManager.isLocationPermission() && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return;
                    }
                    // From API 30, foreground and background location are requested in separate
                    // steps, with code 4 for the background step. On API 29 all three permissions
                    // go in one request, and below that background location is not requested.
                    // Example: on API 30 with foreground access not yet granted, fine and coarse
                    // are requested with code 3, and a grant leads on to
                    // showAllowAlwaysRecommendedDialog.
                    if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                        if (permissionManager.isLocationPermission()) {
                            // 初回の位置情報ON許可で既に許可済みの場合、位置情報の常に許可を行う
                            ActivityCompat.requestPermissions(CheckLocationActivity.this,
                                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    4);
                        } else {
                            // 初回の位置情報許可を行う
                            ActivityCompat.requestPermissions(CheckLocationActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    3);
                        }
                    } else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                        ActivityCompat.requestPermissions(CheckLocationActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                3);
                    } else {
                        ActivityCompat.requestPermissions(CheckLocationActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                3);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Resets the allow box, which the click had toggled on, to the real permission
                // state.
                refreshView();
            }
        });

        // The back key and taps outside cannot close the dialog, so one of the two buttons must be
        // pressed.
        builder.setCancelable(false);

        dialog = builder.create();
        dialog.show();
    }

    private void showAllowAlwaysRecommendedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogStyle);
        builder.setMessage(getText(R.string.id_02678) + "\n"+ getText(R.string.id_02102));
        builder.setPositiveButton(R.string.id_00513, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                MyLogger.getInstance().debugLog(10, "AllowAlwaysRecommendedDialog onClick: Settings");
                // This dialog is opened only from onRequestPermissionsResult on API 30 and later;
                // this guard checks the same level before making the background request with code
                // 4.
                if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                    // 初回のFINE_LOCATION取得後の位置情報の常に許可を行う
                    ActivityCompat.requestPermissions(CheckLocationActivity.this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            4);
                }
            }
        });
        // Cancel only closes the dialog; the boxes are rebuilt on the next resume or GPS change.
        builder.setNegativeButton(R.string.button_cancel, null);

        builder.setCancelable(false);

        dialog = builder.create();
        dialog.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only code 3, the fine and coarse request, is handled here. Every code-3 request lists
        // fine location first, so grantResults[0] is its result. An empty array, as from an
        // interrupted request, counts as a denial.
        if(requestCode == 3 ) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                    // FINE_LOCATIONは許可済のため、BG_LOCATION許可を推奨表示する
                    showAllowAlwaysRecommendedDialog();
                }
            }
            else
            {
                // 位置情報許可が拒否された場合、表示状態のフラグを更新する
                if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                    // After a denial, the first-shown flag together with no rationale means the
                    // system will not prompt again, so the shown flag routes the next attempt to
                    // settings. Trace: on a first denial on API 30 the rationale is now true, so
                    // first-shown is set; on a second denial the rationale is false, so shown is
                    // set, and the next OK opens the settings page.
                    if(dataStore.isLocationPermissionFirstShowed())
                    {
                        if(!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            dataStore.setLocationPermissionShowed(true);
                        }
                    }
                    else
                    {
                        if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            dataStore.setLocationPermissionFirstShowed();
                        }
                    }
                }
            }
        }
    }
}
