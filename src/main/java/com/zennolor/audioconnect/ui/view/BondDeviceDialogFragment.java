/*
 * Shows a dialog with five device rows and a cancel button, and turns a tap into a broadcast that
 * carries the chosen device's address. onCreateDialog builds the dialog, then onActivityCreated
 * puts the layout into it, binds the rows and sizes the window. The caller fills rows through
 * setDevice, which stores each BluetoothDevice in the field for its slot and shows its name. The
 * shared click listener reads those fields back, so a row is tied to its device only by its slot
 * number.
 */
package com.zennolor.audioconnect.ui.view;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * ペアリング 連続接続対応用ダイアログ
 *
 */
public class BondDeviceDialogFragment extends DialogFragment {

    //デバイスタイトル
    private TextView tvBondDevice0;
    private TextView tvBondDevice1;
    private TextView tvBondDevice2;
    private TextView tvBondDevice3;
    private TextView tvBondDevice4;

    /**
     * One device per row slot, null until setDevice fills that slot; tapping an empty slot sends
     * an empty address.
     */
    private BluetoothDevice device0 = null;
    private BluetoothDevice device1 = null;
    private BluetoothDevice device2 = null;
    private BluetoothDevice device3 = null;
    private BluetoothDevice device4 = null;

    //キャンセルボタン
    private Button tvBondCancel;

    /**
     * newInstance
     *
     * @return DialogFragment
     */
    public static BondDeviceDialogFragment newInstance() {

        return new BondDeviceDialogFragment();
    }

    /**
     * onActivityCreated
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onActivityCreated:");
        super.onActivityCreated(savedInstanceState);

        // getDialog returns the Dialog built in onCreateDialog, which the DialogFragment lifecycle
        // runs before this method, so the layout is set directly on that Dialog.
        Dialog dlg = getDialog();
        dlg.setContentView(R.layout.fragment_bond_device_dialog);

        //デバイスタイトルとリスナー
        this.tvBondDevice0 = dlg.findViewById(R.id.BondDevice0);
        // Every row and the cancel button share one listener, which tells them apart by view id.
        this.tvBondDevice0.setOnClickListener(DeviceOnClickListener);
        this.tvBondDevice1 = dlg.findViewById(R.id.BondDevice1);
        this.tvBondDevice1.setOnClickListener(DeviceOnClickListener);
        this.tvBondDevice2 = dlg.findViewById(R.id.BondDevice2);
        this.tvBondDevice2.setOnClickListener(DeviceOnClickListener);
        this.tvBondDevice3 = dlg.findViewById(R.id.BondDevice3);
        this.tvBondDevice3.setOnClickListener(DeviceOnClickListener);
        this.tvBondDevice4 = dlg.findViewById(R.id.BondDevice4);
        this.tvBondDevice4.setOnClickListener(DeviceOnClickListener);

        //キャンセルボタンとリスナー
        this.tvBondCancel = dlg.findViewById(R.id.BondDeviceCancel);
        this.tvBondCancel.setOnClickListener(DeviceOnClickListener);

        //ダイアログ幅90%指定
        WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
        // The width is 90% of the screen width in pixels, truncated by the int cast; for example
        // 1080 px gives 972.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        dlg.getWindow().setAttributes(lp);
    }

    /**
     * onCreateDialog
     *
     * @param savedInstanceState Bundle
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateDialog:");
        // A bare Dialog built on the host activity; all of its content comes from the layout set
        // in onActivityCreated.
        return new Dialog(getActivity());
    }

    /**
     * onStart
     */
    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();

    }

    /**
     *
     *　tap handler
     */
    View.OnClickListener DeviceOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The cast also holds for the cancel view, since Button extends TextView.
            TextView text = (TextView) view;
            Intent intent = new Intent("PANA_BOND_ACTION");
            // Stays empty for the cancel button and for any row whose slot has no device, so
            // receivers get an empty EXTRA_DEVICE rather than no extra at all.
            String address = "";
            switch(view.getId()){
                case R.id.BondDevice0:
                    if(device0 != null)address = device0.getAddress();
                    break;
                case R.id.BondDevice1:
                    if(device1 != null)address = device1.getAddress();
                    break;
                case R.id.BondDevice2:
                    if(device2 != null)address = device2.getAddress();
                    break;
                case R.id.BondDevice3:
                    if(device3 != null)address = device3.getAddress();
                    break;
                case R.id.BondDevice4:
                    if(device4 != null)address = device4.getAddress();
                    break;
                case R.id.BondDeviceCancel:
                    break;
            }
            intent.putExtra("EXTRA_DEVICE",address);
            // setFlags replaces every flag on the intent with this single value.
            intent.setFlags(8388608);

            // The dialog is closed before the broadcast is sent, whichever view was tapped.
            dismiss();//ダイアログを消す

            //インテントを飛ばす
            MyApplication.getAppContext().sendBroadcast(intent);
        }

    };
    /*
     *
     * ペアリングデバイスをリストにセットする
     */
    public void setDevice(BluetoothDevice device,String deviceName,Integer index){
        // Must run after onActivityCreated, because it writes to the row views bound there. A null
        // index throws when it is unboxed for the switch. Any index other than 1 to 4, such as 0,
        // -1 or 5, falls to the default and overwrites slot 0. Calling again for a slot replaces
        // its device and its name.
        switch (index) {
            case 1:
                device1 = device;
                tvBondDevice1.setText(deviceName);
                break;
            case 2:
                device2 = device;
                tvBondDevice2.setText(deviceName);
                break;
            case 3:
                device3 = device;
                tvBondDevice3.setText(deviceName);
                break;
            case 4:
                device4 = device;
                tvBondDevice4.setText(deviceName);
                break;
            //0
            default:
                device0 = device;
                tvBondDevice0.setText(deviceName);
                break;
        }
    }
}
