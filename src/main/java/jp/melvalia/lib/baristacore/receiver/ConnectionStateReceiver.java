package jp.melvalia.lib.baristacore.receiver;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import jp.melvalia.lib.baristacore.service.BluetoothLink;
import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Receives all state based events.<br><br>
 *
 * Intend action:
 * <ul>
 * <li>{@link BluetoothAdapter#ACTION_STATE_CHANGED}</li>
 * <li>jp.melvalia.barista.ACTION_A2DP_SERVICE</li>
 * <li>jp.melvalia.barista.ACTION_A2DP_CONNECTION</li>
 * <li>jp.melvalia.barista.ACTION_A2DP_AUDIO</li>
 * <li>jp.melvalia.barista.ACTION_HEADSET_SERVICE</li>
 * <li>jp.melvalia.barista.ACTION_HEADSET_CONNECTION</li>
 * <li>jp.melvalia.barista.ACTION_HEADSET_AUDIO</li>
 * <li>jp.melvalia.lib.baristacore.gaia.action.CONNECTION_STATE_CHANGED</li>
 * <li>jp.melvalia.lib.baristacore.gaia.action.SESSION_STATE_CHANGED_</li>
 * </ul>
 *
 */
public class ConnectionStateReceiver extends BroadcastReceiver {

	private static final String TAG = "ConnectionStateReceiver";
	

	/**
	 * Callback events
	 */
	public interface Listener {
		
		/**
		 * Bluetooth has been enabled
		 */
		public void onBluetoothEnabled();

		/**
		 * Bluetooth has been disabled
		 */
		public void onBluetoothDisabled();

		/**
		 * A2DP profle available
		 * @param proxy proxy
		 */
		public void onBluetoothAudioAvailable(BluetoothA2dp proxy);

		/**
		 * A2DP profile unavailable
		 * @param proxy proxy
		 */
		public void onBluetoothAudioUnavailable(BluetoothA2dp proxy);

		/**
		 * A2DP connected
		 * @param device device
		 */
		public void onBluetoothAudioConnected(BluetoothDevice device);

		/**
		 * A2DP disconnected
		 * @param device device
		 */
		public void onBluetoothAudioDisconnected(BluetoothDevice device);

		/**
		 * A2DP started playing
		 * @param device device
		 */
		public void onBluetoothAudioStartPlaying(BluetoothDevice device);

		/**
		 * A2DP stopped playing
		 * @param device device
		 */
		public void onBluetoothAudioStopPlaying(BluetoothDevice device);

		/**
		 * Headset profle available
		 * @param proxy proxy
		 */
		public void onBluetoothHeadsetAvailable(BluetoothHeadset proxy);

		/**
		 * Headset profile unavailable
		 * @param proxy proxy
		 */
		public void onBluetoothHeadsetUnavailable(BluetoothHeadset proxy);

		/**
		 * Headset connected
		 * @param device device
		 */
		public void onBluetoothHeadsetConnected(BluetoothDevice device);

		/**
		 * Headset disconnected
		 * @param device device
		 */
		public void onBluetoothHeadsetDisconnected(BluetoothDevice device);

		/**
		 * Headset session opened
		 * @param device device
		 */
		public void onBluetoothHeadsetSessionOpened(BluetoothDevice device);

		/**
		 * Headset session closed
		 * @param device device
		 */
		public void onBluetoothHeadsetSessionClosed(BluetoothDevice device);

		/**
		 * GAIA connected
		 * @param device device
		 */
		public void onGaiaConnected(BluetoothDevice device);

		/**
		 * GAIA disconnected
		 * @param device device
		 */
		public void onGaiaDisconnected(BluetoothDevice device);

		/**
		 * GAIA session opened
		 */
		public void onGaiaSessionOpened();

	}
	
	/**
	 * May be null. Every callback is guarded, and events are still logged and consumed without
	 * one.
	 */
	private Listener	listener;

	/**
	 * Constructor without a listener
	 */
	public ConnectionStateReceiver() {
	}

	/**
	 * Constructor with a listener
	 * @param listener optional listener, may be null
	 */
	public ConnectionStateReceiver(Listener listener) {
		this.listener = listener;
	}

	/**
	 * ConnectionState for special action filtering
	 *
	 * @return	  ConnectionStateReceiver相関アクションの IntentFilter
	 */
	public static IntentFilter getActionFilter() {
		// Every action the dispatchers compare against must also be added here, or the receiver
		// never gets it when registered with this filter.
		final IntentFilter result = new IntentFilter();
		
		// バリスタコアからの接続状況変化アクション
		result.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		result.addAction("jp.melvalia.barista.ACTION_A2DP_SERVICE");
		result.addAction("jp.melvalia.barista.ACTION_A2DP_CONNECTION");
		result.addAction("jp.melvalia.barista.ACTION_A2DP_AUDIO");
		result.addAction("jp.melvalia.barista.ACTION_HEADSET_SERVICE");
		result.addAction("jp.melvalia.barista.ACTION_HEADSET_CONNECTION");
		result.addAction("jp.melvalia.barista.ACTION_HEADSET_AUDIO");
		
		// GAIAからの接続状況変化アクション
		result.addAction("jp.melvalia.lib.baristacore.gaia.action.CONNECTION_STATE_CHANGED");
		// The trailing underscore is part of the action string and must match dispatchGaiaEvent
		// exactly.
		result.addAction("jp.melvalia.lib.baristacore.gaia.action.SESSION_STATE_CHANGED_");

		return result;
	}

	/**
	 * Dispatch an adapter on/off event
	 * @param action action intent
	 * @param extra extra Bundle
	 * @return always false, so the event is passed on to the other dispatchers
	 */
	private boolean dispatchAdapterStateEvent(String action, Bundle extra) {
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// ERROR is the default, so a missing state extra lands in the ERROR case.
			final int state = extra.getInt(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			final String stateString;
			Utils.LogDebug(TAG, "state: " + state);
			switch (state) {
				case BluetoothAdapter.STATE_OFF: {
					stateString = "Bluetooth off";
					Utils.LogDebug(TAG, stateString);

					if (listener != null) {
						listener.onBluetoothDisabled();
					}
					break;
				}
				// Transitional states are only logged; listeners hear only the final on or off
				// state.
				case BluetoothAdapter.STATE_TURNING_OFF: {
					stateString = "Turning Bluetooth off...";
					Utils.LogDebug(TAG, stateString);
					break;
				}
				case BluetoothAdapter.STATE_ON: {
					stateString = "Bluetooth on";
					Utils.LogDebug(TAG, stateString);

					if (listener != null) {
						listener.onBluetoothEnabled();
					}
					break;
				}
				case BluetoothAdapter.STATE_TURNING_ON: {
					stateString = "Turning Bluetooth on...";
					Utils.LogDebug(TAG, stateString);
					break;
				}
				case BluetoothAdapter.ERROR: {
					// the state extra was missing
					stateString = "error";
					Utils.LogDebug(TAG, stateString);
					break;
				}
				// Unknown states fall through to the same false result as every other path.
				default:
					return false;
			}
		}

		// Also reached for every action that is not an adapter state change.
		return false;
	}

	/**
	 * Dispatch an A2DP event
	 * @param action action intent
	 * @param extra extra Bundle
	 * @return true if the event is filtered. False if the event did not match
	 */
	private boolean dispatchA2dpEvent(String action, Bundle extra) {
		// With no listener this returns false, so the action is still offered to the headset and
		// GAIA dispatchers, which only log it.
		if (listener == null) {
			return false;
		}
		final BluetoothDevice device = extra.getParcelable("jp.melvalia.barista.EXTRA_DEVICE");

		if (action.equals("jp.melvalia.barista.ACTION_A2DP_SERVICE")) {
			// getBoolean returns false for a missing key, so an event without this extra is
			// reported as unavailable. The same default turns a missing connected or streamed flag
			// into disconnected or stopped.
			if (extra.getBoolean("jp.melvalia.barista.EXTRA_SERVICE_AVAILABLE")) {
				// The proxy comes from the BluetoothLink singleton, not from the intent.
				listener.onBluetoothAudioAvailable(BluetoothLink.getInstance().getA2dpProfile());
			} else {
				listener.onBluetoothAudioUnavailable(BluetoothLink.getInstance().getA2dpProfile());
			}
		} else if (action.equals("jp.melvalia.barista.ACTION_A2DP_CONNECTION")) {
			// A matching action with no device is still consumed: nothing is called and true is
			// returned.
			if (device != null) {
				if (extra.getBoolean("jp.melvalia.barista.EXTRA_CONNECTION_CONNECTED")) {
					listener.onBluetoothAudioConnected(device);
				} else {
					listener.onBluetoothAudioDisconnected(device);
				}
			}
		} else if (action.equals("jp.melvalia.barista.ACTION_A2DP_AUDIO")) {
			if (device != null) {
				if (extra.getBoolean("jp.melvalia.barista.EXTRA_AUDIO_STREAMED")) {
					listener.onBluetoothAudioStartPlaying(device);
				} else {
					listener.onBluetoothAudioStopPlaying(device);
				}
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Dispatch a headset event
	 * @param action action intent
	 * @param extra extra Bundle
	 * @return true if the event is filtered. False if the event did not match
	 */
	private boolean dispatchHeadsetEvent(String action, Bundle extra) {
		if (listener == null) {
			return false;
		}
		// The device is read before the action is known, so it is fetched even for service events
		// that never use it.
		final BluetoothDevice device = extra.getParcelable("jp.melvalia.barista.EXTRA_DEVICE");

		if (action.equals("jp.melvalia.barista.ACTION_HEADSET_SERVICE")) {
			if (extra.getBoolean("jp.melvalia.barista.EXTRA_SERVICE_AVAILABLE")) {
				listener.onBluetoothHeadsetAvailable(BluetoothLink.getInstance().getHeadsetProfile());
			} else {
				listener.onBluetoothHeadsetUnavailable(BluetoothLink.getInstance().getHeadsetProfile());
			}
		} else if (action.equals("jp.melvalia.barista.ACTION_HEADSET_CONNECTION")) {
			if (device != null) {
				if (extra.getBoolean("jp.melvalia.barista.EXTRA_CONNECTION_CONNECTED")) {
					listener.onBluetoothHeadsetConnected(device);
				} else {
					listener.onBluetoothHeadsetDisconnected(device);
				}
			}
		} else if (action.equals("jp.melvalia.barista.ACTION_HEADSET_AUDIO")) {
			if (device != null) {
				if (extra.getBoolean("jp.melvalia.barista.EXTRA_AUDIO_STREAMED")) {
					listener.onBluetoothHeadsetSessionOpened(device);
				} else {
					listener.onBluetoothHeadsetSessionClosed(device);
				}
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Dispatch a GAIA event
	 * @param action action intent
	 * @param extra extra Bundle
	 * @return true if the event is filtered. False if the event did not match
	 */
	private boolean dispatchGaiaEvent(String action, Bundle extra) {
		// 0: disconnected, 1: connecting, 2: connected, 3: disconnecting
		final int state = extra.getInt("jp.melvalia.lib.baristacore.gaia.extra.STATE");
		final boolean filtered;

		if (action.equals("jp.melvalia.lib.baristacore.gaia.action.CONNECTION_STATE_CHANGED")) {
			Utils.LogDebug(TAG, "BluetoothGaia.ACTION_CONNECTION_STATE_CHANGED: " + ((state == BluetoothProfile.STATE_CONNECTED) ? "CONNECTED" :
																					  ((state == BluetoothProfile.STATE_CONNECTING) ? "CONNECTING" :
																					   ((state == BluetoothProfile.STATE_DISCONNECTED) ? "DISCONNECTED" :
																						((state == BluetoothProfile.STATE_DISCONNECTING) ? "DISCONNECTING" : "Unknown")
																					   )
																					  )
																			 ));
			filtered = true;
			// GAIA intents carry the device under the platform EXTRA_DEVICE key, not the barista
			// key used by the A2DP and headset events.
			final BluetoothDevice device = extra.getParcelable(BluetoothDevice.EXTRA_DEVICE);

			if (device != null && listener != null) {
				// getInt returns 0 when the state extra is missing, so such an event is reported
				// as a disconnect. States 1 and 3 are only logged.
				if (state == BluetoothProfile.STATE_CONNECTED) {
					listener.onGaiaConnected(device);
				} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
					listener.onGaiaDisconnected(device);
				}
			}
		} else if (action.equals("jp.melvalia.lib.baristacore.gaia.action.SESSION_STATE_CHANGED_")) {
			Utils.LogDebug(TAG, "BluetoothGaia.ACTION_SESSION_STATE_CHANGED");
			// Both GAIA actions count as handled even when no listener is set.
			filtered = true;

			// 1: session opened
			if (state == 1 && listener != null) {
				// Other session states, including a closed session, produce no callback.
				listener.onGaiaSessionOpened();
			}
		} else {
			filtered = false;
		}

		return filtered;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Utils.LogDebug(TAG, "onReceive");
		final String action = intent.getAction();
		final Bundle extra = intent.getExtras();

		// Intents without extras are dropped here, so a state change broadcast with no Bundle
		// reaches no listener at all.
		if ((action == null) || (extra == null)) {
			return;
		}

		Utils.LogDebug(TAG, "onReceive action: " + action);

		// The adapter dispatcher always returns false, so every action falls through to the A2DP,
		// headset and GAIA dispatchers in turn. The first one that returns true ends the chain.
		if (dispatchAdapterStateEvent(action, extra)) {
		} else if (dispatchA2dpEvent(action, extra)) {
		} else if (dispatchHeadsetEvent(action, extra)) {
		} else if (dispatchGaiaEvent(action, extra)) {
		}
	}
}
