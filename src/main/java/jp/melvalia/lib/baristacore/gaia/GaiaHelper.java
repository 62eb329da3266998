/*
 * Helpers that turn GAIA command and status codes into readable names and that build the byte
 * array for one GAIA command. commandNameOf and statusNameOf are plain lookups. printCommand and
 * printStatus wrap those lookups and append the numeric code, so they suit log output.
 * getCommandBytes lays out a 2-byte vendor ID, then a 2-byte command code, then the payload bytes,
 * in one array. None of these methods keeps any state, so they can be called in any order and from
 * any thread.
 */
package jp.melvalia.lib.baristacore.gaia;

import com.qualcomm.libraries.gaia.GaiaUtils;

/**
 * This is a collection of utility methods for BARISTA.
 * <p>Please note that some of them are basically for debugging purpose</p>
 */
public class GaiaHelper {

    /**
     * Returns the name of the GAIA command associated with <code>command</code>.
     * <p>When the given <code>command</code> is not a known GAIA command, it returns
     * string "UNKNOWN".</p>
     *
     * @param command The command code.
     * @return The name of the GAIA command for the given code
     */
    public static String commandNameOf(int command) {
        // Maps a command code to its name through a single switch. The cases are not in numeric
        // order, so look up a code by searching for it, not by position. Many configuration codes
        // pair up 128 apart, for example SET_LED_CONFIGURATION at 257 (0x0101) and
        // GET_LED_CONFIGURATION at 385 (0x0181). Adding a code that already appears as another
        // case label is a compile error, which keeps each name unique per code.
        switch (command) {
            case 256: return "SET_RAW_CONFIGURATION";
            case 257: return "SET_LED_CONFIGURATION";
            case 258: return "SET_TONE_CONFIGURATION";
            case 259: return "SET_DEFAULT_VOLUME";
            case 260: return "FACTORY_DEFAULT_RESET";
            case 261: return "SET_VIBRATOR_CONFIGURATION";
            case 262: return "SET_VOICE_PROMPT_CONFIGURATION";
            case 263: return "SET_FEATURE_CONFIGURATION";
            case 264: return "SET_USER_EVENT_CONFIGURATION";
            case 265: return "SET_TIMER_CONFIGURATION";
            case 266: return "SET_AUDIO_GAIN_CONFIGURATION";
            case 267: return "SET_VOLUME_CONFIGURATION";
            case 268: return "SET_POWER_CONFIGURATION";
            case 270: return "SET_USER_TONE_CONFIGURATION";
            case 271: return "SET_DEVICE_NAME";
            case 272: return "SET_WLAN_CREDENTIALS";
            case 273: return "SET_PEER_PERMITTED_ROUTING";
            case 274: return "SET_PERMITTED_NEXT_AUDIO_SOURCE";
            case 384: return "GET_CONFIGURATION_VERSION";
            case 385: return "GET_LED_CONFIGURATION";
            case 386: return "GET_TONE_CONFIGURATION";
            case 387: return "GET_DEFAULT_VOLUME";
            case 388: return "GET_CONFIGURATION_ID";
            case 389: return "GET_VIBRATOR_CONFIGURATION";
            case 390: return "GET_VOICE_PROMPT_CONFIGURATION";
            case 391: return "GET_FEATURE_CONFIGURATION";
            case 392: return "GET_USER_EVENT_CONFIGURATION";
            case 393: return "GET_TIMER_CONFIGURATION";
            case 394: return "GET_AUDIO_GAIN_CONFIGURATION";
            case 395: return "GET_VOLUME_CONFIGURATION";
            case 396: return "GET_POWER_CONFIGURATION";
            case 398: return "GET_USER_TONE_CONFIGURATION";
            case 399: return "GET_DEVICE_NAME";
            case 400: return "GET_WLAN_CREDENTIALS";
            case 401: return "GET_PEER_PERMITTED_ROUTING";
            case 402: return "GET_PERMITTED_NEXT_AUDIO_SOURCE";
            // Control commands start at 0x0200 here. As with configuration, many control GET codes
            // sit 128 above their SET code, for example SET_VOLUME_ORIENTATION at 517 and
            // GET_VOLUME_ORIENTATION at 645.
            case 516: return "SET_POWER_STATE";
            case 517: return "SET_VOLUME_ORIENTATION";
            case 518: return "SET_VIBRATOR_CONTROL";
            case 519: return "SET_LED_CONTROL";
            case 520: return "FM_CONTROL";
            case 521: return "PLAY_TONE";
            case 522: return "SET_VOICE_PROMPT_CONTROL";
            case 523: return "CHANGE_AUDIO_PROMPT_LANGUAGE";
            case 524 : return "SET_SPEECH_RECOGNITION_CONTROL";
            case 525 : return "ALERT_LEDS";
            case 526: return "ALERT_TONE";
            case 528: return "ALERT_EVENT";
            case 529: return "ALERT_VOICE";
            case 530: return "SET_AUDIO_PROMPT_LANGUAGE";
            case 531 : return "START_SPEECH_RECOGNITION";
            case 532: return "SET_EQ_CONTROL";
            case 533: return "SET_BASS_BOOST_CONTROL";
            case 534: return "SET_3D_ENHANCEMENT_CONTROL";
            case 535: return "SWITCH_EQ_CONTROL";
            case 536: return "TOGGLE_BASS_BOOST_CONTROL";
            case 537: return "TOGGLE_3D_ENHANCEMENT_CONTROL";
            case 540: return "DISPLAY_CONTROL";
            case 541: return "ENTER_BLUETOOTH_PAIRING_MODE";
            case 542: return "SET_AUDIO_SOURCE";
            case 543: return "AV_REMOTE_CONTROL";
            case 544: return "SET_USER_EQ_CONTROL";
            case 545: return "TOGGLE_USER_EQ_CONTROL";
            case 546: return "SET_SPEAKER_EQ_CONTROL";
            case 547: return "TOGGLE_SPEAKER_EQ_CONTROL";
            case 548: return "SET_TWS_AUDIO_ROUTING";
            case 549: return "SET_TWS_VOLUME";
            case 550: return "TRIM_TWS_VOLUME";
            case 551: return "SET_PEER_LINK_RESERVED";
            case 554: return "TWS_PEER_START_ADVERTISING";
            case 555: return "FIND_MY_REMOTE";
            case 556: return "SET_SUPPORTED_FEATURES";
            case 557: return "DISCONNECT";
            case 642: return "GET_BOOT_MODE";
            case 647: return "GET_LED_CONTROL";
            case 645: return "GET_VOLUME_ORIENTATION";
            case 646: return "GET_VIBRATOR_CONTROL";
            case 650 : return "GET_VOICE_PROMPT_CONTROL";
            case 658 : return "GET_AUDIO_PROMPT_LANGUAGE";
            case 652 : return "GET_SPEECH_RECOGNITION_CONTROL";
            case 660 : return "GET_EQ_CONTROL";
            case 661 : return "GET_BASS_BOOST_CONTROL";
            case 662 : return "GET_3D_ENHANCEMENT_CONTROL";
            case 670 : return "GET_AUDIO_SOURCE";
            case 672: return "GET_USER_EQ_CONTROL";
            case 674: return "GET_SPEAKER_EQ_CONTROL";
            case 679: return "GET_PEER_LINK_RESERVED";
            case 676: return "GET_TWS_AUDIO_ROUTING";
            case 677: return "GET_TWS_VOLUME";
            case 774: return "GET_PIO_STATE";
            case 417: return "GET_DFU_PARTITION";
            case 416: return "GET_MOUNTED_PARTITIONS";
            case 800: return "GET_HOST_FEATURE_INFORMATION";
            case 768: return "GET_API_VERSION";
            case 769: return "GET_CURRENT_RSSI";
            case 770: return "GET_CURRENT_BATTERY_LEVEL";
            case 771: return "GET_MODULE_ID";
            case 772: return "GET_APPLICATION_VERSION";
            case 1411: return "GET_FEATURE";
            case 1537: return "DATA_TRANSFER_SETUP";
            case 1538: return "DATA_TRANSFER_CLOSE";
            case 1539: return "HOST_TO_DEVICE_DATA";
            case 1540: return "DEVICE_TO_HOST_DATA";
            case 775: return "READ_ADC";
            case 1559: return "WRITE_STREAM";
            case 1553: return "OPEN_STORAGE_PARTITION";
            case 1562: return "MOUNT_STORAGE_PARTITION";
            case 1557: return "WRITE_STORAGE_PARTITION";
            case 1560: return "CLOSE_STORAGE_PARTITION";
            case 1554: return "OPEN_UART";
            case 1568: return "GET_FILE_STATUS";
            case 1569: return "OPEN_FILE";
            case 1572: return "READ_FILE";
            case 1576: return "CLOSE_FILE";
            case 1584: return "DFU_REQUEST";
            case 1585: return "DFU_BEGIN";
            case 1586: return "DFU_WRITE";
            case 1587: return "DFU_COMMIT";
            case 1588: return "DFU_GET_RESULT";
            case 1600: return "VM_UPGRADE_CONNECT";
            case 1601: return "VM_UPGRADE_DISCONNECT";
            case 1602: return "VM_UPGRADE_CONTROL";
            case 1603: return "VM_UPGRADE_DATA";
            case 1552: return "GET_STORAGE_PARTITION_STATUS";
            case 1544 : return "I2C_TRANSFER";
            case 1281: return "AUTHENTICATE_REQUEST";
            case 1282: return "AUTHENTICATE_RESPONSE";
            case 1283: return "SET_FEATURE";
            case 1284: return "SET_SESSION_ENABLE";
            case 1408: return "GET_AUTH_BITMAPS";
            case 1792: return "NO_OPERATION";
            case 1793: return "GET_DEBUG_FLAGS";
            case 1794: return "SET_DEBUG_FLAGS";
            case 1808: return "RETRIEVE_PS_KEY";
            case 1809: return "RETRIEVE_FULL_PS_KEY";
            case 1810: return "STORE_PS_KEY";
            case 1811: return "FLOOD_PS";
            case 1812: return "STORE_FULL_PS_KEY";
            case 1824: return "SEND_DEBUG_MESSAGE";
            case 1825: return "SEND_APPLICATION_MESSAGE";
            case 1826: return "SEND_KALIMBA_MESSAGE";
            case 1872 : return "DELETE_PDL";
            case 1874 : return "SET_BLE_CONNECTION_PARAMETERS";
            case 1856 : return "GET_DEBUG_VARIABLE";
            case 1857 : return "SET_DEBUG_VARIABLE";
            case 1840 : return "GET_MEMORY_SLOTS";
            // The notification codes sit far above the rest: 16385 is 0x4001, and GET_NOTIFICATION
            // at 16513 is 0x4081.
            case 16385 : return "REGISTER_NOTIFICATION";
            case 16386 : return "CANCEL_NOTIFICATION";
            case 16387 : return "EVENT_NOTIFICATION";
            case 16513 : return "GET_NOTIFICATION";
            case 576: return "SET_CODEC";
            case 704: return "GET_CODEC";
            case 278: return "SET_ONE_TOUCH_DIAL_STRING";
            case 406: return "GET_ONE_TOUCH_DIAL_STRING";
            case 778: return "GET_PEER_ADDRESS";
            case 784: return "GET_DFU_STATUS";
            case 289: return "SET_DFU_PARTITION";
            case 513 : return "CHANGE_VOLUME";
            case 514 : return "DEVICE_RESET";
            case 1412: return "GET_SESSION_ENABLE";
            // Any code without a case label falls here, including negative values and values wider
            // than 16 bits, so callers always get a non-null string.
            default: return "UNKNOWN";
        }
    }

