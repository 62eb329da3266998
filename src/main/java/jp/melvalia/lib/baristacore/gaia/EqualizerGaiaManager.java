/*
 * Gets and sets the on/off state of three numbered EQ controls, and the preset number, over GAIA
 * with vendor 10, reporting each acknowledgement through Listener. A control number indexes two
 * parallel command tables when a request is sent, and controlOf maps a reply's command back to its
 * control. Both an out-of-range control and a status 1 failure on a control command end in
 * onControlNotSupported.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.util.Log;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

/**
 * Preset EQ and the on/off state of the 3D enhancement, bass boost and user EQ controls.
 */
public class EqualizerGaiaManager extends AGaiaManager {
    private final String logTag = "EqualizerGaiaManager";

    /** Controls, as BaristaAPI.Equalizers passes them. */
    public static final int CONTROL_3D_ENHANCEMENT = 1;
    public static final int CONTROL_BASS_BOOST = 2;
    public static final int CONTROL_USER_EQ = 3;

    /** Get and set commands of each control, indexed by control. */
    private static final int[] GET_COMMANDS = {0, 662, 661, 672};
    private static final int[] SET_COMMANDS = {0, 534, 533, 544};

    public interface Listener extends AGaiaManager.Listener {
        void onGetControlActivationState(int control, boolean isActivated);

        void onGetPreset(int preset);

        void onControlNotSupported(int control);

        void onSet3DEnhancementControl();

        void onSetBassBoostControl();

        void onSetPreset();

        void onSetUserEQControl();
    }

    public EqualizerGaiaManager(Context context, int transport) {
        super(transport);
        identifier = EQUALIZER;
        mVendor = 10;
        mListener = new EqualizerGaiaHandler(context);
    }

    private Listener getListener() {
        return (Listener) mListener;
    }

    public void getActivationState(int control) {
        // The range check guards the table index: control 0 or 4 reports onControlNotSupported and
        // sends nothing.
        if (control < CONTROL_3D_ENHANCEMENT || control > CONTROL_USER_EQ) {
            getListener().onControlNotSupported(control);
            return;
        }
        createRequest(createPacket(GET_COMMANDS[control]));
    }

    public void setActivationState(int control, boolean activate) {
        if (control < CONTROL_3D_ENHANCEMENT || control > CONTROL_USER_EQ) {
            getListener().onControlNotSupported(control);
            return;
        }
        // activate becomes the single payload byte, 1 or 0.
        createRequest(createPacketWithPayload(SET_COMMANDS[control], new byte[]{(byte) (activate ? 1 : 0)}));
    }

    public void getPreset() {
        createRequest(createPacket(660));
    }

    public void setPreset(int preset) {
        createRequest(createPacketWithPayload(532, new byte[]{(byte) preset}));
    }

    /**
     * Searches both tables from control 1 upward, so 661 or 533 gives 2. The preset commands 660
     * and 532, and any unknown code, give 0.
     */
    private static int controlOf(int command) {
        for (int control = CONTROL_3D_ENHANCEMENT; control <= CONTROL_USER_EQ; control++) {
            if (GET_COMMANDS[control] == command || SET_COMMANDS[control] == command) return control;
        }
        return 0;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        byte[] payload = packet.getPayload();
        switch (packet.getCommand()) {
            case 662:
            case 661:
            case 672:
                if (payload.length >= 2) {
                    // Byte 0 is the status. Byte 1 equal to 1 means activated and any other value
                    // means not; a payload under two bytes gives no callback.
                    getListener().onGetControlActivationState(controlOf(packet.getCommand()), payload[1] == 1);
                }
                break;
            case 660:
                if (payload.length >= 2) {
                    // Masking reads the preset unsigned, so 0xFF gives 255.
                    getListener().onGetPreset(payload[1] & 0xFF);
                }
                break;
            case 534:
                getListener().onSet3DEnhancementControl();
                break;
            case 533:
                getListener().onSetBassBoostControl();
                break;
            case 544:
                getListener().onSetUserEQControl();
                break;
            case 532:
                getListener().onSetPreset();
                break;
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        Log.w(logTag, "ACK Unsuccessful : " + GAIA.getStatusToString(packet.getStatus()));
        int control = controlOf(packet.getCommand());
        // Control 0 keeps failed preset commands out of onControlNotSupported; other statuses are
        // only logged.
        if (packet.getStatus() == 1 && control != 0) {
            getListener().onControlNotSupported(control);
        }
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        // Only logged, and the listener is not told.
        Log.w(logTag, "hasNotReceivedAcknowledgementPacket");
    }
}
