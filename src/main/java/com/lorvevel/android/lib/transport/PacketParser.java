package com.lorvevel.android.lib.transport;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.util.Converter;
import com.lorvevel.android.lib.util.Keymap;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Splits the bytes read from the link into RACE frames and hands them to the listeners. Every frame
 * goes to the OnRacePacketListeners with its race type. An indication that does not answer a
 * command in flight is also decoded for the listener of its kind (outside control, keymap,
 * battery, ANC status). Bytes that do not start a frame (wrong channel or type) and frames with an
 * impossible length are skipped one byte at a time until a frame start is found again.
 */
public class PacketParser {
	private static final String TAG = "PacketParser";
	/** Largest length field accepted; longer ones are taken as line noise. */
	static final int MAX_FRAME_LEN = 4096;

	static final int RACE_GET_OUTSIDE_CTRL = 0x000A;
	static final int RACE_GET_KEYMAP = 0x0019;
	static final int RACE_SET_KEYMAP = 0x001A;
	static final int RACE_INIT_KEYMAP = 0x001B;
	static final int RACE_GET_PARAM = 0x0901;
	static final int PARAM_ANC_STATUS = 5;
	static final int RACE_TWS_GET_BATTERY = 0x0CD6;

	public interface OnRacePacketListener {
		void handleRespOrInd(int raceId, byte[] body, int raceType);
	}

	public interface OnLorvevelRespTimeoutListener {
		void OnRespTimeout();
	}

	public interface OnRaceGetOutsideCtrlListener {
		void OnGetOutsideCtrl(byte type, byte feature, byte value);
	}

	public interface OnRaceGetBatteryListener {
		void OnGetBattery(byte agentOrClient, byte battery);
	}

	public interface OnRaceGetKeymapListener {
		void OnGetKeymap(byte status, int raceType, byte leftOrRight, byte actionType, Keymap music, Keymap incomingCall, Keymap talking);
	}

	public interface OnRaceSetKeymapListener {
		void OnSetKeymap(byte status, int raceType, byte leftOrRight);
	}

	public interface OnRaceInitKeymapListener {
		void OnInitKeymap(byte status, int raceType, byte leftOrRight);
	}

	public interface OnAncStatusListener {
		void OnGetAncStatus(byte ancStatus);
	}

	private final LorvevelLink mLink;
	private byte[] mBuf = new byte[1024];
	private int mBufLen = 0;

	final ConcurrentHashMap<String, OnRacePacketListener> mRacePacketListeners = new ConcurrentHashMap<>();
	final ConcurrentHashMap<String, OnRaceGetOutsideCtrlListener> mOutsideCtrlListeners = new ConcurrentHashMap<>();
	final ConcurrentHashMap<String, OnRaceGetBatteryListener> mBatteryListeners = new ConcurrentHashMap<>();
	final ConcurrentHashMap<String, OnRaceGetKeymapListener> mGetKeymapListeners = new ConcurrentHashMap<>();
	final ConcurrentHashMap<String, OnRaceSetKeymapListener> mSetKeymapListeners = new ConcurrentHashMap<>();
	final ConcurrentHashMap<String, OnRaceInitKeymapListener> mInitKeymapListeners = new ConcurrentHashMap<>();
	final ConcurrentHashMap<String, OnAncStatusListener> mAncStatusListeners = new ConcurrentHashMap<>();

	PacketParser(LorvevelLink link) {
		mLink = link;
	}