    /**
     * 指定の GAIA Command コードに対応するバイト配列を構成する。
     * <p>
     * [2 byte] Vendor ID
     * [2 byte] Command Code
     * [nbyte]  Payload (optional)
     * </p>
     *
     * @param vendorId Vendor ID
     * @param command  GAIA command code
     * @param payload  Payload, you can set 0 byte byte array if there is no that
     *
     * @return GAIA command data
     */
    public static byte[] getCommandBytes(int vendorId, int command, byte[] payload) {
        // The array is sized exactly for the 4 header bytes plus the payload. A payload of 3 bytes
        // gives a 7-byte array: vendor ID in bytes 0–1, command in bytes 2–3 and payload in bytes
        // 4–6. An empty payload gives a 4-byte frame. A null payload throws NullPointerException
        // here, before anything is written.
        byte bytes[] = new byte[4 + payload.length];

        final int COMMAND_OFFSET  = 2;
        final int PAYLOAD_OFFSET  = 4;
        final int BYTECOUNT_SHORT = 2;
        // This flag goes to GaiaUtils as its byte-order argument for both header fields, so the
        // vendor ID and the command code use the same ordering. Changing it changes the wire
        // layout of every frame built here.
        final boolean LITTLE_ENDIAN = false;

        // Only BYTECOUNT_SHORT (2) bytes are reserved for each header field, so the vendor ID and
        // the command code must fit in 16 bits to keep their full value.
        GaiaUtils.copyIntIntoByteArray(vendorId, bytes, 0, BYTECOUNT_SHORT, LITTLE_ENDIAN);
        GaiaUtils.copyIntIntoByteArray(command, bytes, COMMAND_OFFSET, BYTECOUNT_SHORT, LITTLE_ENDIAN);
        // The payload is copied whole, starting right after the two header fields. The array was
        // sized for it, so the copy cannot run past the end.
        System.arraycopy(payload, 0, bytes, PAYLOAD_OFFSET, payload.length);

        // A new array is returned on each call. The payload's bytes are copied into it, so later
        // changes to the caller's payload array do not affect the returned frame.
        return bytes;
    }

