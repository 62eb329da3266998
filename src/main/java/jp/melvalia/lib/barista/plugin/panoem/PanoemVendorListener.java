/*
 * Parses vendor-specific GAIA packets from the headset and turns them into typed callbacks. Raw
 * bytes from responses and notifications are first built into a GAIAEXCommandPacket. Responses are
 * filtered to one vendor ID and to acknowledgements, and then a command code picks a private
 * receive method. Notifications are routed by event number. Each receive method checks the payload
 * length, extracts a value after the first payload byte and calls a protected hook that by default
 * only logs, so subclasses override the hooks to consume the values. A notification whose handler
 * reports failure is answered with an acknowledgment carrying status 5.
 */
package jp.melvalia.lib.barista.plugin.panoem;

import android.util.Log;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaUtils;

import jp.melvalia.lib.baristacore.BaristaAPI;
import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Registered with BaristaAPI as both a listener and a vendor listener; its only field is the log
 * tag, so handling one packet leaves nothing behind for the next.
 */
public class PanoemVendorListener extends BaristaAPI.Listener implements BaristaAPI.VendorListener {

    private String TAG = "PANOEM";

    @Override
    public void onReceiveVendorResponse(byte[] data) {
        // If build returns null, handling ends here with no log and no callback.
        GAIAEXCommandPacket packet = GAIAEXCommandPacket.build(data);
        if (packet == null) {
            return;
        }

        Utils.LogDebug(TAG, "command: 0x" + GaiaUtils.getHexadecimalStringFromInt(packet.getCommand()));
        Utils.LogDebug(TAG, "vendorId: 0x" + GaiaUtils.getHexadecimalStringFromInt(packet.getVendorId()));
        Utils.LogDebug(TAG, "payloadLen: " + packet.getPayload().length);

        // Responses from any vendor ID other than 58 are logged and ignored, so commands from
        // other vendors never reach the switch.
        if (packet.getVendorId() != 58) {
            Utils.LogDebug(TAG, "Vendor ID Invalid");
            return;
        }

        // Only acknowledgements are dispatched; any other response leaves the method with no
        // callback.
        if (packet.isAcknowledgement()) {
            // A non-zero status sends the command to onFailure before any payload parsing, so the
            // get handlers only ever see successful acknowledgements.
            if (packet.getStatus() != 0) {
                onFailure(packet.getCommand(), packet.getStatus());
            } else {
                // Get commands go to a receive method that parses the payload, while set commands
                // carry no value and call their hook directly. A code absent from the switch, such
                // as 258, is ignored without any callback.
                switch (packet.getCommand()) {
                    case 257:
                        receiveGetModelIdACK(packet);
                        break;
                    case 259:
                        receiveGetModelColorACK(packet);
                        break;
                    case 260:
                        onSetModelColor();
                        break;
                    case 513:
                        receiveGetA2DPOptionCodecsACK(packet);
                        break;
                    case 514:
                        onSetA2DPOptionCodecs();
                        break;
                    case 515:
                        receiveGetNoiseCancellingModeACK(packet);
                        break;
                    case 516:
                        onSetNoiseCancellingMode();
                        break;
                    case 517:
                        receiveGetPresetEQACK(packet);
                        break;
                    case 518:
                        onSetPresetEQ();
                        break;
                    case 519:
                        receiveGetAmbientEnhancerSettingACK(packet);
                        break;
                    case 520:
                        onSetAmbientEnhancerSetting();
                        break;
                    case 521:
                        receiveGetAutoPowerOffSettingACK(packet);
                        break;
                    case 522:
                        onSetAutoPowerOffSetting();
                        break;
                    case 769:
                        receiveGetA2DPStreamCodecInfoACK(packet);
                        break;
                    case 770:
                        receiveGetBatteryRemainingACK(packet);
                        break;
                }
            }
        }
    }

    @Override
    public void onReceiveVendorNotification(byte[] data) {
        GAIAEXCommandPacket packet = GAIAEXCommandPacket.build(data);
        if (packet == null) {
            return;
        }

        Utils.LogDebug(TAG, "command: 0x" + GaiaUtils.getHexadecimalStringFromInt(packet.getCommand()));
        Utils.LogDebug(TAG, "vendorId: 0x" + GaiaUtils.getHexadecimalStringFromInt(packet.getVendorId()));
        Utils.LogDebug(TAG, "payloadLen: " + packet.getPayload().length);

        // Stays false unless an event handler parsed its payload, and that result decides whether
        // the acknowledgment below is sent.
        boolean handled = false;
        // Every other notification command falls through as unhandled.
        if (packet.getCommand() == GAIA.COMMAND_EVENT_NOTIFICATION) {
            handled = receiveEventNotification(packet);
        }

        // Unhandled notifications are acknowledged with status 5
        if (!handled) {
            // The raw notification bytes are passed back, not the parsed packet.
            new BaristaAPI.Vendor().sendAcknowledgment(5, data, null);
        }
    }

