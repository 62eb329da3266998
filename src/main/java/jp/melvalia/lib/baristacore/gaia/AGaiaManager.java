/*
 * An abstract base for GAIA managers that builds on GaiaManager. It chooses the packet class by
 * transport type: GaiaPacketBLE when getTransportType() is 0, otherwise GaiaPacketBREDR. Incoming
 * packets are parsed and dropped unless their vendor ID equals mVendor, and the rest are passed to
 * mListener as command bytes before the base class sees them. Outgoing packets go through
 * GaiaLink.getInstance(), and each one the link accepts is confirmed there and reported to
 * mListener. Subclasses set identifier, mVendor and mListener, and equality and hashing depend on
 * identifier alone.
 */
package jp.melvalia.lib.baristacore.gaia;

import com.qualcomm.libraries.gaia.GaiaException;
import com.qualcomm.libraries.gaia.GaiaManager;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBREDR;

import jp.melvalia.lib.baristacore.model.Preference;

public abstract class AGaiaManager extends GaiaManager {
    public static final int MAIN = 0;
    public static final int EQUALIZER = 1;
    public static final int CUSTOM_EQUALIZER = 2;
    public static final int PARTITION = 3;
    public static final int UPGRADE = 4;
    public static final int VENDOR = 20;
    public static final int BARISTA = 10;

    /**
     * equals and hashCode use only this, so two managers with the same identifier count as equal.
     */
    protected int identifier;
    private final boolean strictVendorCheck = false;
    /**
     * Stays 0x7FFE until a subclass changes it. createPacketWithPayload throws on this value, and
     * received packets are filtered against it.
     */
    protected int mVendor = 0x7FFE;
    protected Listener mListener;
    /**
     * manageReceivedPacket returns the negation of this flag, so with the default of false it
     * returns true.
     */
    protected boolean handleNotification = false;

    AGaiaManager(int transport) {
        super(transport);
        showDebugLogs(Preference.DEBUG);
    }

    GaiaPacket createPacket(int commandId){
        return getTransportType() == 0 ?
                new GaiaPacketBLE(mVendor, commandId) :
                new GaiaPacketBREDR(mVendor, commandId, false);
    }

    /**
     * Only the payload variant checks the vendor. createPacket builds packets with 0x7FFE without
     * complaint.
     */
    GaiaPacket createPacketWithPayload(int commandId, byte[] payload) {
        if (mVendor == 0x7FFE) {
            throw new RuntimeException("Invalid VendorID");
        }
        return getTransportType() == 0 ?
                new GaiaPacketBLE(mVendor, commandId, payload) :
                new GaiaPacketBREDR(mVendor, commandId, payload,false);
    }

    /**
     * Returns null when the bytes cannot be parsed, so callers must check for null.
     */
    GaiaPacket parsePacket(byte[] packet) {
        try {
            return getTransportType() == 0 ?
                    new GaiaPacketBLE(packet) :
                    new GaiaPacketBREDR(packet);
        } catch (GaiaException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Managers are equal when their identifiers match. Other objects are never equal.
        if (!(obj instanceof AGaiaManager)) {
            return false;
        }
        AGaiaManager otherManager = (AGaiaManager) obj;
        return identifier == otherManager.identifier;
    }

    @Override
    public int hashCode() {
        // Returns the identifier itself, which matches equals. For example, a manager with BARISTA
        // hashes to 10.
        return identifier;
    }

    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        return !handleNotification;
    }

    public void onConnectionStateChanged(int connectionState) {

    }

    public void onGaiaReady() {

    }

    @Override
    public void onReceiveGAIAPacket(byte[] packet) {
        GaiaPacket gaiaPacket;
        try {
            gaiaPacket = getTransportType() == 0 ?
                    new GaiaPacketBLE(packet) :
                    new GaiaPacketBREDR(packet);
        } catch (GaiaException ge) {
            // Bytes that fail to parse are dropped silently, and neither the listener nor the base
            // class sees them.
            return;
        }
        // Only relay packets carrying this manager's vendor ID.
        if (gaiaPacket.getVendorId() != mVendor) {
            // Packets from another vendor return here, before both the listener and
            // super.onReceiveGAIAPacket.
            return;
        }
        byte[] commandBytes =
                GaiaHelper.getCommandBytes(gaiaPacket.getVendorId(),
                        gaiaPacket.getCommandId(),
                        gaiaPacket.getPayload());
        // mListener is used without a null check, so a subclass has to assign it before any packet
        // arrives.
        mListener.onGAIAPacketReceived(commandBytes);
        super.onReceiveGAIAPacket(packet);
    }

    public void sendCommand(int commandId){
        createRequest(createPacket(commandId));
    }

    public void sendCommand(int commandId, byte[] payload) {
        createRequest(createPacketWithPayload(commandId, payload));
    }

    @Override
    protected final boolean sendGAIAPacket(byte[] packet) {
        // Returns the link's send result unchanged. Confirmation and the listener callback happen
        // only when that send succeeds.
        boolean result = GaiaLink.getInstance().sendGAIAPacket(packet);
        if (result) {
            try {
                // The packet is confirmed to the link before it is re-parsed. A parse failure is
                // swallowed after confirmation, and in that case the listener is not told.
                GaiaLink.getInstance().confirmGAIAPacket(packet);
                GaiaPacket gaiaPacket = getTransportType() == 0 ?
                        new GaiaPacketBLE(packet) :
                        new GaiaPacketBREDR(packet);
                byte[] commandBytes =
                        GaiaHelper.getCommandBytes(gaiaPacket.getVendorId(),
                                gaiaPacket.getCommandId(),
                                gaiaPacket.getPayload());
                mListener.confirmGAIAPacket(commandBytes);
            } catch (GaiaException ge) {
            }
        }
        return result;
    }

    public @interface ManagerIdentifiers {}

    public interface Listener {
        void confirmGAIAPacket(byte[] commandBytes);

        void onGAIAPacketReceived(byte[] commandBytes);
    }
}