    /**
     * 指定の Gaia Command name, code を文字列として返す。
     * <p>(例) "GET_HOST_FEATURE_INFORMATION(0x0320)"</p>
     * @param command GAIA command code
     * @return "Command Name(0xXXXX)"
     */
    public static String printCommand(int command){
        // The code is printed as lowercase hex, padded with zeros to at least four digits. For
        // example, 800 gives "GET_HOST_FEATURE_INFORMATION(0x0320)". A negative code prints its
        // full 32-bit two's-complement form, so -1 gives "UNKNOWN(0xffffffff)".
        return GaiaHelper.commandNameOf(command) + "(" + String.format("0x%04x", command) + ")";
    }

    /**
     * 指定のステータスコードの名前、コードを文字列として返す。
     * <p>(例) "SUCCESS(0)" </p>
     * @param status Gaia Status code
     * @return "Status Name(int)"
     */
    public static String printStatus(int status) {
        // Unlike printCommand, the status is printed in decimal with no padding. For example, 5
        // gives "INVALID_PARAMETER(5)" and -1 gives "NOT_STATUS(-1)".
        return GaiaHelper.statusNameOf(status) + "(" + status + ")";
    }

    /**
     * 指定のステータスコードの名前を返す。
     * @param status Gaia Status code
     * @return コードに対応するステータス名
     */
    public static String statusNameOf(int status){
        // The switch has no default branch. Each matching case returns at once, and every other
        // value leaves the switch and reaches the return below. Known codes are -1 and 0 through
        // 7.
        switch (status) {
            case -1 : return "NOT_STATUS";
            case 0 : return "SUCCESS";
            case 1 : return "NOT_SUPPORTED";
            case 2 : return "NOT_AUTHENTICATED";
            case 3 : return "INSUFFICIENT_RESOURCES";
            case 4 : return "AUTHENTICATING";
            case 5 : return "INVALID_PARAMETER";
            case 6 : return "INCORRECT_STATE";
            case 7 : return "IN_PROGRESS";
        }
        // Reached for any status without a case label, such as 8 or -2, so the result is never
        // null.
        return "UNKNOWN";
    }
}