    /**
     * The default hooks from here on only log, and a subclass overrides them to act on the values.
     * onFailure receives the command code together with the non-zero status from the
     * acknowledgement.
     */
    protected void onFailure(int command, int status) {
        Utils.LogDebug(TAG, "onFailure: 0x" + GaiaUtils.getHexadecimalStringFromInt(command));
    }

    protected void onGetModelId(int model) {
        Utils.LogDebug(TAG, "onGetModelId: " + model);
    }

    protected void onGetModelColor(int modelColor) {
        Utils.LogDebug(TAG, "onGetModelColor: " + modelColor);
    }

    protected void onSetModelColor() {
        Utils.LogDebug(TAG, "onSetModelColor");
    }

    protected void onGetA2DPOptionCodecs(int codecs) {
        Utils.LogDebug(TAG, "onGetA2DPOptionCodecs: " + codecs);
    }

    protected void onSetA2DPOptionCodecs() {
        Utils.LogDebug(TAG, "onSetA2DPOptionCodecs");
    }

    protected void onGetNoiseCancellingMode(int noiseCancellingMode) {
        Utils.LogDebug(TAG, "onGetNoiseCancellingMode: " + noiseCancellingMode);
    }

    protected void onSetNoiseCancellingMode() {
        Utils.LogDebug(TAG, "onSetNoiseCancellingMode");
    }

    protected void onGetPresetEQ(int presetEQ) {
        Utils.LogDebug(TAG, "onGetPresetEQ: " + presetEQ);
    }

    protected void onSetPresetEQ() {
        Utils.LogDebug(TAG, "onSetPresetEQ");
    }

    protected void onGetAmbientEnhancerSetting(boolean setting) {
        Utils.LogDebug(TAG, "onGetAmbientEnhancerSetting: " + setting);
    }

    protected void onSetAmbientEnhancerSetting() {
        Utils.LogDebug(TAG, "onSetAmbientEnhancerSetting");
    }

    protected void onGetAutoPowerOffSetting(int status, int timeout) {
        Utils.LogDebug(TAG, "onGetAutoPowerOffSetting mode: " + status + ", timeout: " + timeout);
    }

    protected void onSetAutoPowerOffSetting() {
        Log.d(TAG, "onSetAmbientEnhancerSetting");
    }

    protected void onGetA2DPStreamCodecInfo(GAIAExPanoem.A2DPStreamCodecInfo info) {
        Utils.LogDebug(TAG, "onGetA2DPStreamCodecInfo");
        Utils.LogDebug(TAG, "codec: " + info.codec);
        Utils.LogDebug(TAG, "samplingFreq: " + info.samplingFreq);
        Utils.LogDebug(TAG, "chanelMode: " + info.channelMode);
        Utils.LogDebug(TAG, "bitRate: " + info.bitRate);
        Utils.LogDebug(TAG, "vbrFlag: " + info.vbrFlag);
    }

    protected void onGetBatteryRemaining(int batteryRemaining) {
        Utils.LogDebug(TAG, "onGetBatteryRemaining: " + batteryRemaining);
    }

    /**
     * Reached only from the language-changed notification, because no acknowledgement case calls
     * it.
     */
    protected void onGetAudioPromptLanguage(int language) {
        Utils.LogDebug(TAG, "onGetAudioPromptLanguage: " + language);
    }

