package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import hoststub.HostA2dp;

/**
 * Stand-in for a pair of "lorvevel" true-wireless earbuds, which this machine does not have. It sits
 * behind the SPP socket that Robolectric's ShadowBluetoothDevice hands out, reads the RACE frames the
 * library writes, answers them from the settings it keeps (so a later read returns what was set),
 * and reports battery levels. The agent (the earbud on the link) answers for both; a command relayed
 * to the partner is answered from the same settings.
 * <p>
 * For a firmware update each earbud has a FOTA partition, a FOTA state word and a firmware version.
 * The agent answers the partition query, SHA256 over a range of either partition, erase of a block
 * on both, page program of its own partition, the state words, and the commit: an earbud whose
 * state is 0x0311 (transferred) then runs the image in its partition, whose first bytes are the
 * version text. A role switch swaps everything of the two earbuds, and the link drops: the new
 * agent takes the next connection.
 * <p>
 * The earbuds take each new SPP connection the phone opens. They restart after the A2DP option
 * (0x0011) or the assistant (0x0009) is set and after a FOTA commit: the link drops, the host's
 * A2DP link drops and comes back (HostA2dp.relink; after offAtRestart it stays down: they are
 * switched off then), and the outside control falls back to the one last fixed (0x0030). The codec
 * they report (0x0012) follows the A2DP option: SBC at a low bit rate for connection priority, else
 * the run's codec (-Dcodec=SBC|AAC, SBC when not given).
 * <p>
 * With answerAfter they answer on the phone's clock, as a radio link does, and end() switches them
 * off for good at the end of a run.
 */
public class LorvevelEarbuds {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int RACE_GET_KEYMAP = 0x0019, RACE_SET_KEYMAP = 0x001A, RACE_INIT_KEYMAP = 0x001B;
	private static final int RACE_SET_PARAM = 0x0900, RACE_GET_PARAM = 0x0901;
	private static final int RACE_NV_READ = 0x0A00, RACE_NV_WRITE = 0x0A01;
	private static final int RACE_AGENT_CHANNEL = 0x0CD4, RACE_ROLE_SWITCH = 0x0CD5, RACE_BATTERY = 0x0CD6;
	private static final int RACE_AVA_DST = 0x0D00, RACE_RELAY = 0x0D01, RACE_ANC = 0x0E06;
	private static final int RACE_FIND_ME_STATE = 0x2C00, RACE_FIND_ME = 0x2C01;
	private static final int RACE_FOTA_STOP = 0x1C03, RACE_FOTA_START = 0x1C08, RACE_FOTA_QUERY_PARTITION = 0x1C10;
	private static final int RACE_FOTA_START_TRANSACTION = 0x1C11, RACE_FOTA_QUERY_STATE = 0x1C12, RACE_FOTA_WRITE_STATE = 0x1C13;
	private static final int RACE_FOTA_TWS_COMMIT = 0x1C14, RACE_FOTA_GET_VERSION = 0x1C15, RACE_FOTA_ACTIVE_PREPARATION = 0x1C16;
	private static final int RACE_STORAGE_SHA256 = 0x0431, RACE_STORAGE_ERASE = 0x0432, RACE_STORAGE_PAGE_PROGRAM = 0x0402;
	private static final int FOTA_PARTITION_ADDR = 0x00200000, FOTA_PARTITION_LEN = 0x10000, STATE_NONE = 0xFFFF;
	private static final int RACE_SET_ASSISTANT = 0x0009, RACE_GET_A2DP_OPTION = 0x0010, RACE_SET_A2DP_OPTION = 0x0011;
	private static final int RACE_GET_CODEC_INFO = 0x0012, RACE_GET_OUTSIDE_CTRL = 0x000A, RACE_FIX_OUTSIDE_CTRL = 0x0030;
	private static final int PARAM_PEQ_DATA = 1, RESTART_MS = 1000, END_MS = 10000;
	/**
	 * Each side's key map: music (tap, double, triple, long press), incoming call (tap, -, -, long
	 * press), talking (-, double, triple, long press), in the app's key-mapping values.
	 */
	private static final byte[][] DEFAULT_KEYMAPS = {
			{0x10, 0x12, 0x11, 0x23, 0x30, 0, 0, 0x31, 0, 0x13, 0, 0x40},
			{0x10, 0x12, 0x11, 0x25, 0x30, 0, 0, 0x31, 0, 0x14, 0, 0x40}};
	/** the plain setters: set id to get id of the setting it writes */
	private static final int[][] SETTERS = {{0x03, 0x02}, {0x05, 0x04}, {0x07, 0x06}, {0x09, 0x08}, {0x0B, 0x0A},
			{0x11, 0x10}, {0x14, 0x13}, {0x16, 0x15}, {0x18, 0x17}};

