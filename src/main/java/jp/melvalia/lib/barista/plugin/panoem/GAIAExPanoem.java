package jp.melvalia.lib.barista.plugin.panoem;

/**
 * Decoders of the Panoem vendor payloads. Acknowledgements (status first) and event notifications
 * (event first) carry the same value from byte 1.
 */
public class GAIAExPanoem {

    /**
     * Codec of the A2DP stream, payload bytes 1 to 6: codec, sampling frequency, channel mode,
     * bit rate (2 bytes, kbps), VBR flag. Codec, frequency and channel mode use the values of
     * android.bluetooth.BluetoothCodecConfig (e.g. codec 0 SBC, 1 AAC, 2 aptX, 3 aptX HD, 4 LDAC;
     * frequency 0x01 44.1 kHz, 0x02 48 kHz, 0x04 88.2 kHz, 0x08 96 kHz; channel 0x01 mono, 0x02
     * stereo).
     */
    public static class A2DPStreamCodecInfo {
        public final int codec;
        public final int samplingFreq;
        public final int channelMode;
        public final int bitRate;
        public final boolean vbrFlag;

        public A2DPStreamCodecInfo(int codec, int samplingFreq, int channelMode, int bitRate, boolean vbrFlag) {
            this.codec = codec;
            this.samplingFreq = samplingFreq;
            this.channelMode = channelMode;
            this.bitRate = bitRate;
            this.vbrFlag = vbrFlag;
        }
    }

    /**
     * @return null if the payload is too short
     */
    public static A2DPStreamCodecInfo getA2DPStreamCodecInfoFrom(GAIAEXCommandPacket packet) {
        byte[] data = packet.getPayload();
        if (data.length < 7) {
            return null;
        }
        return new A2DPStreamCodecInfo(data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF,
                ((data[4] & 0xFF) << 8) | (data[5] & 0xFF), data[6] == 1);
    }

    /**
     * Battery remaining in percent, byte 1.
     *
     * @return null if the payload is too short
     */
    public static Integer getBatteryRemainingFrom(GAIAEXCommandPacket packet) {
        byte[] data = packet.getPayload();
        return data.length < 2 ? null : data[1] & 0xFF;
    }
}
