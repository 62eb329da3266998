/*
 * Keeps one RFCOMM socket open at a time. connect() starts a reader thread that reports connection
 * state to the registered listeners and feeds the bytes it reads to the PacketParser; the parser
 * calls back into onFrameReceived and logToFile. sendCommand writes on the caller's thread, while
 * the response timers run on a separate daemon scheduler keyed by race id. The connected and
 * disconnecting flags are read across these threads, which is why they are volatile. Commands sent
 * before a connection is up are dropped, and registering a listener again under the same name
 * replaces the earlier one.
 */
package com.lorvevel.android.lib.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.transport.PacketParser.OnAncStatusListener;
import com.lorvevel.android.lib.transport.PacketParser.OnLorvevelRespTimeoutListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRaceGetBatteryListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRaceGetKeymapListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRaceGetOutsideCtrlListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRaceInitKeymapListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRacePacketListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRaceSetKeymapListener;
import com.lorvevel.android.lib.transport.connection.OnLorvevelConnStateListener;
import com.lorvevel.android.lib.util.Converter;
import com.lorvevel.android.lib.util.logger.LorvevelLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth SPP (RFCOMM) link to the earbuds. connect() opens the socket on its own thread,
 * which then stays to read frames into the PacketParser. When the earbuds drop the link (a role
 * switch, a restart after a setting or a firmware commit) it tries once to connect again. Each
 * command sent as type 0x5A arms a response timer for its race id; a response or indication with
 * that id disarms it, and when it runs out every OnLorvevelRespTimeoutListener is told.
 */