	/** the link in use, for reports */
	private volatile OutputStream mToPhone;
	private final Map<Integer, byte[]> mSettings = new HashMap<>();
	private final Map<Integer, byte[]> mParams = new HashMap<>();
	private final Map<Integer, byte[]> mNv = new HashMap<>();
	private final Map<Integer, byte[]> mPeqUiData = new HashMap<>();
	private final Map<Integer, byte[]> mPeqCoef = new HashMap<>();
	private final byte[][] mKeymaps = {DEFAULT_KEYMAPS[0].clone(), DEFAULT_KEYMAPS[1].clone()};
	private byte[] mFixedOutsideCtrl;
	private final boolean mAac = "AAC".equalsIgnoreCase(System.getProperty("codec"));
	private byte[] mPeqRealtime = new byte[] {0};
	private final int[] mBattery = {80, 70};
	private volatile int mCommandsToIgnore = 0;
	private volatile byte mFindMeRing = 0, mFindMeBlink = 0, mFindMeTarget = 0;
	private boolean mAgentIsRight = true;
	private final String mAddress;
	/** index 0 the agent's, 1 the partner's */
	private byte[][] mPartitions = {new byte[FOTA_PARTITION_LEN], new byte[FOTA_PARTITION_LEN]};
	private int[] mFotaStates = {STATE_NONE, STATE_NONE};
	private String[] mVersions = {"01.00", "01.00"};
	private volatile boolean mCorruptNextPage = false;
	private volatile int mAnswerDelayMs = 0;
	/** the radio: answers wait on the phone's main looper until their time on its clock */
	private final Handler mRadio = new Handler(Looper.getMainLooper());
	/**
	 * the earbuds' threads, the link the phone took last (dropped by them or not) and the socket of
	 * its next connection, under mThreads
	 */
	private final List<Thread> mThreads = new ArrayList<>();
	private BluetoothSocket mLink, mNext;
	private boolean mDropped;
	private volatile boolean mEnded;
	/** set by an answer: the link drops after it is sent, and with a restart the A2DP link too */
	private boolean mDropLink, mRestart;
	/** switched off as they next restart: the host's A2DP link does not come back */
	private volatile boolean mOffAtRestart;