    private void receiveGetModelIdACK(GAIAEXCommandPacket packet) {
        if (packet.getPayload().length >= 3) {
            // Needs three payload bytes, because the model ID is read from offset 1 with length 2
            // as one integer.
            int modelId = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 2, false);
            onGetModelId(modelId);
        }
    }

    private void receiveGetModelColorACK(GAIAEXCommandPacket packet) {
        // The one-byte get replies (colour, codecs, noise cancelling mode and preset EQ) share
        // this shape: they need at least two bytes and take the value at offset 1. A shorter
        // payload produces no callback.
        if (packet.getPayload().length >= 2) {
            int modelColor = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 1, false);
            onGetModelColor(modelColor);
        }
    }

    private void receiveGetA2DPOptionCodecsACK(GAIAEXCommandPacket packet) {
        if (packet.getPayload().length >= 2) {
            int codecs = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 1, false);
            onGetA2DPOptionCodecs(codecs);
        }
    }

    private void receiveGetNoiseCancellingModeACK(GAIAEXCommandPacket packet) {
        if (packet.getPayload().length >= 2) {
            int noiseCancellingMode = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 1, false);
            onGetNoiseCancellingMode(noiseCancellingMode);
        }
    }

    private void receiveGetPresetEQACK(GAIAEXCommandPacket packet) {
        if (packet.getPayload().length >= 2) {
            int presetEQ = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 1, false);
            onGetPresetEQ(presetEQ);
        }
    }

    private void receiveGetAmbientEnhancerSettingACK(GAIAEXCommandPacket packet) {
        byte[] data = packet.getPayload();
        if (data.length >= 2) {
            // Only the exact byte 0x01 counts as enabled, so 0x00, 0x02 or any other value reports
            // false.
            boolean enable = (data[1] == 0x01);
            onGetAmbientEnhancerSetting(enable);
        }
    }

    private void receiveGetAutoPowerOffSettingACK(GAIAEXCommandPacket packet) {
        // Mode sits at offset 1 and timer at offset 2, so three bytes are required; with only two
        // bytes neither value is reported.
        if (packet.getPayload().length >= 3) {
            int mode = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 1, false);
            int timer = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 2, 1, false);

            onGetAutoPowerOffSetting(mode, timer);
        }
    }

    private void receiveGetA2DPStreamCodecInfoACK(GAIAEXCommandPacket packet) {
        // Parsing and its length checks are done in GAIAExPanoem, and a null result means nothing
        // is reported.
        GAIAExPanoem.A2DPStreamCodecInfo info = GAIAExPanoem.getA2DPStreamCodecInfoFrom(packet);
        if (info != null) {
            onGetA2DPStreamCodecInfo(info);
        }
    }

    private void receiveGetBatteryRemainingACK(GAIAEXCommandPacket packet) {
        Integer batteryRemaining = GAIAExPanoem.getBatteryRemainingFrom(packet);
        if (batteryRemaining != null) {
            onGetBatteryRemaining(batteryRemaining);
        }
    }

    private boolean receiveEventNotification(GAIAEXCommandPacket packet) {
        // An empty payload, or an event number outside 1 to 5, returns false and so triggers the
        // status 5 acknowledgment in onReceiveVendorNotification.
        if (packet.getPayload().length >= 1) {
            int event = packet.getEvent();
            if (event == 1) {
                return receiveEventBatteryRemainingChanged(packet);
            } else if (event == 2) {
                return receiveEventA2DPStreamInfoChanged(packet);
            } else if (event == 3) {
                return receiveEventNoiseCancellingModeChanged(packet);
            } else if (event == 4) {
                return receiveEventAmbientEnhancerSettingChanged(packet);
            } else if (event == 5) {
                return receiveEventVoicePromptLanguageChanged(packet);
            }
        }

        return false;
    }

    private boolean receiveEventBatteryRemainingChanged(GAIAEXCommandPacket packet) {
        Integer battery = GAIAExPanoem.getBatteryRemainingFrom(packet);

        if (battery != null) {
            onGetBatteryRemaining(battery);
        }

        // Returns whether a battery value was parsed, so the caller acknowledges with status 5
        // only when parsing failed.
        return battery != null;
    }

    private boolean receiveEventA2DPStreamInfoChanged(GAIAEXCommandPacket packet) {
        GAIAExPanoem.A2DPStreamCodecInfo info = GAIAExPanoem.getA2DPStreamCodecInfoFrom(packet);
        if (info != null) {
            onGetA2DPStreamCodecInfo(info);
        }

        return info != null;
    }

    private boolean receiveEventNoiseCancellingModeChanged(GAIAEXCommandPacket packet) {
        Utils.LogDebug(TAG, "receiveEventNoiseCancellingModeChanged");
        // Uses the same layout as the noise cancelling acknowledgement: the value is at offset 1
        // and at least two bytes are needed.
        if (packet.getPayload().length >= 2) {
            int mode = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 1, false);
            onGetNoiseCancellingMode(mode);
            return true;
        }

        return false;
    }

    private boolean receiveEventAmbientEnhancerSettingChanged(GAIAEXCommandPacket packet) {
        byte[] data = packet.getPayload();
        if (data.length >= 2) {
            boolean enable = (data[1] == 0x01);
            onGetAmbientEnhancerSetting(enable);
            return true;
        }

        return false;
    }

    private boolean receiveEventVoicePromptLanguageChanged(GAIAEXCommandPacket packet) {
        byte[] data = packet.getPayload();

        if (data.length >= 2) {
            // The byte widens to a signed int, so 0x80 arrives as -128 rather than 128.
            int language = data[1];
            onGetAudioPromptLanguage(language);
            return true;
        }

        return false;
    }
}