public class LorvevelLink {
	private static final String TAG = "LorvevelLink";
	/**
	 * The well-known Serial Port Profile service class UUID, used to find the RFCOMM channel on
	 * the earbuds.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final long RESP_TIMEOUT_MS = 3000;

	private final Context mContext;
	private final PacketParser mPacketParser = new PacketParser(this);
	private final ConcurrentHashMap<String, OnLorvevelConnStateListener> mConnStateListeners = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, OnLorvevelRespTimeoutListener> mRespTimeoutListeners = new ConcurrentHashMap<>();
	/**
	 * Holds at most one pending timer per 16-bit race id, so a second command with the same id
	 * replaces the first command's timer.
	 */
	private final ConcurrentHashMap<Integer, ScheduledFuture<?>> mRespTimers = new ConcurrentHashMap<>();
	/**
	 * A single daemon thread runs every timeout in turn and does not keep the process alive.
	 */
	private final ScheduledExecutorService mTimerExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, TAG + "-timer");
		t.setDaemon(true);
		return t;
	});

	private BluetoothSocket mSocket;
	private OutputStream mOutputStream;
	private volatile boolean mIsConnected = false;
	/**
	 * Set by disconnect() so that when the reader thread's read ends because the socket was
	 * closed, it does not treat that as a drop and reconnect.
	 */
	private volatile boolean mIsDisconnecting = false;

	public LorvevelLink(Context context) {
		mContext = context;
	}

	public void connect(final String bdAddress) {
		// Cleared first so that a link opened after a disconnect() can again reconnect on its own.
		mIsDisconnecting = false;
		for (OnLorvevelConnStateListener l : mConnStateListeners.values()) {
			l.OnConnecting();
		}
		// The blocking socket connect and the reads run off the caller's thread.
		Thread thread = new Thread(() -> connectAndRead(bdAddress), TAG + "-" + bdAddress);
		thread.setDaemon(true);
		thread.start();
	}

	private void connectAndRead(String bdAddress) {
		InputStream in;
		try {
			BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
			mSocket = adapter.getRemoteDevice(bdAddress).createRfcommSocketToServiceRecord(SPP_UUID);
			// Blocks until the link is up; any failure lands in the catch below, is reported as
			// OnConnectionTimeout, and is not retried.
			mSocket.connect();
			in = mSocket.getInputStream();
			mOutputStream = mSocket.getOutputStream();
		} catch (IOException | SecurityException e) {
			logToFile(TAG, "connect failed: " + e);
			closeSocket();
			for (OnLorvevelConnStateListener l : mConnStateListeners.values()) {
				l.OnConnectionTimeout();
			}
			return;
		}
		// The parser is reset before the link counts as connected, so leftover bytes from the
		// previous link cannot join the first frame of this one.
		mPacketParser.reset();
		mIsConnected = true;
		logToFile(TAG, "connected: " + bdAddress);
		for (OnLorvevelConnStateListener l : mConnStateListeners.values()) {
			l.OnConnected("SPP");
		}

		byte[] buf = new byte[1024];
		try {
			int n;
			// read returns -1 at end of stream and throws once the socket is closed; either way
			// the loop exits.
			while ((n = in.read(buf)) != -1) {
				mPacketParser.parse(buf, n);
			}
		} catch (IOException e) {
			logToFile(TAG, "read ended: " + e);
		}
		// Only an unrequested drop reaches this block, because disconnect() sets mIsDisconnecting
		// and closeSocket clears mIsConnected. The new connect() starts a fresh thread while this
		// one ends. If that attempt fails, connectAndRead returns, so there is one attempt per
		// drop.
		if (mIsConnected && !mIsDisconnecting) {
			closeSocket();
			for (OnLorvevelConnStateListener l : mConnStateListeners.values()) {
				l.OnUnexpectedDisconnected();
			}
			for (OnLorvevelConnStateListener l : mConnStateListeners.values()) {
				l.OnDisconnected();
			}
			connect(bdAddress);
		}
	}

	/**
	 * The flag is set before the socket is closed, so the reader thread sees it once its blocking
	 * read throws.
	 */
	public void disconnect() {
		mIsDisconnecting = true;
		for (OnLorvevelConnStateListener l : mConnStateListeners.values()) {
			l.OnDisConnecting();
		}
		closeSocket();
		for (OnLorvevelConnStateListener l : mConnStateListeners.values()) {
			l.OnDisconnected();
		}
	}

	/**
	 * Cancels every pending timer so that no timeout fires for a closed link; cancel(false) does
	 * not interrupt a timeout that is already running.
	 */
	private void closeSocket() {
		mIsConnected = false;
		for (ScheduledFuture<?> f : mRespTimers.values()) {
			f.cancel(false);
		}
		mRespTimers.clear();
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			logToFile(TAG, "close failed: " + e);
		}
	}

	public boolean isConnected() {
		return mIsConnected;
	}

	public void sendCommand(byte[] raw) {
		if (!mIsConnected) {
			logToFile(TAG, "not connected, dropped: " + Converter.byte2HexStr(raw));
			return;
		}
		// Byte 1 is the type and bytes 4–5 are the race id, low byte first. With 0x01 and 0x09 at
		// bytes 4–5, the id is 0x01 | 0x09 << 8 = 0x0901. The timer is armed before the write, so
		// even a fast reply finds it.
		if (raw.length > 5 && raw[1] == RacePacket.TYPE_CMD_EXPECTS_RESPONSE) {
			final int raceId = (raw[4] & 0xFF) | ((raw[5] & 0xFF) << 8);
			ScheduledFuture<?> old = mRespTimers.put(raceId, mTimerExecutor.schedule(() -> onRespTimeout(raceId), RESP_TIMEOUT_MS, TimeUnit.MILLISECONDS));
			if (old != null) {
				old.cancel(false);
			}
		}
		logToFile(TAG, "tx: " + Converter.byte2HexStr(raw));
		try {
			// Locking on this keeps writes from several threads from interleaving the bytes of two
			// frames.
			synchronized (this) {
				mOutputStream.write(raw);
				mOutputStream.flush();
			}
		} catch (IOException e) {
			// The write failure is only logged; the timer armed above still runs and reports a
			// timeout.
			logToFile(TAG, "write failed: " + e);
		}
	}

	/**
	 * Returns true when the frame answers a command still waiting for its response.
	 */
	boolean onFrameReceived(int raceId, byte type) {
		if (type != RacePacket.TYPE_RESPONSE && type != RacePacket.TYPE_INDICATION) {
			return false;
		}
		// The first matching frame claims the timer. Later frames with the same id return false,
		// so PacketParser treats later indications as unsolicited.
		ScheduledFuture<?> timer = mRespTimers.remove(raceId);
		if (timer == null) {
			return false;
		}
		timer.cancel(false);
		return true;
	}

	/**
	 * Runs on the timer thread, so timeout listeners are called on that thread.
	 */
	private void onRespTimeout(int raceId) {
		mRespTimers.remove(raceId);
		logToFile(TAG, "response timeout, race id: " + raceId);
		for (OnLorvevelRespTimeoutListener l : mRespTimeoutListeners.values()) {
			l.OnRespTimeout();
		}
	}

	public void logToFile(String tag, String msg) {
		// Every message is logged at debug level, errors included; PacketParser logs through here
		// too.
		LorvevelLogger.getInstance().debugLog(LorvevelLogger.ERRLEVEL_DEBUG, tag, msg);
	}

	public void registerOnConnStateListener(String name, OnLorvevelConnStateListener l) {
		mConnStateListeners.put(name, l);
	}

	public void registerOnRespTimeoutListener(String name, OnLorvevelRespTimeoutListener l) {
		mRespTimeoutListeners.put(name, l);
	}

	/**
	 * These methods write straight into the parser's package-private listener maps.
	 */
	public void registerOnRacePacketListener(String name, OnRacePacketListener l) {
		mPacketParser.mRacePacketListeners.put(name, l);
	}

	public void regsterOnGetOutsideCtrl(String name, OnRaceGetOutsideCtrlListener l) {
		mPacketParser.mOutsideCtrlListeners.put(name, l);
	}

	public void registerOnGetBattery(String name, OnRaceGetBatteryListener l) {
		mPacketParser.mBatteryListeners.put(name, l);
	}

	public void registerOnGetKeymap(String name, OnRaceGetKeymapListener l) {
		mPacketParser.mGetKeymapListeners.put(name, l);
	}

	public void registerOnSetKeymap(String name, OnRaceSetKeymapListener l) {
		mPacketParser.mSetKeymapListeners.put(name, l);
	}

	public void registerOnInitKeymap(String name, OnRaceInitKeymapListener l) {
		mPacketParser.mInitKeymapListeners.put(name, l);
	}

	public void registerOnAncStatus(String name, OnAncStatusListener l) {
		mPacketParser.mAncStatusListeners.put(name, l);
	}
}