	/**
	 * Puts the earbuds behind the socket the library will open to this address.
	 */
	public static LorvevelEarbuds attach(String address) throws IOException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		return new LorvevelEarbuds(address);
	}

	private LorvevelEarbuds(String address) throws IOException {
		mAddress = address;
		mSettings.put(0x0000, new byte[] {0x20, 0x00, 0x00, 0x3F, 0, 0, 0, 0}); // model id, feature bits
		mSettings.put(0x0002, new byte[] {0x0B});
		mSettings.put(0x0004, new byte[] {0x01});
		mSettings.put(0x0006, new byte[] {0x01, 0x0A});
		mSettings.put(0x0008, new byte[] {0x00});
		mSettings.put(RACE_GET_OUTSIDE_CTRL, new byte[] {0x01, 0x01, 0x01});
		mFixedOutsideCtrl = mSettings.get(RACE_GET_OUTSIDE_CTRL);
		mSettings.put(RACE_GET_A2DP_OPTION, new byte[] {0x01}); // sound quality priority
		mSettings.put(0x0013, new byte[] {0x01});
		mSettings.put(0x0015, new byte[] {0x07}); // the outside-control key toggles off, noise cancelling, ambient
		mSettings.put(0x0017, new byte[] {0x01});
		mParams.put(0, new byte[] {0x01}); // PEQ group
		ByteBuffer flat = ByteBuffer.allocate(1 + 5 * 13).order(ByteOrder.LITTLE_ENDIAN).put((byte) 5);
		for (float freq : new float[] {100, 315, 1000, 3150, 10000}) {
			flat.putFloat(freq).putFloat(freq / 2).putFloat(0).put((byte) 1);
		}
		mPeqUiData.put(1, flat.array()); // flat five-band custom equaliser
		byte[] names = new byte[40]; // author and model name, 20 bytes each
		System.arraycopy("Lorvevel".getBytes(), 0, names, 0, 8);
		System.arraycopy("LV-TW1".getBytes(), 0, names, 20, 6);
		mNv.put(0xF500, names);
		Arrays.fill(mPartitions[0], (byte) 0xFF);
		Arrays.fill(mPartitions[1], (byte) 0xFF);
		listen();
	}

	/**
	 * Makes the socket the phone's next SPP connection gets. Its connect waits until the earbuds
	 * took it and made the socket for the connection after it (for good once they are switched off);
	 * then they answer on it.
	 */
	private void listen() throws IOException {
		ShadowBluetoothDevice.reset(); // the next socket asked for is a new one
		BluetoothSocket socket = device().createRfcommSocketToServiceRecord(SPP_UUID);
		ShadowBluetoothSocket shadow = shadowOf(socket);
		shadow.blockConnect();
		Thread thread = new Thread(() -> {
			try {
				while (!socket.isConnected()) {
					Thread.sleep(2);
				}
				synchronized (mThreads) {
					if (mEnded) {
						return; // switched off: the phone's connect waits for good
					}
					mLink = socket;
					mDropped = false;
					listen();
				}
			} catch (InterruptedException | IOException e) {
				return;
			}
			mToPhone = shadow.getInputStreamFeeder();
			shadow.unblockConnect();
			serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
		}, "LorvevelEarbuds");
		thread.setDaemon(true);
		synchronized (mThreads) {
			mNext = socket;
			mThreads.add(thread);
			thread.start();
		}
	}

	private BluetoothDevice device() {
		return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(mAddress);
	}

	/**
	 * Drops the link; with a restart the host's A2DP link drops and comes back too, and the
	 * outside control is the one last fixed.
	 */
	private void dropLink(OutputStream toPhone, boolean restart) throws IOException {
		synchronized (mThreads) {
			mDropped = true;
		}
		toPhone.close();
		if (restart) {
			synchronized (this) {
				mSettings.put(RACE_GET_OUTSIDE_CTRL, mFixedOutsideCtrl);
			}
			if (mOffAtRestart) {
				mOffAtRestart = false;
				mRadio.post(() -> HostA2dp.power(RuntimeEnvironment.getApplication(), device(), false));
			} else {
				HostA2dp.relink(RuntimeEnvironment.getApplication(), device(), RESTART_MS);
			}
		}
	}

	/** Switches them off as they next restart (after a FOTA commit, say): the host's A2DP link drops and stays down. */
	public void offAtRestart() {
		mOffAtRestart = true;
	}

	/**
	 * Answers each command the given time after it came, counted on the phone's clock (its main
	 * looper's, which the launcher advances), as a radio link takes: so never before the main-thread
	 * work that sent it has ended, however loaded the machine.
	 */
	public LorvevelEarbuds answerAfter(int ms) {
		mAnswerDelayMs = ms;
		return this;
	}

	/**
	 * Switches the earbuds off for good, as at the end of a run: answers not yet sent are dropped,
	 * the link the phone holds drops (its response timers end with it) and its next connection never
	 * completes. Returns once the phone has taken the drop (it tries that next connection after
	 * telling the app) and the earbuds' threads have ended, so nothing of theirs reaches a later run.
	 */
	public void end() throws IOException, InterruptedException {
		BluetoothSocket link, next;
		boolean dropped;
		synchronized (mThreads) {
			mEnded = true;
			link = mLink;
			next = mNext;
			dropped = mDropped;
		}
		mRadio.removeCallbacksAndMessages(null);
		if (link != null && (dropped || link.isConnected())) { // a link the phone did not close itself
			shadowOf(link).getInputStreamFeeder().close();
			for (long until = System.currentTimeMillis() + END_MS; !next.isConnected() && System.currentTimeMillis() < until; ) {
				Thread.sleep(1); // the phone's link thread tells the app, then connects again
			}
		}
		for (Thread thread : mThreads) {
			thread.interrupt();
			thread.join();
		}
	}

	/** Lets the next n commands go unanswered. */
	public void ignoreNextCommands(int n) {
		mCommandsToIgnore = n;
	}

	/** New battery levels in percent of the right and the left earbud, reported to the phone as indications (the agent's first). */
	public synchronized void setBattery(int right, int left) throws IOException {
		mBattery[0] = mAgentIsRight ? right : left;
		mBattery[1] = mAgentIsRight ? left : right;
		send(frame(0x5D, RACE_BATTERY, new byte[] {0, 0, (byte) mBattery[0]}));
		send(frame(0x5D, RACE_BATTERY, new byte[] {0, 1, (byte) mBattery[1]}));
	}

	/** The next programmed page is written with its first byte flipped, as a faulty flash would. */
	public void corruptNextPage() {
		mCorruptNextPage = true;
	}

	public boolean isRinging() {
		return mFindMeRing != 0;
	}

	/** Writes raw bytes to the phone, as line noise or a frame of its own. */
	public void send(byte[] bytes) throws IOException {
		send(mToPhone, bytes);
	}

	private synchronized void send(OutputStream toPhone, byte[] bytes) throws IOException {
		toPhone.write(bytes);
		toPhone.flush();
	}

	private void serve(InputStream fromPhone, OutputStream toPhone) {
		try {
			byte[] head = new byte[4];
			while (true) {
				readFully(fromPhone, head);
				byte[] rest = new byte[(head[2] & 0xFF) | ((head[3] & 0xFF) << 8)];
				readFully(fromPhone, rest);
				byte[] frame = concat(head, rest);
				if (mCommandsToIgnore > 0) {
					mCommandsToIgnore--;
					continue;
				}
				byte[][] answers;
				boolean drop, restart;
				synchronized (this) {
					answers = answer(frame);
					drop = mDropLink || mRestart;
					restart = mRestart;
					mDropLink = mRestart = false;
				}
				if (mAnswerDelayMs > 0) {
					mRadio.postAtTime(() -> reply(toPhone, answers, drop, restart), SystemClock.uptimeMillis() + mAnswerDelayMs);
				} else {
					reply(toPhone, answers, drop, restart);
				}
				if (drop || mEnded) {
					return;
				}
			}
		} catch (IOException e) {
			// the phone closed the link, or the earbuds were switched off
		}
	}

	/** Sends the answers to one command; the link drops after them when the command asked for it. */
	private void reply(OutputStream toPhone, byte[][] answers, boolean drop, boolean restart) {
		try {
			for (byte[] answer : answers) {
				send(toPhone, answer);
			}
			if (drop) {
				dropLink(toPhone, restart);
			}
		} catch (IOException e) {
			// the phone closed the link
		}
	}

	private static void readFully(InputStream fromPhone, byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = fromPhone.read(buf, off, buf.length - off);
			if (n < 0) {
				throw new IOException("closed");
			}
			off += n;
		}
	}

	/** The frames that answer one command frame. */
	private synchronized byte[][] answer(byte[] cmd) {
		int id = (cmd[4] & 0xFF) | ((cmd[5] & 0xFF) << 8);
		byte[] p = Arrays.copyOfRange(cmd, 6, cmd.length);
		if (id == RACE_RELAY) {
			byte[][] inner = answer(Arrays.copyOfRange(p, 2, p.length));
			return new byte[][] {frame(0x5D, RACE_RELAY, concat(new byte[] {p[0], p[1]}, inner[0]))};
		}
		if (mSettings.containsKey(id)) {
			return resp(id, concat(new byte[] {0}, mSettings.get(id)));
		}
		for (int[] setter : SETTERS) {
			if (setter[0] == id) {
				mSettings.put(setter[1], p);
				mRestart = id == RACE_SET_ASSISTANT || id == RACE_SET_A2DP_OPTION;
				return resp(id, new byte[] {0});
			}
		}
		switch (id) {
			case RACE_GET_CODEC_INFO: {
				// codec type, sampling rate and channel codes, bit rate (3 bytes, little endian), a
				// reserved byte, frame size
				boolean soundQuality = mSettings.get(RACE_GET_A2DP_OPTION)[0] == 1;
				int codec = soundQuality && mAac ? 2 : 1;
				int bitRate = !soundQuality ? 229000 : codec == 2 ? 256000 : 328000;
				return resp(id, new byte[] {0, (byte) codec, 0x02, 0x01, (byte) bitRate, (byte) (bitRate >> 8),
						(byte) (bitRate >> 16), 0, 0x10});
			}
			case RACE_GET_KEYMAP:
				return new byte[][] {frame(0x5D, id, concat(new byte[] {0, p[0], 0}, mKeymaps[p[0]]))};
			case RACE_SET_KEYMAP:
				mKeymaps[p[0]] = Arrays.copyOfRange(p, 2, 14);
				return resp(id, new byte[] {0, p[0]});
			case RACE_INIT_KEYMAP:
				mKeymaps[p[0]] = DEFAULT_KEYMAPS[p[0]].clone();
				return resp(id, new byte[] {0, p[0]});
			case 0x0020: // find-me alarm
				return resp(id, new byte[] {0});
			case RACE_FIX_OUTSIDE_CTRL: // the outside control now set is kept over a restart
				mFixedOutsideCtrl = mSettings.get(RACE_GET_OUTSIDE_CTRL);
				return resp(id, new byte[] {0});
			case RACE_SET_PARAM:
				return resp(id, setParam(p));
			case RACE_GET_PARAM:
				return resp(id, getParam(p));
			case RACE_NV_READ: {
				byte[] value = mNv.getOrDefault((p[0] & 0xFF) | ((p[1] & 0xFF) << 8), new byte[0]);
				return resp(id, concat(new byte[] {(byte) value.length, (byte) (value.length >> 8)}, value));
			}
			case RACE_NV_WRITE:
				mNv.put((p[0] & 0xFF) | ((p[1] & 0xFF) << 8), Arrays.copyOfRange(p, 2, p.length));
				return resp(id, new byte[] {0});
			case 0x0A09: // reload NV
				return resp(id, new byte[] {0});
			case RACE_AGENT_CHANNEL:
				return resp(id, new byte[] {0, (byte) (mAgentIsRight ? 1 : 0)});
			case RACE_ROLE_SWITCH: {
				mAgentIsRight = !mAgentIsRight;
				mDropLink = true;
				int agentBattery = mBattery[0];
				mBattery[0] = mBattery[1];
				mBattery[1] = agentBattery;
				mPartitions = new byte[][] {mPartitions[1], mPartitions[0]};
				mFotaStates = new int[] {mFotaStates[1], mFotaStates[0]};
				mVersions = new String[] {mVersions[1], mVersions[0]};
				return resp(id, new byte[] {0});
			}
			case RACE_BATTERY:
				return new byte[][] {frame(0x5D, id, new byte[] {0, p[0], (byte) mBattery[p[0]]})};
			case RACE_AVA_DST:
				return resp(id, new byte[] {0x05, 0x01});
			case RACE_ANC:
				return resp(id, concat(new byte[] {0}, Arrays.copyOfRange(p, 1, p.length)));
			case RACE_FIND_ME: // blink, ring, target
				mFindMeBlink = p[0];
				mFindMeRing = p[1];
				mFindMeTarget = p[2];
				return resp(id, new byte[] {0});
			case RACE_FIND_ME_STATE:
				return resp(id, new byte[] {0, mFindMeRing, mFindMeBlink, mFindMeTarget});
			case RACE_FOTA_START:
				return ind(id, new byte[] {0});
			case RACE_FOTA_ACTIVE_PREPARATION:
				return ind(id, new byte[] {0, p[0]});
			case RACE_FOTA_GET_VERSION: {
				byte[] version = mVersions[p[0]].getBytes();
				return ind(id, concat(new byte[] {0, p[0], (byte) version.length}, version));
			}
			case RACE_FOTA_QUERY_PARTITION: {
				ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).put((byte) 1)
						.put((byte) 0).putInt(FOTA_PARTITION_ADDR).putInt(FOTA_PARTITION_LEN).put((byte) 0).putInt(0)
						.putInt(FOTA_PARTITION_LEN / 256);
				return ind(id, b.array());
			}
			case RACE_FOTA_START_TRANSACTION:
				mFotaStates[0] = 0x0101;
				return ind(id, new byte[] {0});
			case RACE_FOTA_WRITE_STATE:
				mFotaStates[0] = (p[0] & 0xFF) | ((p[1] & 0xFF) << 8);
				return ind(id, new byte[] {0});
			case RACE_FOTA_QUERY_STATE:
				return ind(id, new byte[] {0, (byte) mFotaStates[0], (byte) (mFotaStates[0] >> 8),
						(byte) mFotaStates[1], (byte) (mFotaStates[1] >> 8)});
			case RACE_STORAGE_SHA256: {
				ByteBuffer b = ByteBuffer.wrap(p, 2, 8).order(ByteOrder.LITTLE_ENDIAN);
				int offset = b.getInt() - FOTA_PARTITION_ADDR;
				byte[] range = Arrays.copyOfRange(mPartitions[p[1]], offset, offset + b.getInt());
				return ind(id, concat(concat(new byte[] {0}, p), sha256(range)));
			}
			case RACE_STORAGE_ERASE: {
				ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
				for (int side = 0; side < 2; side++) {
					b.get();
					int len = b.getInt();
					int offset = b.getInt() - FOTA_PARTITION_ADDR;
					if (len > 0) { // 0: nothing for this side
						Arrays.fill(mPartitions[side], offset, offset + len, (byte) 0xFF);
					}
				}
				return ind(id, concat(new byte[] {0}, p));
			}
			case RACE_STORAGE_PAGE_PROGRAM: {
				ByteArrayOutputStream addrs = new ByteArrayOutputStream();
				for (int page = 0, at = 2; page < p[1]; page++, at += 261) {
					int offset = ByteBuffer.wrap(p, at + 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() - FOTA_PARTITION_ADDR;
					System.arraycopy(p, at + 5, mPartitions[0], offset, 256);
					if (mCorruptNextPage) {
						mCorruptNextPage = false;
						mPartitions[0][offset] ^= 1;
					}
					addrs.write(p, at + 1, 4);
				}
				return resp(id, concat(new byte[] {0, p[0], p[1]}, addrs.toByteArray()));
			}
			case RACE_FOTA_TWS_COMMIT: {
				if (mFotaStates[0] != 0x0311 || mFotaStates[1] != 0x0311) {
					return resp(id, new byte[] {1});
				}
				for (int side = 0; side < 2; side++) {
					mVersions[side] = new String(mPartitions[side], 0, 16).trim();
					mFotaStates[side] = STATE_NONE;
				}
				mRestart = true; // into the new firmware
				return resp(id, new byte[] {0});
			}
			case RACE_FOTA_STOP:
				mFotaStates[0] = STATE_NONE;
				mFotaStates[1] = STATE_NONE;
				return resp(id, new byte[] {0});
			default:
				return resp(id, new byte[] {1});
		}
	}

	/** Parameter set: id in two bytes, then the value; PEQ data (parameter 1) has its operations. */
	private byte[] setParam(byte[] p) {
		int param = (p[0] & 0xFF) | ((p[1] & 0xFF) << 8);
		if (param != PARAM_PEQ_DATA) {
			mParams.put(param, Arrays.copyOfRange(p, 2, p.length));
			return new byte[] {p[0], p[1], 0};
		}
		byte op = p[2];
		if (op == 0) {
			mPeqRealtime = Arrays.copyOfRange(p, 4, p.length);
		} else if (op == 1) {
			mPeqCoef.put(p[4] & 0xFF, mPeqRealtime);
		} else if (op == 2) {
			mPeqUiData.put(p[4] & 0xFF, Arrays.copyOfRange(p, 5, p.length));
		}
		return new byte[] {p[0], p[1], 0, op};
	}

	private byte[] getParam(byte[] p) {
		int param = (p[0] & 0xFF) | ((p[1] & 0xFF) << 8);
		if (param == PARAM_PEQ_DATA) {
			return concat(new byte[] {p[0], p[1], 0, p[2]}, mPeqUiData.getOrDefault(p[4] & 0xFF, new byte[] {0}));
		}
		byte[] value = mParams.get(param);
		return value == null ? new byte[] {p[0], p[1], 1} : concat(new byte[] {p[0], p[1], 0}, value);
	}

	private static byte[][] resp(int id, byte[] payload) {
		return new byte[][] {frame(0x5B, id, payload)};
	}

	private static byte[][] ind(int id, byte[] payload) {
		return new byte[][] {frame(0x5D, id, payload)};
	}

	private static byte[] sha256(byte[] data) {
		try {
			return java.security.MessageDigest.getInstance("SHA-256").digest(data);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] frame(int type, int id, byte[] payload) {
		int len = 2 + payload.length;
		return concat(new byte[] {0x05, (byte) type, (byte) len, (byte) (len >> 8), (byte) id, (byte) (id >> 8)}, payload);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(a, 0, a.length);
		out.write(b, 0, b.length);
		return out.toByteArray();
	}
}
