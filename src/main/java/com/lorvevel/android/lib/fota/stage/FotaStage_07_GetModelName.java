/*
 * Reads the device's model name from NV key 0xF500. The read packet is queued and registered under
 * TAG, and the reply is parsed here. The name is passed to the manager only when the reported
 * length is above 40.
 */
package com.lorvevel.android.lib.fota.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.util.Converter;

import java.util.Arrays;

public class FotaStage_07_GetModelName extends FotaStage {

	
	private static final String TAG = "LorvevelFota07_GetModelName";
	private int mNvKeyID = 0xF500;
	
	public FotaStage_07_GetModelName(LorvevelRaceOtaMgr otaMgr) {
		super(otaMgr);
	}

	@Override
	public void genRacePackets() 
	{
		byte[] payload = Converter.shortToBytes((short) mNvKeyID);
		RacePacket p=genReadNvKeyPacket(payload);
		this.mCmdPacketQueue.offer(p);
		mCmdPacketMap.put(TAG, p);
		
		
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int rawDataLength) 
	{
		// The length comes from payload bytes 3 and 2, so the reply must hold at least four bytes.
		short length = Converter.BytesToShort(payload[3], payload[2]);
		mLorvevelLink.logToFile(TAG, "FotaStage_07_GetModelName resp length: " + length);
		// When the length is 40 or less, nothing is notified and no success flag is set, so the
		// stage counts as incomplete.
		if (length > 40) {
			byte[] author = Arrays.copyOfRange(payload, 8, 28);
			// Bytes 28 to 47 hold the model field. If the payload is shorter than 48 bytes,
			// copyOfRange pads the copy with zeros.
			byte[] model = Arrays.copyOfRange(payload, 28, 48);
			String modelAscii = Converter.hexToAsciiString(model);
			this.mOtaMgr.notifyModelName(modelAscii);

			this.mCmdPacketMap.get(TAG).setIsRespStatusSuccess();			
			mIsRespSuccess = true;
			mStatusCode = (byte)0x00;
		}
	}

}
