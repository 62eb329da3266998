/*
 * Binds a list of Bluetooth device entries into rows that show a display name and a model image,
 * with two actions on each row. One action shows the stored left and right GPS positions in a
 * dialog with map links. The other makes the device blink and ring. Both actions share the
 * activity's isNext flag as a guard, so only one flow opens at a time: each flow sets the flag on
 * entry and clears it when its dialog is confirmed or dismissed. onCreateViewHolder stores the
 * parent and a DataStore that onBindViewHolder and its click handlers use later, and
 * closeAlertDialog stops ringing either from the stop button or from a one-minute timer.
 */
package com.zennolor.audioconnect.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.GPSManager;
import com.zennolor.audioconnect.ui.view.FindMeActivity;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.NetworkEnableCheck;
import com.zennolor.audioconnect.util.ViewHighlighter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FindDeviceAdapter extends RecyclerView.Adapter<FindDeviceAdapter.ItemViewHolder>  {

    /**
     * Shared DeviceManager instance. It looks up the DeviceMmi that sends the blink and ring
     * commands, and it checks the connection before the off command is sent.
     */
    private DeviceManager dm          = DeviceManager.getInstance();

    /**
     * Created in onCreateViewHolder, so it is null until the first row view exists. Bindings and
     * the last-place tap read GPS presence, positions and times from it.
     */
    private DataStore dataStore;
    /**
     * Backing list kept by reference from the constructor. A null list gives zero rows and skips
     * all binding.
     */
    private ArrayList<BluetoothDeviceInfo> mData;

    /**
     * Parent group captured at view creation. It is reused as the Context source for dialogs and
     * DataStore objects, since onBindViewHolder receives no Context.
     */
    private ViewGroup parent;
    /**
     * Place dialog layout, inflated again on each last-place tap. The map and cancel buttons are
     * found in it.
     */
    private View      inputView;

    private AlertDialog noMapDialog   = null;
    private AlertDialog noGpsDialog   = null;

    /**
     * Stored positions for the last tapped device. Indices 0 and 1 are the left pair and 2 and 3
     * the right pair, in the order passed to the geocoder and the geo URIs.
     */
    private String[] places;
    /**
     * Stored timestamps as epoch-millisecond strings, with index 0 for left and 1 for right. An
     * empty string hides the date view.
     */
    private String[] times;

    protected AlertDialog soundingDialog;
    protected AlertDialog soundWarnDialog;
    /**
     * Holds the auto-stop timer of the current ring; closeAlertDialog cancels it.
     */
    protected Timer       timer;
    private   TimerTask   timerTask;
    /**
     * Ringing stops on its own after 60 * 1000 = 60000 ms, which is one minute.
     */
    private final long SOUND_MAX_TIME = 60 * 1000;

    private FindMeActivity baseActivity;
    /**
     * Address of the device that is ringing. It is empty when nothing rings, and then
     * closeAlertDialog sends no off command.
     */
    protected String dispAddress = "";

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextViewDeviceName;

        public ImageView imageListIcon;

        public LinearLayout row_find_device;
        public View buttonLastPlace;
        public View buttonSoundDevice;


        public ItemViewHolder(View itemView) {
            super(itemView);
            this.mTextViewDeviceName = itemView.findViewById(R.id.textViewDeviceName);
            this.row_find_device = itemView.findViewById(R.id.row_find_device);

            this.buttonLastPlace   = itemView.findViewById(R.id.buttonLastPlace);
            this.buttonSoundDevice = itemView.findViewById(R.id.buttonSoundDevice);

            this.imageListIcon = itemView.findViewById(R.id.imageViewListIcon);
        }
    }

    /**
     * Keeps the list and the activity. The activity provides the isNext guard and starts the map
     * apps.
     */
    public FindDeviceAdapter(ArrayList<BluetoothDeviceInfo> data, FindMeActivity activity){

        super();
        this.baseActivity = activity;
        this.mData = data;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parent = parent;
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_find_device, parent, false);

        // Replaced on each view creation, so later bindings use whichever instance was created
        // last.
        this.dataStore = new DataStore(parent.getContext());

        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {

        if(mData != null) {
            // Captured as a final local at bind time. The click handlers below therefore act on
            // this row's device.
            final String address = mData.get(position).getBluetoothDevice().getAddress();
            // Fixed at bind time: -1 means no data, and other values name the sides as listed
            // below. A tap keeps using this value until the row is bound again, even if new GPS
            // data has arrived.
            final Integer isGpsExist = this.dataStore.isGpsDataExists(address);

            // ニックネーム
            String deviceName = mData.get(position).getNickName();
            // The name falls back in this order: nickname, system alias, Bluetooth name, then MAC
            // address. Each step runs only when the result so far is null or empty.
            if (deviceName == null || deviceName.isEmpty()) {
                // Android設定で登録したデバイス名を取得
                try {
                    // getAlias is looked up by reflection. If the method is missing or the call
                    // fails, the exception is printed and deviceName stays null or empty, so the
                    // next fallback applies.
                    Method m = BluetoothDevice.class.getMethod("getAlias");
                    deviceName = (String) m.invoke(mData.get(position).getBluetoothDevice());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (deviceName == null || deviceName.isEmpty()) {
                // Bluetoothのデバイス名を設定
                deviceName = mData.get(position).getBluetoothDevice().getName();
            }

            if (deviceName == null || deviceName.isEmpty()) {
               // 上記 以外の場合MACアドレスを表示する
               deviceName = mData.get(position).getBluetoothDevice().getAddress();
            }

            holder.mTextViewDeviceName.setText(deviceName);

            // The stored model ID and colour, together with the device's Bluetooth name, choose
            // the bitmap for the row icon.
            DataStore mStore = new DataStore(this.parent.getContext());
            String modelId = mStore.getmodelID(mData.get(position).getBluetoothDevice().getAddress());
            Constants.DeviceColor deviceColor = mStore.getColor(mData.get(position).getBluetoothDevice().getAddress());
            holder.imageListIcon.setImageBitmap(Constants.getDeviceImageID(modelId,
                    mData.get(position).getBluetoothDevice().getName(),
                    deviceColor,
                    this.parent.getContext()));

            // Rows are recycled, so the enabled state and the text colour are set again on every
            // bind.
            holder.buttonLastPlace.setEnabled(true);
            TextView textView = holder.buttonLastPlace.findViewById(R.id.text_device_last_place);
            textView.getResources();
            textView.setTextColor(Color.BLACK);

            holder.buttonLastPlace.setOnTouchListener(new ViewHighlighter());

            //　最後にあった場所ボタン
            holder.buttonLastPlace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blocks a second flow. isNext stays true until the dialog opened here is
                    // confirmed or dismissed.
                    if(baseActivity.isNext){
                        return;
                    }

                    baseActivity.isNext = true;

                    // No stored positions: a non-cancelable notice is shown, and only its OK
                    // button clears isNext.
                    if(isGpsExist == -1){
                        MyLogger.getInstance().debugLog(10,"[class] FindDeviceAdapter No GPS Data");

                        noGpsDialog = new AlertDialog.Builder(parent.getContext(), R.style.AlertDialogStyle)
                                .setMessage(R.string.text_no_gps)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        baseActivity.isNext = false;
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                })
                                .setCancelable(false)
                                .show();

                        return;
                    }

                    // 位置情報の取得
                    places = dataStore.getGpsPosition(address);
                    times = dataStore.getGpsDatetime(address);

                    String l_place = "";
                    String r_place = "";

                    boolean mapFlag = false;
                    //　左右のデータ存在チェック (0: 左右両方, 1: 左のみ, 2: 右のみ)
                    if(isGpsExist == 1
                            || isGpsExist == 0){
                        // With network, the coordinates are turned into an address that replaces
                        // XXXXX in label_nearby. If the lookup throws IOException, the raw pair is
                        // shown in parentheses and mapFlag is set. A non-numeric stored value
                        // makes Double.valueOf throw.
                        if (NetworkEnableCheck.isEnableNetwork()) {
                            try {
                                l_place = v.getContext().getString(R.string.label_nearby).replace("XXXXX", GPSManager.getInstance().getAddressString(Double.valueOf(places[0]), Double.valueOf(places[1])));
                            } catch (IOException e) {
                                l_place = "(" + Double.valueOf(places[0]) + "," + Double.valueOf(places[1]) + ")";
                                mapFlag = true;
                            }
                        } else {
                            // Without network, no lookup is tried. The stored strings fill the
                            // label_no_reverse_geo template directly, and mapFlag is set.
                            l_place = v.getContext().getString(R.string.label_no_reverse_geo)
                                    .replace("XXXX_Lon", places[0])
                                    .replace("XXXX_Lati", places[1]);
                            mapFlag = true;
                        }

                    }

                    // Same steps for the right side using indices 2 and 3. For code 0 both blocks
                    // run, so both strings can be filled.
                    if(isGpsExist == 2
                            || isGpsExist == 0){
                        if (NetworkEnableCheck.isEnableNetwork()) {
                            try {
                                r_place = v.getContext().getString(R.string.label_nearby).replace("XXXXX", GPSManager.getInstance().getAddressString(Double.valueOf(places[2]), Double.valueOf(places[3])));
                            } catch (IOException e) {
                                r_place = "(" + Double.valueOf(places[2]) + "," + Double.valueOf(places[3]) + ")";
                                mapFlag = true;
                            }
                        } else {
                            r_place = v.getContext().getString(R.string.label_no_reverse_geo)
                                    .replace("XXXX_Lon", places[2])
                                    .replace("XXXX_Lati", places[3]);
                            mapFlag = true;
                        }
                    }

                    //　位置情報ダイアログのレイアウト
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    // Inflated without a parent because the dialog attaches the view itself.
                    inputView = inflater.inflate(R.layout.place_dialog, null);

                    // If either side fell back to raw coordinates, one extra line is appended to
                    // the title.
                    if(mapFlag){
                        TextView putTitle = inputView.findViewById(R.id.placeDialogTitle);
                        putTitle.setText(putTitle.getText() + "\n"
                                + inputView.getContext().getString(R.string.label_cant_use_map));
                    }

                    String datetimeFormat = v.getContext().getText(R.string.date_format).toString();
                    // The pattern comes from a string resource; SimpleDateFormat built this way
                    // uses the default locale.
                    DateFormat df = new SimpleDateFormat(datetimeFormat);

                    // A side with no place text has its whole block hidden; otherwise its place
                    // and date are filled in.
                    if(l_place != ""){
                        TextView place1 = inputView.findViewById(R.id.text_view_l_place);
                        place1.setText(l_place);

                        TextView placeDate = inputView.findViewById(R.id.text_view_l_date);

                        if (NetworkEnableCheck.isEnableNetwork()) {
                            TextView mapmsg = inputView.findViewById(R.id.text_view_cant_use_map);
                            mapmsg.setText(R.string.label_cant_use_map);
                        }

                        // The timestamp is parsed as milliseconds since the epoch, so "1000"
                        // becomes one second after the epoch before formatting.
                        if(!times[0].equals("")) {
                            placeDate.setText(df.format(new Date(Long.parseLong(times[0]))));
                        }else{
                            placeDate.setVisibility(View.GONE);
                        }

                    }else{
                        View putD_L = inputView.findViewById(R.id.l_pos);
                        putD_L.setVisibility(View.GONE);
                    }

                    if(r_place != ""){
                        TextView place2 = inputView.findViewById(R.id.text_view_r_place);
                        place2.setText(r_place);

                        TextView placeDate = inputView.findViewById(R.id.text_view_r_date);

                        if(!times[1].equals("")) {
                            placeDate.setText(df.format(new Date(Long.parseLong(times[1]))));
                        }else{
                            placeDate.setVisibility(View.GONE);
                        }
                    } else{
                            View putD_R = inputView.findViewById(R.id.r_pos);
                            putD_R.setVisibility(View.GONE);
                    }


                    // Non-cancelable, so the dialog closes only through its cancel button. Every
                    // dismissal clears isNext.
                    AlertDialog.Builder builder = new AlertDialog.Builder((v.getContext()), R.style.AlertDialogStyle).setView(inputView).setCancelable(false);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            baseActivity.isNext = false;
                        }
                    });
                    // Created before the buttons are wired, so the cancel handler can refer to
                    // this final dialog. It is shown only at the end.
                    final AlertDialog dialog = builder.create();


                    //　地図ボタンタップしたとき用の処理イベント
                    if(l_place != ""){
                        TextView text1 = inputView.findViewById(R.id.button_l_map);
                        text1.setVisibility(View.VISIBLE);
                        text1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Example: places[0]="35.5" and places[1]="139.5" give
                                // geo:0,0?q=35.5,139.5(L), a query for that point labelled L.
                                Uri uri = Uri.parse("geo:0,0?q=" + Double.valueOf(places[0]) + "," + Double.valueOf(places[1])+ "(L)");
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);

                                // If no app handles the geo URI, a notice is shown, and the place
                                // dialog stays open behind it.
                                try{
                                    baseActivity.startActivity(i);
                                }catch( ActivityNotFoundException activException){
                                    MyLogger.getInstance().debugLog(10,"[class] FindDeviceAdapter ActivityNotFoundException L");
                                    noMapDialog = new AlertDialog.Builder(parent.getContext(), R.style.AlertDialogStyle)
                                            .setMessage(R.string.text_no_map)
                                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();
                                }
                            }
                        });

                    }

                    if(r_place != ""){
                        TextView text2 = inputView.findViewById(R.id.button_r_map);
                        text2.setVisibility(View.VISIBLE);
                        text2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Right-side counterpart, built from indices 2 and 3 and labelled
                                // R.
                                Uri uri = Uri.parse("geo:0,0?q=" + Double.valueOf(places[2]) + "," + Double.valueOf(places[3])+ "(R)");
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);

                                try{
                                    baseActivity.startActivity(i);
                                }catch( ActivityNotFoundException activException){
                                    MyLogger.getInstance().debugLog(10,"[class] FindDeviceAdapter ActivityNotFoundException R");
                                    noMapDialog = new AlertDialog.Builder(parent.getContext(), R.style.AlertDialogStyle)
                                            .setMessage(R.string.text_no_map)
                                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();
                                }
                            }
                        });
                    }

                    // Dismissing here triggers the dismiss listener above, which clears isNext.
                    TextView buttonCancel = inputView.findViewById(R.id.button_place_cancel);
                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v){

                            parent.removeView(v);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });


            // 音を鳴らすボタンを表示する
            holder.buttonSoundDevice.setVisibility(View.VISIBLE);
            // Visibility and listeners are set on every bind, since a recycled row may carry
            // earlier state.
            holder.buttonSoundDevice.setOnTouchListener(new ViewHighlighter());

            // Shown instead of the ring dialog when this row's device is not the current DeviceMmi
            // target. Its OK button clears isNext.
            final AlertDialog conectToSoundDialog = new AlertDialog.Builder(holder.buttonSoundDevice.getContext(), R.style.AlertDialogStyle)
                    .setMessage(R.string.label_connect_to_find)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            baseActivity.isNext = false;
                        }
                    })
                    .setCancelable(false)
                    .create();

            // Built on each bind but shown only after a tap. The HTML message joins the warning
            // and a red headphone line, with <BR> giving the line breaks.
            final AlertDialog soundDialog = new AlertDialog.Builder(parent.getContext(), R.style.AlertDialogStyle)
                    .setMessage(Html.fromHtml(parent.getContext().getString(R.string.label_sound_warning)
                    + "<BR><BR><font color=\"red\">"
                    + parent.getContext().getString(R.string.label_remove_headphone)
                    + "</font>"))
                    .setPositiveButton(R.string.label_sound_device, new DialogInterface.OnClickListener() {
                        // Ring start: record the address, prepare the stop task and the sounding
                        // dialog, send the on command, then schedule the automatic stop.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Start sound device.

                            dispAddress = address;

                            // A new Timer is created on each start, since a cancelled
                            // java.util.Timer cannot schedule again.
                            timer = new Timer();
                            timerTask =  new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer's own background thread after
                                    // SOUND_MAX_TIME.
                                    closeAlertDialog();
                                }
                            };

                            String soundingMessage = holder.buttonSoundDevice.getContext().getString(R.string.label_sounding)
                                    + "<BR><BR><font color=\"red\">"
                                    + holder.buttonSoundDevice.getContext().getString(R.string.label_remove_headphone)
                                    + "</font>";

                            soundingDialog = new AlertDialog.Builder(holder.buttonSoundDevice.getContext(), R.style.AlertDialogStyle)
                                    .setMessage(Html.fromHtml(soundingMessage))
                                    .setPositiveButton(R.string.label_stop_sound, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            closeAlertDialog();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();

                            // LED点滅と音を開始する
                            DeviceMmi mmi = dm.getDeviceMmi(address);

                            // Turns on blinking and ringing for both sides of the device, looked
                            // up by this row's address.
                            mmi.findMe(DeviceMmiConstants.FIND_ME_BLINK_ON, DeviceMmiConstants.FIND_ME_RING_ON,
                                    DeviceMmiConstants.FIND_ME_BOTH);

                            timer.schedule(timerTask, SOUND_MAX_TIME);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .setCancelable(false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        // Reached for both buttons, because an AlertDialog button dismisses the
                        // dialog. So isNext is cleared once ringing starts, and the non-cancelable
                        // sounding dialog remains.
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            baseActivity.isNext = false;
                        }
                    })
                    .create();

            // 音を鳴らすボタンを押したときのイベント
            holder.buttonSoundDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(baseActivity.isNext){
                        return;
                    }

                    baseActivity.isNext = true;

                    // The ring dialog opens only when a DeviceMmi exists, belongs to this row's
                    // address and has a set model ID. Otherwise the user is asked to connect
                    // first.
                    DeviceMmi mmi = dm.getDeviceMmi();
                    if (mmi != null
                            && address.equals(DeviceManager.getInstance().getDeviceMmiBDAddress())
                            && !DeviceMmiConstants.MODEL_NAME_UNSET.equals(mmi.getModelId().getValue())) {
                        // Kept in soundWarnDialog so that closeAlertDialog can dismiss whichever
                        // dialog is open.
                        soundWarnDialog = soundDialog;
                    } else {
                        soundWarnDialog = conectToSoundDialog;
                    }

                    soundWarnDialog.show();
                }
            });
        }
    }

    /**
     * Stops ringing: cancels the timer and closes any open sound dialogs. It sends the off command
     * only when dispAddress is set, that device is connected and a DeviceMmi exists.
     */
    public void closeAlertDialog() {
        if (null != timer) {
            timer.cancel();
        }
        if (null != soundingDialog && soundingDialog.isShowing()) {
            soundingDialog.dismiss();
        }
        if (null != soundWarnDialog && soundWarnDialog.isShowing()) {
            soundWarnDialog.dismiss();
        }

        // getRemoteDevice is reached only with a non-empty address, because the && chain stops at
        // the empty check.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final DeviceMmi mmi = dm.getDeviceMmi();

        // 接続中の端末の場合のみLED点滅と音を停止する
        if (!dispAddress.equals("")
                && dm.isBTConnected(adapter.getRemoteDevice(dispAddress))
                && mmi != null) {
            mmi.findMe(DeviceMmiConstants.FIND_ME_BLINK_OFF, DeviceMmiConstants.FIND_ME_RING_OFF,
                    DeviceMmiConstants.FIND_ME_BOTH);
        }

        // Cleared in every case, so later calls send no second off command until ringing starts
        // again.
        dispAddress = "";
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, matching the null check in onBindViewHolder.
        if(mData == null){
            return 0;
        }
        return mData.size();
    }

    /**
     * Rebinds all rows, so names, images and GPS presence are read again from storage.
     */
    public void updateDeviceList(){
        super.notifyDataSetChanged();
    }

}
