/*
 * Replaces the base class's headset defaults with the A2DP profile and its connection and playing
 * broadcasts; these fields must be set before open() reads them.
 */
package jp.melvalia.lib.baristacore.service;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * The A2DP profile: audio is on while the device is playing.
 */
public abstract class A2dpProfileLink extends ProfileConnectionBase {

    public A2dpProfileLink(Context context) {
        super(context);
        profile = BluetoothProfile.A2DP;
        connectionAction = BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED;
        audioAction = BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED;
        audioOnState = BluetoothA2dp.STATE_PLAYING;
    }
}
