package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.fota.stage.for153xMCE.Dst;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.transport.LorvevelLink;

import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the MMI stages. start() builds the packets with genRacePackets() and sends them. A reply
 * is the stage's when its race id is mRaceId and its type mRaceRespType; a stage that sets no type
 * takes a response (0x5B) or an indication (0x5D), and its parser tells them apart by the race type
 * it is given. A relay stage (mIsRelay) sends its command wrapped for the partner
 * (race id 0x0D01: peer type and id, then the inner frame) and takes the wrapped reply whose inner
 * frame has mRelayRaceId and mRelayRaceRespType; the subclass then parses that inner frame.
 */
public abstract class MmiStage implements ILorvevelMmiStage {
	protected static final int RACE_RELAY_PASS_TO_DST = 0x0D01;
	/** offset of the inner frame in a relay frame: header, race id, peer type and id */
	private static final int RELAY_INNER_OFFSET = 8;

	protected String TAG = getClass().getSimpleName();
	protected int mRaceId;
	protected byte mRaceRespType = 0;
	protected int mRelayRaceId;
	protected byte mRelayRaceRespType;
	protected boolean mIsRelay = false;
	protected LorvevelMmiMgr mMmiMgr;
	protected LorvevelLink mLorvevelLink;
	protected Queue<RacePacket> mCmdPacketQueue = new ConcurrentLinkedQueue<>();
	protected Map<String, RacePacket> mCmdPacketMap = new ConcurrentHashMap<>();

	public MmiStage(LorvevelMmiMgr mmiMgr) {
		mMmiMgr = mmiMgr;
		mLorvevelLink = mmiMgr.getLorvevelLink();
	}

	public abstract void genRacePackets();

	protected abstract void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType);

	@Override
	public void start() {
		mCmdPacketQueue.clear();
		mCmdPacketMap.clear();
		genRacePackets();
		RacePacket packet;
		while ((packet = mCmdPacketQueue.poll()) != null) {
			mLorvevelLink.sendCommand(packet.getRaw());
		}
	}

	@Override
	public boolean isExpectedResp(int raceId, int raceType, byte[] body) {
		if (raceId != mRaceId) {
			return false;
		}
		if (mRaceRespType == 0 ? raceType != RacePacket.TYPE_RESPONSE && raceType != RacePacket.TYPE_INDICATION
				: raceType != mRaceRespType) {
			return false;
		}
		if (!mIsRelay) {
			return true;
		}
		byte[] inner = unwrapRelay(body);
		return inner != null && raceIdOf(inner) == mRelayRaceId && inner[1] == mRelayRaceRespType;
	}

	@Override
	public void handleResp(int raceId, byte[] body, int raceType) {
		if (mIsRelay) {
			byte[] inner = unwrapRelay(body);
			parsePayloadAndCheckCompeted(raceIdOf(inner), inner, statusOf(inner), inner[1]);
		} else {
			parsePayloadAndCheckCompeted(raceId, body, statusOf(body), raceType);
		}
	}

	@Override
	public boolean isRespStatusSuccess() {
		if (mCmdPacketMap.isEmpty()) {
			return false;
		}
		for (RacePacket packet : mCmdPacketMap.values()) {
			if (!packet.isRespStatusSuccess()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getSimpleName() {
		return getClass().getSimpleName();
	}

	/**
	 * Wraps a command for the partner, addressed to the AWS peer the manager knows.
	 */
	protected RacePacket createWrappedRelayPacket(RacePacket inner) {
		Dst peer = mMmiMgr.getAwsPeerDst();
		byte[] raw = inner.getRaw();
		byte[] payload = new byte[2 + raw.length];
		payload[0] = peer.Type;
		payload[1] = peer.Id;
		System.arraycopy(raw, 0, payload, 2, raw.length);
		return new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, RACE_RELAY_PASS_TO_DST, payload);
	}

	private static byte[] unwrapRelay(byte[] body) {
		if (body.length < RELAY_INNER_OFFSET + 6) {
			return null;
		}
		return Arrays.copyOfRange(body, RELAY_INNER_OFFSET, body.length);
	}

	private static int raceIdOf(byte[] frame) {
		return (frame[4] & 0xFF) | ((frame[5] & 0xFF) << 8);
	}

	/**
	 * The first payload byte; a frame without payload has no status and does not count as success.
	 */
	private static byte statusOf(byte[] frame) {
		return frame.length > 6 ? frame[6] : (byte) 0xFF;
	}
}