	/**
	 * Takes the next bytes read from the link; a frame may be split over several reads.
	 */
	synchronized void parse(byte[] data, int length) {
		if (mBufLen + length > mBuf.length) {
			mBuf = Arrays.copyOf(mBuf, Math.max(mBuf.length * 2, mBufLen + length));
		}
		System.arraycopy(data, 0, mBuf, mBufLen, length);
		mBufLen += length;

		while (mBufLen >= RacePacket.HEADER_LEN) {
			byte type = mBuf[1];
			if (mBuf[0] != RacePacket.START_CHANNEL_BYTE
					|| type < RacePacket.TYPE_CMD_EXPECTS_RESPONSE || type > RacePacket.TYPE_INDICATION) {
				mLink.logToFile(TAG, "wrong channel or type, skipped: " + Converter.byte2HexStr(mBuf[0]));
				consume(1);
				continue;
			}
			int len = (mBuf[2] & 0xFF) | ((mBuf[3] & 0xFF) << 8);
			if (len < 2 || len > MAX_FRAME_LEN) {
				mLink.logToFile(TAG, "bad length " + len + ", skipped");
				consume(1);
				continue;
			}
			if (mBufLen < RacePacket.HEADER_LEN + len) {
				return;
			}
			byte[] frame = Arrays.copyOf(mBuf, RacePacket.HEADER_LEN + len);
			consume(frame.length);
			dispatch(frame);
		}
	}

	/**
	 * Drops the bytes of a frame left unfinished by the last connection; a new one starts with a new frame.
	 */
	synchronized void reset() {
		mBufLen = 0;
	}

	private void consume(int n) {
		System.arraycopy(mBuf, n, mBuf, 0, mBufLen - n);
		mBufLen -= n;
	}

	private void dispatch(byte[] frame) {
		int raceId = (frame[4] & 0xFF) | ((frame[5] & 0xFF) << 8);
		byte type = frame[1];
		mLink.logToFile(TAG, "rx: " + Converter.byte2HexStr(frame));
		boolean answersPending = mLink.onFrameReceived(raceId, type);

		if (type == RacePacket.TYPE_INDICATION && !answersPending) {
			dispatchIndication(raceId, frame);
		}
		for (OnRacePacketListener l : mRacePacketListeners.values()) {
			l.handleRespOrInd(raceId, frame, type);
		}
	}

	private void dispatchIndication(int raceId, byte[] f) {
		int type = RacePacket.TYPE_INDICATION;
		if (raceId == RACE_GET_OUTSIDE_CTRL && f.length >= 10) {
			for (OnRaceGetOutsideCtrlListener l : mOutsideCtrlListeners.values()) {
				l.OnGetOutsideCtrl(f[7], f[8], f[9]);
			}
		} else if (raceId == RACE_GET_KEYMAP && f.length >= 21) {
			for (OnRaceGetKeymapListener l : mGetKeymapListeners.values()) {
				l.OnGetKeymap(f[6], type, f[7], f[8], keymap(f, 9), keymap(f, 13), keymap(f, 17));
			}
		} else if (raceId == RACE_SET_KEYMAP && f.length >= 8) {
			for (OnRaceSetKeymapListener l : mSetKeymapListeners.values()) {
				l.OnSetKeymap(f[6], type, f[7]);
			}
		} else if (raceId == RACE_INIT_KEYMAP && f.length >= 8) {
			for (OnRaceInitKeymapListener l : mInitKeymapListeners.values()) {
				l.OnInitKeymap(f[6], type, f[7]);
			}
		} else if (raceId == RACE_TWS_GET_BATTERY && f.length >= 9 && f[6] == 0) {
			for (OnRaceGetBatteryListener l : mBatteryListeners.values()) {
				l.OnGetBattery(f[7], f[8]);
			}
		} else if (raceId == RACE_GET_PARAM && f.length >= 10 && f[6] == PARAM_ANC_STATUS && f[7] == 0 && f[8] == 0) {
			for (OnAncStatusListener l : mAncStatusListeners.values()) {
				l.OnGetAncStatus(f[9]);
			}
		}
	}

	private static Keymap keymap(byte[] f, int offset) {
		Keymap k = new Keymap();
		k.setShortClick(f[offset]);
		k.setDoubleClick(f[offset + 1]);
		k.setTripleClick(f[offset + 2]);
		k.setLongPress(f[offset + 3]);
		return k;
	}
}
