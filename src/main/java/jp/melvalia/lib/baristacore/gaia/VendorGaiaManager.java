package jp.melvalia.lib.baristacore.gaia;

import android.util.Log;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

public class VendorGaiaManager extends AGaiaManager {

	private final String logTag = "VendorGaiaManager";

	public interface Listener extends AGaiaManager.Listener {
		/**
		 * Indicates an event notification has been received.<br>
		 * 
		 * @param packet the GAIA packet received.
		 */
		void onReceiveEventNotification(GaiaPacket packet);

		/**
		 * Indicates an acknowledgment has been received.<br>
		 * 
		 * @param packet the GAIA packet received.
		 */
		void onReceiveAcknowledgement(GaiaPacket packet);

		/**
		 * Indicates that the maximum time of waiting of acknowledgment has been
		 * reached.<br>
		 */
		void onTimeout(GaiaPacket request);
	}

	/************
	 * Members **
	 ************/

	// vendor id of the command sent, kept until the response is received
	private int pendingVendorId = GAIA.VENDOR_NONE;

	/***************
	 * Constructor *
	 ***************/

	public VendorGaiaManager(Integer vendor, Listener listener, int version) {
		super(version);

		this.identifier = 20;
		this.handleNotification = true;

		// A null vendor keeps the default mVendor set by AGaiaManager.
		if (vendor != null) {
			mVendor = vendor;
		}

		mListener = listener;
	}

	/**********************************************************************
	 * GETTER METHODS *
	 **********************************************************************/

	private Listener getListener() {
		return (Listener) mListener;
	}

	/**********************************************************************
	 * OVERRIDE METHODS *
	 **********************************************************************/

	@Override
	protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
		Log.w(logTag, "hasNotReceivedAcknowledgementPacket");
		getListener().onTimeout(packet);
	}

	@Override
	protected boolean manageReceivedPacket(GaiaPacket packet) {
		// Packets from other vendors are dropped silently, but true is returned either way.
		if (packet.getVendorId() == mVendor) {
			getListener().onReceiveEventNotification(packet);
		}
		return true;
	}

	@Override
	public void onReceiveGAIAPacket(byte[] data) {
		// Only the first packet after sendCommand is parsed with mVendor swapped to the command's
		// vendor; mVendor is then restored and the pending vendor cleared, whatever that packet
		// was.
		if (pendingVendorId != GAIA.VENDOR_NONE) {
			int vendorId = mVendor;
			mVendor = pendingVendorId;
			super.onReceiveGAIAPacket(data);
			mVendor = vendorId;
			pendingVendorId = GAIA.VENDOR_NONE;
		} else {
			super.onReceiveGAIAPacket(data);
		}
	}

	@Override
	protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
		Log.i(logTag, "ACK : Successful");
		// Successful and failed ACKs reach the same callback, so the listener must check the
		// packet status.
		getListener().onReceiveAcknowledgement(packet);
	}

	@Override
	protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
		Log.w(logTag, "ACK Unsuccessful : " + GAIA.getStatusToString(packet.getStatus()));
		getListener().onReceiveAcknowledgement(packet);
	}

	/**********************************************************************
	 * UTILS METHODS *
	 **********************************************************************/

	/**
	 * Sends an ACK for a received packet.<br>
	 * 
	 * @param status the status to reply
	 * @param rawPacket the raw packet to acknowledge
	 * @param payload the payload to send.
	 */
	public void sendAcknowledgment(int status, byte[] rawPacket, byte[] payload) {

		// parses the raw packet
		GaiaPacket packet = parsePacket(rawPacket);

		// When parsing yields null, no acknowledgement is sent.
		if (packet != null) {
			createAcknowledgmentRequest(packet, status, payload);
		}
	}

	/**
	 * Sends a command to the device.<br>
	 * 
	 * @param vendor the command vendor
	 * @param command the GAIA command to send.
	 * @param payload the payload to send.
	 */
	public void sendCommand(int vendor, int command, byte[] payload) {
		// The reply to this command is handled under the same vendor; see onReceiveGAIAPacket.
		pendingVendorId = vendor;
		int vendorId = mVendor;
		// The packet is built under the command's vendor, and mVendor is restored before sending
		// so later notifications still match the manager's own vendor.
		mVendor = vendor;
		GaiaPacket packet = createPacketWithPayload(command, payload);
		mVendor = vendorId;
		createRequest(packet);
	}
}
