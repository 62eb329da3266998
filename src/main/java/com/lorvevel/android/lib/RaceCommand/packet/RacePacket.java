package com.lorvevel.android.lib.RaceCommand.packet;

/**
 * One RACE frame: channel byte 0x05, type, a 16-bit length that counts the race id and the payload,
 * the 16-bit race id, then the payload. Both 16-bit fields go low byte first. Type 0x5A is a
 * command that expects a response, 0x5B a response, 0x5C a command without response and 0x5D an
 * indication.
 */
public class RacePacket {
	public static final byte START_CHANNEL_BYTE = 0x05;
	public static final byte TYPE_CMD_EXPECTS_RESPONSE = 0x5A;
	public static final byte TYPE_RESPONSE = 0x5B;
	public static final byte TYPE_CMD_EXPECTS_NO_RESPONSE = 0x5C;
	public static final byte TYPE_INDICATION = 0x5D;
	/** channel, type and the two length bytes */
	public static final int HEADER_LEN = 4;

	/** set while a FOTA run holds the earbuds (from its start command until it is stopped) */
	private static volatile boolean sIsFotaStarted = false;

	private byte mType;
	private int mRaceId;
	private byte[] mPayload;
	private byte[] mAddr;
	private byte[] mClientAddr;
	private boolean mIsRespStatusSuccess = false;

	public RacePacket(byte type, int raceId, byte[] payload) {
		mType = type;
		mRaceId = raceId & 0xFFFF;
		mPayload = payload;
	}

	public RacePacket(byte type, int raceId) {
		this(type, raceId, null);
	}

	public int getRaceId() {
		return mRaceId;
	}

	public void setPayload(byte[] payload) {
		mPayload = payload;
	}

	public void setAddr(byte[] addr) {
		mAddr = addr;
	}

	public byte[] getAddr() {
		return mAddr;
	}

	/** the partner's address of a command that addresses both earbuds */
	public void setClientAddr(byte[] clientAddr) {
		mClientAddr = clientAddr;
	}

	public byte[] getClientAddr() {
		return mClientAddr;
	}

	public static void setIsFotaStarted(boolean isFotaStarted) {
		sIsFotaStarted = isFotaStarted;
	}

	public boolean isNeedResp() {
		return mType == TYPE_CMD_EXPECTS_RESPONSE;
	}

	public void setIsRespStatusSuccess() {
		mIsRespStatusSuccess = true;
	}

	public boolean isRespStatusSuccess() {
		return mIsRespStatusSuccess;
	}

	/**
	 * The frame as it goes on the link.
	 */
	public byte[] getRaw() {
		int payloadLen = (mPayload == null) ? 0 : mPayload.length;
		int length = 2 + payloadLen;
		byte[] raw = new byte[HEADER_LEN + length];
		raw[0] = START_CHANNEL_BYTE;
		raw[1] = mType;
		raw[2] = (byte) length;
		raw[3] = (byte) (length >> 8);
		raw[4] = (byte) mRaceId;
		raw[5] = (byte) (mRaceId >> 8);
		if (payloadLen > 0) {
			System.arraycopy(mPayload, 0, raw, 6, payloadLen);
		}
		return raw;
	}
}
