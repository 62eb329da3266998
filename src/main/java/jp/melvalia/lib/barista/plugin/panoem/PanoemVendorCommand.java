/*
 * Builds Panoem vendor commands and hands them to Barista's vendor channel. Each public method
 * calls send with a fixed command code and zero to two argument bytes, and nothing here waits for
 * or parses a reply. Every subscribe method uses the same register code with one event number as
 * its only byte, so each call registers one event.
 */
package jp.melvalia.lib.barista.plugin.panoem;

import jp.melvalia.lib.baristacore.BaristaAPI;

/**
 * Sender side of the Panoem vendor commands (vendor 0x3A). Replies come back through
 * {@link PanoemVendorListener}; the command codes are the ones its switch handles.
 */
public class PanoemVendorCommand {
    public static final int VENDOR_ID = 58;

    /** Notification events the subscribe methods register. */
    public static final int EVENT_BATTERY_REMAINING_CHANGED = 1;
    public static final int EVENT_A2DP_AUDIO_STREAM_INFO_CHANGED = 2;
    public static final int EVENT_NOISE_CANCELLING_MODE_CHANGED = 3;
    public static final int EVENT_AMBIENT_ENHANCER_SETTING_CHANGED = 4;
    public static final int EVENT_VOICE_PROMPT_LANGUAGE_CHANGED = 5;

    /**
     * 16385 is 0x4001, and every subscribe method sends it with a single event byte.
     */
    private static final int REGISTER_NOTIFICATION = 16385;

    /**
     * A single Vendor instance per command object carries every send, always with VENDOR_ID as the
     * vendor.
     */
    private final BaristaAPI.Vendor vendor = new BaristaAPI.Vendor();

    private void send(int command, int... values) {
        byte[] payload = new byte[values.length];
        // Each value is cast to byte, so only its low 8 bits go out: 300 is sent as 44, and -1 as
        // 0xFF.
        for (int i = 0; i < values.length; i++) payload[i] = (byte) values[i];
        vendor.sendCommand(VENDOR_ID, command, payload);
    }

    public void getModelId() {
        send(257);
    }

    public void getModelColor() {
        send(259);
    }

    public void setModelColor(int color) {
        send(260, color);
    }

    /** Connection mode: flags of the optional codecs the headset may use. */
    public void getA2DPOptionCodecs() {
        send(513);
    }

    public void setA2DPOptionCodecs(int flags) {
        send(514, flags);
    }

    public void getNoiseCancellingMode() {
        send(515);
    }

    public void setNoiseCancellingMode(int mode) {
        send(516, mode);
    }

    public void getPresetEQ() {
        send(517);
    }

    public void getAmbientEnhancerSetting() {
        send(519);
    }

    public void setAmbientEnhancerSetting(boolean enable) {
        // The flag becomes one byte, 1 for true and 0 for false.
        send(520, enable ? 1 : 0);
    }

    public void getAutoPowerOffSetting() {
        send(521);
    }

    /**
     * @param mode auto power-off mode
     * @param time time-out in minutes
     */
    public void setAutoPowerOffSetting(int mode, int time) {
        // Sent as two bytes, mode first and then time; a time over 255 keeps only its low 8 bits,
        // so 300 minutes would go out as 44.
        send(522, mode, time);
    }

    public void getA2DPStreamCodecInfo() {
        send(769);
    }

    public void getBatteryRemaining() {
        send(770);
    }

    public void subscribeBatteryRemainingChanged() {
        send(REGISTER_NOTIFICATION, EVENT_BATTERY_REMAINING_CHANGED);
    }

    public void subscribeA2DPAudioStreamInfoChanged() {
        send(REGISTER_NOTIFICATION, EVENT_A2DP_AUDIO_STREAM_INFO_CHANGED);
    }

    public void subscribeNoiseCancellingModeChanged() {
        send(REGISTER_NOTIFICATION, EVENT_NOISE_CANCELLING_MODE_CHANGED);
    }

    public void subscribeAmbientEnhancerSettingChanged() {
        send(REGISTER_NOTIFICATION, EVENT_AMBIENT_ENHANCER_SETTING_CHANGED);
    }

    public void subscribeVoicePromptLanguageChanged() {
        send(REGISTER_NOTIFICATION, EVENT_VOICE_PROMPT_LANGUAGE_CHANGED);
    }
}
