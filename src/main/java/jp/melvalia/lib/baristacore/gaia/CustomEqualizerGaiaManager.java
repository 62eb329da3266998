/*
 * Reads and writes single user EQ parameters over GAIA with vendor 10, and turns the
 * acknowledgements into Listener callbacks. Requests go out through createRequest. A successful
 * reply is split into band and type and reported as master gain for band 0, otherwise as filter,
 * frequency, gain or quality. A failed reply maps two status codes to callbacks and otherwise only
 * logs.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.util.Log;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaUtils;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import jp.melvalia.lib.baristacore.model.equalizer.parameters.Filter;
import jp.melvalia.lib.baristacore.model.equalizer.parameters.ParameterType;

/**
 * User EQ band parameters. A parameter is addressed by preset and a parameter byte: band number
 * in the high nibble (band 0 holds the master gain), {@link ParameterType} ordinal in the low one.
 * Get (666) sends [preset, parameter]; its acknowledgement carries
 * [status, preset, parameter, value (2 bytes)]. Set (538) sends [preset, parameter, value (2 bytes)].
 */
public class CustomEqualizerGaiaManager extends AGaiaManager {
    private final String logTag = "CustomEqualizerGaiaManager";
    private static final int MASTER_GAIN = 0x01;

    public interface Listener extends AGaiaManager.Listener {
        void onSetEQParameter();

        void onIncorrectState();

        void onGetFilter(int band, Filter filter);

        void onGetQuality(int band, int quality);

        void onGetFrequency(int band, int frequency);

        void onGetGain(int band, int gain);

        void onGetMasterGain(int masterGain);

        void onControlNotSupported();
    }

    public CustomEqualizerGaiaManager(Context context, int transport) {
        super(transport);
        identifier = CUSTOM_EQUALIZER;
        // getListener casts mListener to Listener, so the handler built here from the context must
        // implement that interface.
        mVendor = 10;
        mListener = new CustomEqualizerGaiaHandler(context);
    }

    private Listener getListener() {
        return (Listener) mListener;
    }

    public void getEQParameter(int preset, int parameter) {
        createRequest(createPacketWithPayload(666, new byte[]{(byte) preset, (byte) parameter}));
    }

    public void setEQParameter(int preset, int parameter, int value) {
        // The value goes big-endian in two bytes: 1000 becomes 0x03, 0xE8, and -300 becomes 0xFE,
        // 0xD4.
        createRequest(createPacketWithPayload(538,
                new byte[]{(byte) preset, (byte) parameter, (byte) (value >> 8), (byte) value}));
    }

    public void getMasterGain() {
        // Preset 0 and parameter 0x01 mean band 0, type 1; any band 0 reply is reported as master
        // gain whatever its type.
        getEQParameter(0, MASTER_GAIN);
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        if (packet.getCommand() == 538) {
            getListener().onSetEQParameter();
            return;
        }
        byte[] payload = packet.getPayload();
        // A reply shorter than status, preset, parameter and two value bytes is dropped without a
        // callback.
        if (packet.getCommand() != 666 || payload.length < 5) {
            return;
        }
        // Parameter byte 0x23 gives band 2 and type 3.
        int band = (payload[2] & 0xF0) >> 4;
        int type = payload[2] & 0x0F;
        // Gains are signed.
        int value = (short) GaiaUtils.extractIntFromByteArray(payload, 3, 2, false);
        if (band == 0) {
            getListener().onGetMasterGain(value);
        } else if (type == ParameterType.FILTER.ordinal() && value >= 0 && value < Filter.values().length) {
            getListener().onGetFilter(band, Filter.values()[value]);
        } else if (type == ParameterType.FREQUENCY.ordinal()) {
            // Masking undoes the sign extension, so frequency and quality read unsigned: 0xFED4
            // gives 65236.
            getListener().onGetFrequency(band, value & 0xFFFF);
        } else if (type == ParameterType.GAIN.ordinal()) {
            getListener().onGetGain(band, value);
        } else if (type == ParameterType.QUALITY.ordinal()) {
            getListener().onGetQuality(band, value & 0xFFFF);
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        Log.w(logTag, "ACK Unsuccessful : " + GAIA.getStatusToString(packet.getStatus()));
        // Only statuses 6 and 1 reach the listener; any other failure is only logged.
        if (packet.getStatus() == 6) {
            getListener().onIncorrectState();
        } else if (packet.getStatus() == 1) {
            getListener().onControlNotSupported();
        }
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        // No listener callback is made here, so a caller waiting on this request is not told.
        Log.w(logTag, "hasNotReceivedAcknowledgementPacket");
    }
}
