package com.lorvevel.android.lib.fota.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.transport.LorvevelLink;
import com.lorvevel.android.lib.util.Converter;
import com.lorvevel.android.lib.util.SHA256;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the FOTA stages. genRacePackets() fills mCmdPacketQueue (what is still to send) and
 * mCmdPacketMap (every packet, by a key the parser finds it again with). poolCmdToSend() sends the
 * next packet; the manager calls it as often as its sliding window allows. A reply is the stage's
 * when its race id is mRaceId or that of one of its packets, and its type mRaceRespType (a stage
 * that sets no type takes a response or an indication). The stage is done when every packet was answered with success,
 * unless it overrides isCompleted().
 */
public abstract class FotaStage implements ILorvevelFotaStage {
	/** 4096, the erase unit, as a little endian length */
	protected static final byte[] BYTES_4K = {0x00, 0x10, 0x00, 0x00};
	private static final int RACE_NVKEY_READFULLKEY = 0x0A00;
	private static final short NVKEY_READ_MAX_LEN = 0x0100;

	/**
	 * The 4 KiB partitions of the new firmware for each earbud, in address order; mIsDiff marks the
	 * ones that differ from what the earbud holds.
	 */
	protected static Map<String, PARTITION_DATA> gTwsRightDeviceDiffPartitions = new LinkedHashMap<>();
	protected static Map<String, PARTITION_DATA> gTwsLeftDeviceDiffPartitions = new LinkedHashMap<>();

	public static class PARTITION_DATA {
		public byte[] mAddr;
		public byte[] mData;
		public int mDataLen;
		public byte[] mSHA256;
		public boolean mIsDiff;
		public boolean mIsErased;
	}

	/**
	 * Cuts each earbud's new image into 4 KiB partitions from the FOTA partition's start address;
	 * each starts as differing from what the earbud holds and not erased.
	 */
	public static void setTwsDiffPartitions(byte[] rightImage, byte[] leftImage, int startAddress) {
		gTwsRightDeviceDiffPartitions = cutPartitions(rightImage, startAddress);
		gTwsLeftDeviceDiffPartitions = cutPartitions(leftImage, startAddress);
	}

	private static Map<String, PARTITION_DATA> cutPartitions(byte[] image, int startAddress) {
		Map<String, PARTITION_DATA> partitions = new LinkedHashMap<>();
		for (int offset = 0; offset < image.length; offset += 0x1000) {
			PARTITION_DATA pd = new PARTITION_DATA();
			pd.mAddr = Converter.intToByteArray(startAddress + offset);
			pd.mData = Arrays.copyOfRange(image, offset, Math.min(offset + 0x1000, image.length));
			pd.mDataLen = pd.mData.length;
			pd.mSHA256 = SHA256.calculate(pd.mData);
			pd.mIsDiff = true;
			partitions.put(Converter.byte2HexStr(pd.mAddr), pd);
		}
		return partitions;
	}

	/** true while a partition of the right (or left) earbud's image differs from what it holds */
	public static boolean hasDiffPartition(boolean rightDevice) {
		for (PARTITION_DATA pd : (rightDevice ? gTwsRightDeviceDiffPartitions : gTwsLeftDeviceDiffPartitions).values()) {
			if (pd.mIsDiff) {
				return true;
			}
		}
		return false;
	}

	protected String TAG = getClass().getSimpleName();
	protected int mRaceId;
	protected byte mRaceRespType = 0;
	protected LorvevelRaceOtaMgr mOtaMgr;
	protected LorvevelLink mLorvevelLink;
	protected Queue<RacePacket> mCmdPacketQueue = new ConcurrentLinkedQueue<>();
	protected Map<String, RacePacket> mCmdPacketMap = new ConcurrentHashMap<>();
	protected boolean mIsErrorOccurred = false;
	protected boolean mIsRespSuccess = false;
	protected byte mStatusCode = (byte) 0xFF;
	protected String mStrErrorReason = "";
	protected SKIP_TYPE mSkipType = SKIP_TYPE.None;

	public FotaStage(LorvevelRaceOtaMgr otaMgr) {
		mOtaMgr = otaMgr;
		mLorvevelLink = otaMgr.getLorvevelLink();
	}

	@Override
	public boolean isCompleted() {
		for (RacePacket packet : mCmdPacketMap.values()) {
			if (!packet.isRespStatusSuccess()) {
				return false;
			}
		}
		return true;
	}

	public void poolCmdToSend() {
		RacePacket cmd = mCmdPacketQueue.poll();
		if (cmd != null) {
			mLorvevelLink.sendCommand(cmd.getRaw());
			if (cmd.isNeedResp()) {
				mOtaMgr.startRespTimer();
			}
		}
	}

	public boolean hasCmdToSend() {
		return !mCmdPacketQueue.isEmpty();
	}

	public boolean isExpectedResp(int raceId, int raceType) {
		boolean ownId = mRaceId != 0 && raceId == mRaceId; // 0: not set by the stage
		for (RacePacket packet : mCmdPacketMap.values()) {
			ownId |= raceId == packet.getRaceId();
		}
		if (!ownId) {
			return false;
		}
		return mRaceRespType == 0 ? raceType == RacePacket.TYPE_RESPONSE || raceType == RacePacket.TYPE_INDICATION
				: raceType == mRaceRespType;
	}

	public boolean isErrorOccurred() {
		return mIsErrorOccurred;
	}

	public String getErrorReason() {
		return mStrErrorReason;
	}

	public SKIP_TYPE getSkipType() {
		return mSkipType;
	}

	/** packets answered with success so far, and all packets of the stage */
	public int getRespCount() {
		int n = 0;
		for (RacePacket packet : mCmdPacketMap.values()) {
			if (packet.isRespStatusSuccess()) {
				n++;
			}
		}
		return n;
	}

	public int getCmdCount() {
		return mCmdPacketMap.size();
	}

	/**
	 * Reads an NV key: the key id (two bytes, low first) and the longest length accepted. The
	 * reply carries the length in bytes 6-7 and the value from byte 8.
	 */
	protected RacePacket genReadNvKeyPacket(byte[] nvKeyId) {
		byte[] payload = {nvKeyId[0], nvKeyId[1], (byte) NVKEY_READ_MAX_LEN, (byte) (NVKEY_READ_MAX_LEN >> 8)};
		return new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, RACE_NVKEY_READFULLKEY, payload);
	}
}
