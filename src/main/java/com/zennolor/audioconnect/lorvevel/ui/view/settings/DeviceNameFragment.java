/*
 * Lets the user edit the nickname of the currently selected Bluetooth device. onResume resolves
 * the selected address and fills the text field with the stored nickname, falling back to the
 * system alias, then the device name, then the raw address. A Done menu item is hidden at first
 * and is shown only while the field is non-empty. Saving, from the menu or the keyboard's Done
 * action, passes the text to DeviceManager and updates the service notification. The keyboard
 * helpers switch the field's focusability, so it takes focus only after a click.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.NotificationManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.util.MyLogger;

public class DeviceNameFragment extends Fragment {

    private BluetoothManager mBluetoothManager;

    private String address;

    private EditText editTextNickname;

    /**
     * Text first shown in the field, picked by the fallback chain in onResume.
     */
    private String alias = null;

    /**
     * Remote device for the selected address; nickname saves use its address.
     */
    private BluetoothDevice connectingDevice;

    /**
     * Null until onCreateOptionsMenu runs; the text listeners and save paths call it without a
     * null check.
     */
    private MenuItem doneItem = null;

    private DataStore dataStore;

    public static Fragment getInstance() {
        return new DeviceNameFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateView:");
        // Needed for the fragment's onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_settings_device_name, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_device_name_actions, menu);
        // setVisible returns the item itself, so doneItem holds the Done entry already hidden.
        doneItem = menu.findItem(R.id.fragment_device_name_menu_done).setVisible(false);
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

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);

        // Converts 4dp to pixels for the elevation; at density 2.0 that is 8 pixels.
        actionBar.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4, getContext().getResources().getDisplayMetrics()));
        ((TextView) activity.findViewById(R.id.tvTitle)).setText(R.string.pref_title_device_name);
        actionBar.setDisplayHomeAsUpEnabled(true);
        dataStore = new DataStore(getContext());
        // Looked up before the permission check, so hideKeyboard in onPause has a field to work on
        // even when the rest of setup is skipped.
        editTextNickname = ((EditText) getActivity().findViewById(R.id.editTextNickname));

        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume: Bluetooth Permission was denied.");
            return;
        }

        mBluetoothManager = (BluetoothManager) getActivity().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        getActivity().getIntent();

        address = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        // An empty address means no device is selected; setup stops before any text or listener is
        // set.
        if (address.equals("")) {
            return;
        }
        connectingDevice = mBluetoothManager.getAdapter().getRemoteDevice(address);

        alias = dataStore.getNickname(address);
        if (alias == null || alias.isEmpty()) {
            // getAlias is looked up reflectively
            try {
                alias = (String) BluetoothDevice.class.getMethod("getAlias").invoke(connectingDevice);
            } catch (Exception e) {
                // Any reflection failure is only printed, and the chain falls through to the
                // device name.
                e.printStackTrace();
            }
        }

        if (alias == null || alias.isEmpty()) {
            alias = connectingDevice.getName();
        }

        // Example: no stored nickname, an empty alias and a null name leave the hardware address
        // as the shown text.
        if (alias == null || alias.isEmpty()) {
            alias = connectingDevice.getAddress();
        }

        editTextNickname.setText(alias);

        editTextNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the field shows Done only if it already holds text.
                doneItem.setVisible(!(editTextNickname.getText().toString().isEmpty()));
                showKeyboard(v);
            }
        });

        editTextNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled, but every action is consumed. Empty text saves
                // nothing and reopens the keyboard; in both branches the Done item is hidden
                // afterwards.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!(v.getText().toString().isEmpty())) {
                        hideKeyboard();
                        DeviceManager.getInstance().setDeviceNickname(connectingDevice.getAddress(), editTextNickname.getText().toString());
                        new NotificationManager().changeDispServiceNotification(connectingDevice.getAddress(), editTextNickname.getText().toString(), true, null);
                    } else {
                        showKeyboard(v);
                    }
                    doneItem.setVisible(false);
                }
                return true;
            }
        });

        // Added after setText, so loading the initial text does not trigger it and Done stays
        // hidden until the user edits.
        editTextNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                doneItem.setVisible(!(str.isEmpty()));
            }
        });
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        // Hides the keyboard and removes focus before the screen goes to the background.
        hideKeyboard();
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
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation pops the fragment back stack instead of finishing the activity.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.fragment_device_name_menu_done:
                onClickDone();
                break;
        }

        // The parent's result is returned for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    private void onClickDone() {
        // Same save steps as the keyboard's Done action, but empty text does nothing at all.
        if (!(editTextNickname.getText().toString().isEmpty())) {
            hideKeyboard();
            DeviceManager.getInstance().setDeviceNickname(connectingDevice.getAddress(), editTextNickname.getText().toString());
            new NotificationManager().changeDispServiceNotification(connectingDevice.getAddress(), editTextNickname.getText().toString(), true, null);
            doneItem.setVisible(false);
        }
    }

    private void showKeyboard(View v) {
        // hideKeyboard turns focusability off, so it has to be restored before focus can be
        // requested and the soft keyboard shown.
        editTextNickname.setFocusable(true);
        editTextNickname.setFocusableInTouchMode(true);
        editTextNickname.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS asks the keyboard to close unless it was opened explicitly by the user;
        // this relies on getView() not being null.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Making the field unfocusable stops it from taking focus again until the click listener
        // calls showKeyboard.
        editTextNickname.setFocusable(false);
        editTextNickname.setFocusableInTouchMode(false);
        editTextNickname.clearFocus();
    }

}
