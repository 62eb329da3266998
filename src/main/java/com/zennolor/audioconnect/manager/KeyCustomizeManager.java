/*
 * Holds the key-customizing state for a left and a right side (DEVICE_LEFT and DEVICE_RIGHT):
 * which function each tap or press gesture runs in general use, during an incoming call and while
 * talking. Keymap values from DeviceMmi's LiveData are decoded through KeyMapping codes into
 * per-gesture option indices. Each index is stored twice: as an init value and as a
 * MutableLiveData slot that the screen edits. The create methods run the reverse path and turn the
 * edited slot indices back into Keymap bytes. Option lists are filtered by model type once, at
 * construction, and decoding, encoding and image lookup all search those filtered lists. Boolean
 * flags track first receipt, batch setting and per-category completion, and together they decide
 * when isShowLeft, isShowRight, isRefreshView or the error dialog fire.
 */
package com.zennolor.audioconnect.manager;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.lorvevel.android.lib.util.Keymap;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.SettingsActivity;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * One shared instance is built from a BaseActivity and a DeviceMmi. Every LiveData observer it
 * registers is tied to that activity's lifecycle, so device updates reach this manager only while
 * that activity is at least started.
 */
public class KeyCustomizeManager {
    /** Instance */
    private static KeyCustomizeManager Inst = null;

    /** FunctionTags */
    public static final String KEY_CUSTOMIZE_FUNCTION_TAG = "KEY_CUSTOMIZE_FUNCTION_TAG";

    // region final
    /** Blank */
    public static final String STR_BLANK = "";
    /** NewLine Character */
    public static final String NEW_LINE_CHARACTER = System.getProperty("line.separator");
    // endregion

    // region CustomizeFunctionTarget
    public enum CustomizeFunctionTarget {
        /**
         * These are the nine gesture slots. convertIntToIndex and getImageResourceId switch on
         * them to choose which option enum and which filtered list apply. The three general taps
         * share GeneralOperationTap, while the long press and each call slot have their own enum.
         */
        GENERAL_OPERATION_SINGLE_TAP, // 本体1回タップ
        GENERAL_OPERATION_DOUBLE_TAP, // 本体2回タップ
        GENERAL_OPERATION_TRIPLE_TAP, // 本体3回タップ
        GENERAL_OPERATION_LONG_PRESS, // 本体長押し
        INCOMING_CALL_SINGLE_TAP, // 着信中1回タップ
        INCOMING_CALL_LONG_PRESS, // 着信中長押し
        TALKING_DOUBLE_TAP, // 通話中2回タップ
        TALKING_TRIPLE_TAP, // 通話中3回タップ
        TALKING_LONG_PRESS // 通話中長押し
    }
    // endregion

    // region GeneralOperationTap
    public enum GeneralOperationTap {
        /**
         * Each option carries four things: an index, an image resource, a text resource and a
         * KeyMapping code. The index is the value kept in a tap slot and compared by isEdit, and
         * the code is what travels in a Keymap byte. The index is not a position in the filtered
         * list: for RZ_S30 the list holds indices 0 to 5, then 7, 8 and 9, because
         * NOISE_CANCELLING (index 6) is dropped.
         */
        START_STOP(0x00, R.drawable.icon_btn_play_stop, R.string.id_00817, KeyMapping.KEY_MAPPING_START_STOP.getValue()), // 再生/停止
        RETURN_MUSIC(0x01, R.drawable.icon_btn_song_back, R.string.id_00818, KeyMapping.KEY_MAPPING_SONG_BACK.getValue()), // 次の曲へ戻る
        FEED_MUSIC(0x02, R.drawable.icon_btn_song_feed, R.string.id_00819, KeyMapping.KEY_MAPPING_SONG_FEED.getValue()), // 次の曲へ進む
        VOLUME_SMALL(0x03, R.drawable.icon_btn_vol_minus, R.string.id_00820, KeyMapping.KEY_MAPPING_VOLUME_DOWN.getValue()), // 音量 小
        VOLUME_LOUD(0x04, R.drawable.icon_btn_vol_plus, R.string.id_00821, KeyMapping.KEY_MAPPING_VOLUME_UP.getValue()), // 音量 大
        /**
         * ANC and NO_ANC share index 0x05 and the mode-switching code and differ only in image and
         * text. The list filter keeps just one of them for RZ_S30, RZ_S50 and EAH_AZ70, so on
         * those models index 5 resolves to a single entry.
         */
        EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_ANC(0x05, R.drawable.icon_btn_external_soundcontrol_switching, R.string.id_00822, KeyMapping.KEY_MAPPING_EXTERNAL_SOUND_MODE_SWITCHING.getValue()), // 外音コントロールモード切替
        EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_NO_ANC(0x05, R.drawable.icon_btn_external_soundcontrol_off_switching, R.string.id_00850, KeyMapping.KEY_MAPPING_EXTERNAL_SOUND_MODE_SWITCHING.getValue()), // 外音コントロールモード切替
        NOISE_CANCELLING(0x06, R.drawable.icon_btn_noise_canceling, R.string.id_00002, KeyMapping.KEY_MAPPING_NOISE_CANCEL.getValue()), // ノイズキャンセリング
        AMBIENT(0x07, R.drawable.icon_btn_ambient, R.string.id_00548, KeyMapping.KEY_MAPPING_AMBIENT.getValue()), // アンビエント
        EXTERNAL_SOUND_CONTROL_OFF(0x08, R.drawable.icon_btn_external_soundcontrol_off, R.string.id_00825, KeyMapping.KEY_MAPPING_EXTERNAL_SOUND_OFF.getValue()), // 外音コントロールオフ
        /**
         * setInitializeVariable uses index 9 as the starting value of every general tap slot. Its
         * code 0x00 is the same byte the create methods leave in place when an index is not found,
         * because their byte variables start at 0.
         */
        NO_FUNCTION(0x09, R.drawable.icon_btn_no_function, R.string.id_00826, KeyMapping.KEY_MAPPING_NO_FUNCTION.getValue()); // 機能なし

            /** Index */
            int index = -1;

            /** ImageResourceId */
            int imageResourceId = -1;

            /** TextStringId */
            int textStringId = -1;

            /** KeyMapping */
            int keyMapping = -1;

            /**
             * Constructor
             *
             * @param index
             * @param imageResourceId
             * @param textStringId
             * @param keyMapping
             */
            GeneralOperationTap(int index, int imageResourceId, int textStringId, int keyMapping) {
                this.index = index;
                this.imageResourceId = imageResourceId;
                this.textStringId = textStringId;
                this.keyMapping = keyMapping;
            }

            /**
             * Get Index
             *
             * @return int
             */
            public int getIndex() {
                // This value is written into the tap LiveData slots and compared there; it is not
                // a list position, so list.get(index) would pick the wrong entry once filtering
                // has removed something.
                return index;
            }

            /**
             * Get ResourceId
             *
             * @return int
             */
            public int getImageResourceId() {
                return imageResourceId;
            }

            /**
             * Get TextResourceId
             *
             * @return int
             */
            public int getTextStringId() {
                return textStringId;
            }

            /**
             * Get KeyMapping
             *
             * @return int
             */
            public int getKeyMapping() {
                // This is compared with the unsigned value of a Keymap byte in
                // getGeneralOperationTapIndex, and narrowed back to a byte in createMusicFeatures.
                return keyMapping;
            }
    }
    // endregion

    // region GeneralOperationPress
    public enum GeneralOperationPress {
        /**
         * These are the options for the general long press slot, with indices 0 to 3 and ANC and
         * NO_ANC both at 1. POWER_OFF is left out of the list for RZ_S30, RZ_S50 and EAH_AZ70, so
         * on those models a device byte holding its code finds no entry and decodes to the
         * fallback index 0.
         */
        VOICE_ASSISTANT(0x00, R.drawable.icon_btn_voice_assistant, R.string.id_00828, KeyMapping.KEY_MAPPING_VOICE_ASSISTANT.getValue()), // 音声アシスタント
        EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_ANC(0x01, R.drawable.icon_btn_external_soundcontrol_switching, R.string.id_00829, KeyMapping.KEY_MAPPING_EXTERNAL_SOUND_MODE_SWITCHING.getValue()), // 外音コントロールモード切替
        EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_NO_ANC(0x01, R.drawable.icon_btn_external_soundcontrol_off_switching, R.string.id_00850, KeyMapping.KEY_MAPPING_EXTERNAL_SOUND_MODE_SWITCHING.getValue()), // 外音コントロールモード切替
        POWER_OFF(0x02, R.drawable.icon_btn_power_off, R.string.id_00830, KeyMapping.KEY_MAPPING_POWER_OFF.getValue()), // 電源OFF
        NO_FUNCTION(0x03, R.drawable.icon_btn_no_function, R.string.id_00826, KeyMapping.KEY_MAPPING_NO_FUNCTION.getValue()); // 機能なし
            /** Index */
            int index = -1;

            /** ImageResourceId */
            int imageResourceId = -1;

            /** TextStringId */
            int textStringId = -1;

            /** KeyMapping */
            int keyMapping = -1;

            /**
             * Constructor
             *
             * @param index
             * @param imageResourceId
             * @param textStringId
             * @param keyMapping
             */
            GeneralOperationPress(int index, int imageResourceId, int textStringId, int keyMapping) {
                this.index = index;
                this.imageResourceId = imageResourceId;
                this.textStringId = textStringId;
                this.keyMapping = keyMapping;
            }

            /**
             * Get Index
             *
             * @return int
             */
            public int getIndex() {
                // The long press slots hold this index. The indices overlap with
                // GeneralOperationTap's, so a value only means something together with the enum of
                // its slot.
                return index;
            }

            /**
             * Get ResourceId
             *
             * @return int
             */
            public int getImageResourceId() {
                return imageResourceId;
            }

            /**
             * Get TextResourceId
             *
             * @return int
             */
            public int getTextStringId() {
                return textStringId;
            }

            /**
             * Get KeyMapping
             *
             * @return int
             */
            public int getKeyMapping() {
                return keyMapping;
            }
    }
    // endregion

    // region IncomingCallSingleTap
    public enum IncomingCallSingleTap {
    /**
     * There are two options, and the list keeps both for every model type: RZ_S30 filtering does
     * not reach this enum. RECEIVE_TEL comes first, so its index 0 is also what
     * getIncomingCallSingleTapIndex returns for an unknown code.
     */
    RECEIVE_TEL(0x00, R.drawable.icon_btn_incoming_call, R.string.id_00833, KeyMapping.KEY_MAPPING_CALL_RECEIVED.getValue()), // 電話を受ける
    NO_FUNCTION(0x01, R.drawable.icon_btn_no_function, R.string.id_00826, KeyMapping.KEY_MAPPING_NO_FUNCTION.getValue()); // 機能なし

        /** Index */
        int index = -1;

        /** ImageResourceId */
        int imageResourceId = -1;

        /** TextStringId */
        int textStringId = -1;

        /** KeyMapping */
        int keyMapping = -1;

        /**
         * Constructor
         *
         * @param index
         * @param imageResourceId
         * @param textStringId
         * @param keyMapping
         */
        IncomingCallSingleTap(int index, int imageResourceId, int textStringId, int keyMapping) {
            this.index = index;
            this.imageResourceId = imageResourceId;
            this.textStringId = textStringId;
            this.keyMapping = keyMapping;
        }

        /**
         * Get Index
         *
         * @return int
         */
        public int getIndex() {
            // This index is stored in incomingCallSingleTapLeft or incomingCallSingleTapRight, and
            // createIncomingCall matches against it to pick the short click code.
            return index;
        }

        /**
         * Get ResourceId
         *
         * @return int
         */
        public int getImageResourceId() {
            return imageResourceId;
        }

        /**
         * Get TextResourceId
         *
         * @return int
         */
        public int getTextStringId() {
            return textStringId;
        }

        /**
         * Get KeyMapping
         *
         * @return int
         */
        public int getKeyMapping() {
            return keyMapping;
        }
    }
    // endregion

    // region IncomingCallLongPress
    public enum IncomingCallLongPress {
        /**
         * CALL_REJECTION is at index 0 and NO_FUNCTION at 1, with no model filtering. Only the
         * long press byte of the incoming-call Keymap is decoded against this enum.
         */
        CALL_REJECTION(0x00, R.drawable.icon_btn_call_rejection, R.string.id_00834, KeyMapping.KEY_MAPPING_CALL_REJECTION.getValue()), // 着信拒否
        NO_FUNCTION(0x01, R.drawable.icon_btn_no_function, R.string.id_00826, KeyMapping.KEY_MAPPING_NO_FUNCTION.getValue()); // 機能なし

        /** Index */
        int index = -1;

        /** ImageResourceId */
        int imageResourceId = -1;

        /** TextStringId */
        int textStringId = -1;

        /** KeyMapping */
        int keyMapping = -1;

        /**
         * Constructor
         *
         * @param index
         * @param imageResourceId
         * @param textStringId
         * @param keyMapping
         */
        IncomingCallLongPress(int index, int imageResourceId, int textStringId, int keyMapping) {
            this.index = index;
            this.imageResourceId = imageResourceId;
            this.textStringId = textStringId;
            this.keyMapping = keyMapping;
        }

        /**
         * Get Index
         *
         * @return int
         */
        public int getIndex() {
            return index;
        }

        /**
         * Get ResourceId
         *
         * @return int
         */
        public int getImageResourceId() {
            return imageResourceId;
        }

        /**
         * Get TextResourceId
         *
         * @return int
         */
        public int getTextStringId() {
            return textStringId;
        }

        /**
         * Get KeyMapping
         *
         * @return int
         */
        public int getKeyMapping() {
            return keyMapping;
        }
    }
    // endregion

    // region TalkingDoubleTap
    public enum TalkingDoubleTap {
        /**
         * MUTE at index 0 is removed from the list for RZ_S30, RZ_S50 and EAH_AZ70, which leaves
         * indices 1 to 3 on those models. Other model types keep all four options.
         */
        MUTE(0x00, R.drawable.icon_btn_mute, R.string.id_00835, KeyMapping.KEY_MAPPING_MUTE.getValue()), // マイクミュート
        VOLUME_SMALL(0x01, R.drawable.icon_btn_vol_minus, R.string.id_00820, KeyMapping.KEY_MAPPING_VOLUME_DOWN.getValue()), // 音量 小
        VOLUME_LOUD(0x02, R.drawable.icon_btn_vol_plus, R.string.id_00821, KeyMapping.KEY_MAPPING_VOLUME_UP.getValue()), // 音量 大
        NO_FUNCTION(0x03, R.drawable.icon_btn_no_function, R.string.id_00826, KeyMapping.KEY_MAPPING_NO_FUNCTION.getValue()); // 機能なし

        /** Index */
        int index = -1;

        /** ImageResourceId */
        int imageResourceId = -1;

        /** TextStringId */
        int textStringId = -1;

        /** KeyMapping */
        int keyMapping = -1;

        /**
         * Constructor
         *
         * @param index
         * @param imageResourceId
         * @param textStringId
         * @param keyMapping
         */
        TalkingDoubleTap(int index, int imageResourceId, int textStringId, int keyMapping) {
            this.index = index;
            this.imageResourceId = imageResourceId;
            this.textStringId = textStringId;
            this.keyMapping = keyMapping;
        }

        /**
         * Get Index
         *
         * @return int
         */
        public int getIndex() {
            // For models whose list lacks MUTE, a slot holding 0 matches nothing in createTalking,
            // and the double click is sent as 0.
            return index;
        }

        /**
         * Get ResourceId
         *
         * @return int
         */
        public int getImageResourceId() {
            return imageResourceId;
        }

        /**
         * Get TextResourceId
         *
         * @return int
         */
        public int getTextStringId() {
            return textStringId;
        }

        /**
         * Get KeyMapping
         *
         * @return int
         */
        public int getKeyMapping() {
            return keyMapping;
        }
    }
    // endregion

    // region TalkingTripleTap
    public enum TalkingTripleTap {
        /**
         * This enum has the same four options, indices and codes as TalkingDoubleTap and is
         * filtered the same way. It is a separate type so that the triple-tap list and slots are
         * typed apart from the double-tap ones.
         */
        MUTE(0x00, R.drawable.icon_btn_mute, R.string.id_00835, KeyMapping.KEY_MAPPING_MUTE.getValue()), // マイクミュート
        VOLUME_SMALL(0x01, R.drawable.icon_btn_vol_minus, R.string.id_00820, KeyMapping.KEY_MAPPING_VOLUME_DOWN.getValue()), // 音量 小
        VOLUME_LOUD(0x02, R.drawable.icon_btn_vol_plus, R.string.id_00821, KeyMapping.KEY_MAPPING_VOLUME_UP.getValue()), // 音量 大
        NO_FUNCTION(0x03, R.drawable.icon_btn_no_function, R.string.id_00826, KeyMapping.KEY_MAPPING_NO_FUNCTION.getValue()); // 機能なし

        /** Index */
        int index = -1;

        /** ImageResourceId */
        int imageResourceId = -1;

        /** TextStringId */
        int textStringId = -1;

        /** KeyMapping */
        int keyMapping = -1;

        /**
         * Constructor
         *
         * @param index
         * @param imageResourceId
         * @param textStringId
         * @param keyMapping
         */
        TalkingTripleTap(int index, int imageResourceId, int textStringId, int keyMapping) {
            this.index = index;
            this.imageResourceId = imageResourceId;
            this.textStringId = textStringId;
            this.keyMapping = keyMapping;
        }

        /**
         * Get Index
         *
         * @return int
         */
        public int getIndex() {
            return index;
        }

        /**
         * Get ResourceId
         *
         * @return int
         */
        public int getImageResourceId() {
            return imageResourceId;
        }

        /**
         * Get TextResourceId
         *
         * @return int
         */
        public int getTextStringId() {
            return textStringId;
        }

        /**
         * Get KeyMapping
         *
         * @return int
         */
        public int getKeyMapping() {
            return keyMapping;
        }
    }
    // endregion

    // region TalkingLongPress
    public enum TalkingLongPress {
        /**
         * TALKING_END is at index 0 and NO_FUNCTION at 1, and both are kept for every model. Only
         * the long press byte of the talking Keymap is decoded against this enum.
         */
        TALKING_END(0x00, R.drawable.icon_btn_hang_up, R.string.id_00836, KeyMapping.KEY_MAPPING_CALL_END.getValue()), // 通話終了
        NO_FUNCTION(0x01, R.drawable.icon_btn_no_function, R.string.id_00826, KeyMapping.KEY_MAPPING_NO_FUNCTION.getValue()); // 機能なし

        /** Index */
        int index = -1;

        /** ImageResourceId */
        int imageResourceId = -1;

        /** TextStringId */
        int textStringId = -1;

        /** KeyMapping */
        int keyMapping = -1;

        /**
         * Constructor
         *
         * @param index
         * @param imageResourceId
         * @param textStringId
         * @param keyMapping
         */
        TalkingLongPress(int index, int imageResourceId, int textStringId, int keyMapping) {
            this.index = index;
            this.imageResourceId = imageResourceId;
            this.textStringId = textStringId;
            this.keyMapping = keyMapping;
        }

        /**
         * Get Index
         *
         * @return int
         */
        public int getIndex() {
            return index;
        }

        /**
         * Get ResourceId
         *
         * @return int
         */
        public int getImageResourceId() {
            return imageResourceId;
        }

        /**
         * Get TextResourceId
         *
         * @return int
         */
        public int getTextStringId() {
            return textStringId;
        }

        /**
         * Get KeyMapping
         *
         * @return int
         */
        public int getKeyMapping() {
            return keyMapping;
        }
    }
    // endregion

    // region GeneralOperationLeft
    public enum GeneralOperationLeft {
        /**
         * Each general gesture on the left side is paired with a layout id and a view id.
         * GeneralOperationRight, PhoneLeft and PhoneRight have the same shape. Nothing in this
         * class reads these ids; they are exposed only through the getters.
         */
        GENERAL_OPERATION_SINGLE_TAP(R.id.singleTapLeftLayout, R.id.singleTapLeft), // 本体1回タップ
        GENERAL_OPERATION_DOUBLE_TAP(R.id.doubleTapLeftLayout, R.id.doubleTapLeft), // 本体2回タップ
        GENERAL_OPERATION_TRIPLE_TAP(R.id.tripleTapLeftLayout, R.id.tripleTapLeft), // 本体3回タップ
        GENERAL_OPERATION_LONG_PRESS(R.id.longPressLeftLayout, R.id.longPressLeft); // 本体長押し

        /**
         * Both fields are assigned from every constant's arguments in the constructor below, so
         * the -1 starting value is always replaced.
         */
        int layoutId = -1;
        int viewId = -1;
        GeneralOperationLeft(int layoutId, int viewId) {
            this.layoutId = layoutId;
            this.viewId = viewId;
        }

        /**
         * Get layoutId
         *
         * @return int
         */
        public int getLayoutId() {
            return layoutId;
        }

        /**
         * Get viewId
         *
         * @return int
         */
        public int getViewId() {
            return viewId;
        }
    }
    // endregion

    // region GeneralOperationRight
    public enum GeneralOperationRight {
        /**
         * This is the right-side counterpart of GeneralOperationLeft, with one constant per
         * general gesture, in the same order.
         */
        GENERAL_OPERATION_SINGLE_TAP(R.id.singleTapRightLayout, R.id.singleTapRight), // 本体1回タップ
        GENERAL_OPERATION_DOUBLE_TAP(R.id.doubleTapRightLayout, R.id.doubleTapRight), // 本体2回タップ
        GENERAL_OPERATION_TRIPLE_TAP(R.id.tripleTapRightLayout, R.id.tripleTapRight), // 本体3回タップ
        GENERAL_OPERATION_LONG_PRESS(R.id.longPressRightLayout, R.id.longPressRight); // 本体長押し

        int layoutId = -1;
        int viewId = -1;
        GeneralOperationRight(int layoutId, int viewId) {
            this.layoutId = layoutId;
            this.viewId = viewId;
        }

        /**
         * Get layoutId
         *
         * @return int
         */
        public int getLayoutId() {
            return layoutId;
        }

        /**
         * Get viewId
         *
         * @return int
         */
        public int getViewId() {
            return viewId;
        }
    }
    // endregion

    // region PhoneLeft
    public enum PhoneLeft {
        /**
         * The five call-time gestures are paired with their left-side layout and view ids, in the
         * same order as the matching CustomizeFunctionTarget constants.
         */
        INCOMING_CALL_SINGLE_TAP(R.id.incomingCallSingleTapLeftLayout, R.id.incomingCallSingleTapLeft), // 着信中1回タップ
        INCOMING_CALL_LONG_PRESS(R.id.incomingCallLongPressLeftLayout, R.id.incomingCallLongPressLeft), // 着信中長押し
        TALKING_DOUBLE_TAP(R.id.talkingDoubleTapLeftLayout, R.id.talkingDoubleTapLeft), // 通話中2回タップ
        TALKING_TRIPLE_TAP(R.id.talkingTripleTapLeftLayout, R.id.talkingTripleTapLeft), // 通話中3回タップ
        TALKING_LONG_PRESS(R.id.talkingLongPressLeftLayout, R.id.talkingLongPressLeft); // 通話中長押し

        int layoutId = -1;
        int viewId = -1;
        PhoneLeft(int layoutId, int viewId) {
            this.layoutId = layoutId;
            this.viewId = viewId;
        }

        /**
         * Get layoutId
         *
         * @return int
         */
        public int getLayoutId() {
            return layoutId;
        }

        /**
         * Get viewId
         *
         * @return int
         */
        public int getViewId() {
            return viewId;
        }
    }
    // endregion

    // region PhoneRight
    public enum PhoneRight {
        /**
         * This is the right-side counterpart of PhoneLeft, covering the same five call-time
         * gestures.
         */
        INCOMING_CALL_SINGLE_TAP(R.id.incomingCallSingleTapRightLayout, R.id.incomingCallSingleTapRight), // 着信中1回タップ
        INCOMING_CALL_LONG_PRESS(R.id.incomingCallLongPressRightLayout, R.id.incomingCallLongPressRight), // 着信中長押し
        TALKING_DOUBLE_TAP(R.id.talkingDoubleTapRightLayout, R.id.talkingDoubleTapRight), // 通話中2回タップ
        TALKING_TRIPLE_TAP(R.id.talkingTripleTapRightLayout, R.id.talkingTripleTapRight), // 通話中3回タップ
        TALKING_LONG_PRESS(R.id.talkingLongPressRightLayout, R.id.talkingLongPressRight); // 通話中長押し

        int layoutId = -1;
        int viewId = -1;
        PhoneRight(int layoutId, int viewId) {
            this.layoutId = layoutId;
            this.viewId = viewId;
        }

        /**
         * Get layoutId
         *
         * @return int
         */
        public int getLayoutId() {
            return layoutId;
        }

        /**
         * Get viewId
         *
         * @return int
         */
        public int getViewId() {
            return viewId;
        }
    }
    // endregion

    // region KeyMapping
    public enum KeyMapping {
        /**
         * These are the codes carried in Keymap bytes. convertIntToIndex reads a byte as unsigned
         * and matches it against these values, and the create methods write the values back
         * through getIntToByte. The largest value is 0x41, so every code survives the byte round
         * trip unchanged.
         */
        KEY_MAPPING_NO_FUNCTION(0x00),
        KEY_MAPPING_START_STOP(0x10),
        KEY_MAPPING_SONG_BACK(0x11),
        KEY_MAPPING_SONG_FEED(0x12),
        KEY_MAPPING_VOLUME_DOWN(0x13),
        KEY_MAPPING_VOLUME_UP(0x14),
        KEY_MAPPING_NOISE_CANCEL(0x20),
        KEY_MAPPING_AMBIENT(0x21),
        KEY_MAPPING_EXTERNAL_SOUND_OFF(0x22),
        KEY_MAPPING_EXTERNAL_SOUND_MODE_SWITCHING(0x23),
        KEY_MAPPING_POWER_OFF(0x24),
        KEY_MAPPING_VOICE_ASSISTANT(0x25),
        KEY_MAPPING_CALL_RECEIVED(0x30),
        KEY_MAPPING_CALL_REJECTION(0x31),
        KEY_MAPPING_CALL_END(0x40),
        KEY_MAPPING_MUTE(0x41);

            /** Value */
            private final int value;

            /**
             * Constructor
             *
             * @param value
             */
            KeyMapping(int value) {
                // Each option enum copies this value through getValue when its constants are
                // created, so the option enums depend on this enum being initialized first.
                this.value = value;
            }

            /**
             * Get Value
             *
             * @return value
             */
            public int getValue() {
                return value;
            }
    }
    // endregion

    // region HeadPhoneResource
    public enum HeadPhoneResource {
        /**
         * Each entry holds a connected and a disconnected image for each side.
         * getHeadPhoneImageResourceId picks the entry from modelType, then picks the slot from the
         * Ear and the connect flag.
         */
        S30(R.drawable.illust_s30_l_on,
            R.drawable.illust_s30_l_off,
            R.drawable.illust_s30_r_on,
            R.drawable.illust_s30_r_off),

        S50(R.drawable.illust_s50_l_on,
            R.drawable.illust_s50_l_off,
            R.drawable.illust_s50_r_on,
            R.drawable.illust_s50_r_off),

        AZ70(R.drawable.illust_az70_l_on,
            R.drawable.illust_az70_l_off,
            R.drawable.illust_az70_r_on,
            R.drawable.illust_az70_r_off),

        /**
         * AZ40 and AZ60 hold -1 in all four slots. The switch in getHeadPhoneImageResourceId maps
         * no model type to either of them.
         */
        AZ40(-1, -1, -1, -1),

        AZ60(-1, -1, -1, -1);

        /**
         * The getters below are private, yet the enclosing class can still call them, because Java
         * lets an outer class reach private members of its nested types.
         */
        private int connectLResourceId;
        private int disConnectLResourceId;
        private int connectRResourceId;
        private int disConnectRResourceId;

        HeadPhoneResource(int connectLResourceId,
                          int disConnectLResourceId,
                          int connectRResourceId,
                          int disConnectRResourceId) {
            this.connectLResourceId = connectLResourceId;
            this.disConnectLResourceId = disConnectLResourceId;
            this.connectRResourceId = connectRResourceId;
            this.disConnectRResourceId = disConnectRResourceId;
        }

        /**
         * Get ConnectLResourceId
         *
         * @return int
         */
        private int getConnectLResourceId() {
            return connectLResourceId;
        }

        /**
         * Get DisConnectLResourceId
         *
         * @return int
         */
        private int getDisConnectLResourceId() {
            return disConnectLResourceId;
        }

        /**
         * Get ConnectRResourceId
         *
         * @return int
         */
        private int getConnectRResourceId() {
            return connectRResourceId;
        }

        /**
         * Get DisConnectRResourceId
         *
         * @return int
         */
        private int getDisConnectRResourceId() {
            return disConnectRResourceId;
        }
    }
    // endregion

    // region Ear
    public enum Ear {
        /**
         * getHeadPhoneImageResourceId switches on the constant itself, so val plays no part in
         * choosing an image.
         */
        LEFT(1),
        RIGHT(2);

        private int val;

        Ear(int val) {
            this.val = val;
        }

        /**
         * Get Val
         *
         * @return int
         */
        public int getVal() {
            return val;
        }
    }
    // endregion

    /** BaseActivity */
    private BaseActivity baseActivity = null;

    /** DeviceMmi */
    private DeviceMmi deviceMmi = null;

    /** GeneralOperationTapList */
    private List<GeneralOperationTap> generalOperationTapList = null;
    /** GeneralOperationPressList */
    private List<GeneralOperationPress> generalOperationPressList = null;
    /** IncomingCallSingleTapList */
    private List<IncomingCallSingleTap> incomingCallSingleTapList = null;
    /** IncomingCallLongPressList */
    private List<IncomingCallLongPress> incomingCallLongPressList = null;
    /** TalkingDoubleTapList */
    private List<TalkingDoubleTap> talkingDoubleTapList = null;
    /** TalkingTripleTapList */
    private List<TalkingTripleTap> talkingTripleTapList = null;
    /** TalkingLongPressList */
    private List<TalkingLongPress> talkingLongPressList = null;

    /** ModelType */
    private Constants.ModelType modelType = null;

    /** IsLBattery */
    private boolean isLBattery = false;
    /** IsRBattery */
    private boolean isRBattery = false;

    /** IsSetMusicFeaturesLeft */
    private boolean isSetMusicFeaturesLeft = false;
    /** IsSetIncomingCallLeft */
    private boolean isSetIncomingCallLeft = false;
    /** IsSettingLeftFlg */
    private boolean isSettingLeftFlg = false;

    /** IsSetMusicFeaturesRight */
    private boolean isSetMusicFeaturesRight = false;
    /** IsSetIncomingCallRight */
    private boolean isSetIncomingCallRight = false;
    /** IsSettingRightFlg */
    private boolean isSettingRightFlg = false;

    /** IsSetCompleteMusicFeaturesLeft */
    private boolean isSetCompleteMusicFeaturesLeft = false;
    /** IsSetCompleteIncomingCallLeft */
    private boolean isSetCompleteIncomingCallLeft = false;
    /** IsSetCompleteTalkingLeft */
    private boolean isSetCompleteTalkingLeft = false;
    /** IsSetCompleteMusicFeaturesRight */
    private boolean isSetCompleteMusicFeaturesRight = false;
    /** IsSetCompleteIncomingCallRight */
    private boolean isSetCompleteIncomingCallRight = false;
    /** IsSetCompleteTalkingRight */
    private boolean isSetCompleteTalkingRight = false;

    /** IsInitSettingLeftFlg */
    private boolean isInitSettingLeftFlg = false;
    /** IsInitSettingRightFlg */
    private boolean isInitSettingRightFlg = false;

    /** IsSetTalkingLeft */
    private boolean isSetTalkingLeft = false;
    /** IsSetTalkingRight */
    private boolean isSetTalkingRight = false;

    /** Battery L */
    private MutableLiveData<Integer> batteryL = null;
    /** Battery R */
    private MutableLiveData<Integer> batteryR = null;

    /** SingleTapLeft */
    private MutableLiveData<Integer> singleTapLeft = null;
    /** SingleTapRight */
    private MutableLiveData<Integer> singleTapRight = null;
    /** DoubleTapLeft */
    private MutableLiveData<Integer> doubleTapLeft = null;
    /** DoubleTapRight */
    private MutableLiveData<Integer> doubleTapRight = null;
    /** TripleTapLeft */
    private MutableLiveData<Integer> tripleTapLeft = null;
    /** TripleTapRight */
    private MutableLiveData<Integer> tripleTapRight = null;
    /** LongPressLeft */
    private MutableLiveData<Integer> longPressLeft = null;
    /** LongPressRight */
    private MutableLiveData<Integer> longPressRight = null;

    /** IncomingCallSingleTapLeft */
    private MutableLiveData<Integer> incomingCallSingleTapLeft = null;
    /** IncomingCallSingleTapRight */
    private MutableLiveData<Integer> incomingCallSingleTapRight = null;
    /** IncomingCallLongPressLeft */
    private MutableLiveData<Integer> incomingCallLongPressLeft = null;
    /** IncomingCallLongPressRight */
    private MutableLiveData<Integer> incomingCallLongPressRight = null;

    /** TalkingDoubleTapLeft */
    private MutableLiveData<Integer> talkingDoubleTapLeft = null;
    /** TalkingDoubleTapRight */
    private MutableLiveData<Integer> talkingDoubleTapRight = null;
    /** TalkingTripleTapLeft */
    private MutableLiveData<Integer> talkingTripleTapLeft = null;
    /** TalkingTripleTapRight */
    private MutableLiveData<Integer> talkingTripleTapRight = null;
    /** TalkingLongPressLeft */
    private MutableLiveData<Integer> talkingLongPressLeft = null;
    /** TalkingLongPressRight */
    private MutableLiveData<Integer> talkingLongPressRight = null;

    /** InitSingleTapLeftVal */
    private int initSingleTapLeftVal = 0;
    /** InitSingleTapRightVal */
    private int initSingleTapRightVal = 0;
    /** InitDoubleTapLeftVal */
    private int initDoubleTapLeftVal = 0;
    /** InitDoubleTapRightVal */
    private int initDoubleTapRightVal = 0;
    /** InitTripleTapLeftVal */
    private int initTripleTapLeftVal = 0;
    /** InitTripleTapRightVal */
    private int initTripleTapRightVal = 0;
    /** InitLongPressLeftVal */
    private int initLongPressLeftVal = 0;
    /** InitLongPressRightVal */
    private int initLongPressRightVal = 0;

    /** InitIncomingCallSingleTapLeftVal */
    private int initIncomingCallSingleTapLeftVal = 0;
    /** InitIncomingCallSingleTapRightVal */
    private int initIncomingCallSingleTapRightVal = 0;
    /** InitIncomingCallLongPressLeftVal */
    private int initIncomingCallLongPressLeftVal = 0;
    /** InitIncomingCallLongPressRightVal */
    private int initIncomingCallLongPressRightVal = 0;

    /** InitTalkingDoubleTapLeftVal */
    private int initTalkingDoubleTapLeftVal = 0;
    /** InitTalkingDoubleTapRightVal */
    private int initTalkingDoubleTapRightVal = 0;
    /** InitTalkingTripleTapLeftVal */
    private int initTalkingTripleTapLeftVal = 0;
    /** InitTalkingTripleTapRightVal */
    private int initTalkingTripleTapRightVal = 0;
    /** InitTalkingLongPressLeftVal */
    private int initTalkingLongPressLeftVal = 0;
    /** InitTalkingLongPressRightVal */
    private int initTalkingLongPressRightVal = 0;

    /** KeyMapping MusicFeaturesLeft */
    private MutableLiveData<Keymap> musicFeaturesLeft = null;
    /** KeyMapping MusicFeaturesRight */
    private MutableLiveData<Keymap> musicFeaturesRight = null;
    /** KeyMapping IncomingCallLeft */
    private MutableLiveData<Keymap> incomingCallLeft = null;
    /** KeyMapping IncomingCallRight */
    private MutableLiveData<Keymap> incomingCallRight = null;
    /** KeyMapping TalkingLeft */
    private MutableLiveData<Keymap> talkingLeft = null;
    /** KeyMapping TalkingRight */
    private MutableLiveData<Keymap> talkingRight = null;

    /** IsShowLeft */
    private MutableLiveData<Boolean> isShowLeft = null;
    /** IsShowRight */
    private MutableLiveData<Boolean> isShowRight = null;
    /** IsRefreshView */
    private MutableLiveData<Boolean> isRefreshView = null;

    /** IsGetKeyMapError */
    private MutableLiveData<Boolean> isGetKeyMapError = null;

    /** CreateGetKeyMapErrorDialog */
    private AlertDialog execAlertDialog = null;

    /**
     * Constructor
     */
    private KeyCustomizeManager(BaseActivity activity, DeviceMmi deviceMmi) {
        // The activity is kept for the whole life of the instance: the observers, the error dialog
        // and the settings launch all use it.
        baseActivity = activity;
        this.deviceMmi = deviceMmi;

        // ModelID
        DeviceMmiConstants modelId = this.deviceMmi.getModelId().getValue();
        // modelType drives every create*List switch below, so it has to be set before them. A Java
        // switch on a null enum value throws NullPointerException.
        modelType = Constants.getModelType(modelId);

        // Battery
        batteryL = this.deviceMmi.getBattery(DeviceMmiConstants.DEVICE_LEFT);
        // The LiveData references returned by DeviceMmi are stored as they are and handed out
        // unchanged by getBatteryL and getBatteryR.
        batteryR = this.deviceMmi.getBattery(DeviceMmiConstants.DEVICE_RIGHT);

        // Error
        isGetKeyMapError = this.deviceMmi.isGetKeyMapError();

        // The six Keymap LiveData are stored now but observed only at the end. Their observers
        // decode through the lists and write into the slots, and neither exists yet at this point.
        musicFeaturesLeft = this.deviceMmi.getMusicFeaturesLeft();
        musicFeaturesRight = this.deviceMmi.getMusicFeaturesRight();
        incomingCallLeft = this.deviceMmi.getIncomingCallLeft();
        incomingCallRight = this.deviceMmi.getIncomingCallRight();
        talkingLeft = this.deviceMmi.getTalkingLeft();
        talkingRight = this.deviceMmi.getTalkingRight();

        // The lists are built before any decoding, because convertIntToIndex and the create
        // methods search these filtered lists, not the raw enum values.
        createGeneralOperationTapList();
        createGeneralOperationPressList();

        createIncomingCallSingleTapList();
        createIncomingCallLongPressList();

        createTalkingDoubleTapList();
        createTalkingTripleTapList();
        createTalkingLongPressList();

        // initializeVariable has to come before setInitializeVariable, which calls setValue on the
        // objects it creates. The two copy calls then load the init values, which at this point
        // are the NO_FUNCTION indices, into the left and right slots.
        initializeVariable();
        setInitializeVariable();
        setLeftDataByInitData();
        setRightDataByInitData();

        // The observers are registered last. LiveData.observe delivers an existing value at once
        // when the activity is already started, so setInitMusicFeaturesLeft and the other decoders
        // may run inside this call and need everything above in place.
        isGetKeyMapErrorObserver();
        keyMappingObserver();
    }

    /**
     * Get Instance
     *
     * @return KeyCustomizeManager.Inst
     */
    public static KeyCustomizeManager getInstance(BaseActivity activity, DeviceMmi deviceMmi) {
        // The first call fixes the activity and the DeviceMmi. Later calls return the same
        // instance and ignore their arguments until destroy sets Inst back to null.
        if (KeyCustomizeManager.Inst == null) {
            KeyCustomizeManager.Inst = new KeyCustomizeManager(activity, deviceMmi);
        }
        return KeyCustomizeManager.Inst;
    }

    /**
     * Removes the owner's observers from each of the key customizing screens' LiveData that is set.
     *
     * @param owner     the screen whose observers go
     * @param liveDatas liveDatas, null ones skipped
     */
    public static void removeObservers(LifecycleOwner owner, MutableLiveData<?>... liveDatas) {
        // Only observers registered with the given owner are removed. The manager's own observers
        // are tied to baseActivity and stay unless the owner passed is that same activity. An
        // empty argument list does nothing.
        for (MutableLiveData<?> liveData : liveDatas) {
            if (liveData != null) {
                liveData.removeObservers(owner);
            }
        }
    }

    /**
     * This creates fresh LiveData for the two show flags, the refresh pulse and all eighteen
     * gesture slots, nine per side. They start with no value. The getters hand out these same
     * objects, so a screen that observes them keeps following them only as long as they are not
     * replaced.
     */
    private void initializeVariable() {
        // 画面表示
        this.isShowLeft = new MutableLiveData<>();
        this.isShowRight = new MutableLiveData<>();
        this.isRefreshView = new MutableLiveData<>();

        // 本体操作
        this.singleTapLeft = new MutableLiveData<>();
        this.singleTapRight = new MutableLiveData<>();
        this.doubleTapLeft = new MutableLiveData<>();
        this.doubleTapRight = new MutableLiveData<>();
        this.tripleTapLeft = new MutableLiveData<>();
        this.tripleTapRight = new MutableLiveData<>();
        this.longPressLeft = new MutableLiveData<>();
        this.longPressRight = new MutableLiveData<>();

        // 着信時操作
        this.incomingCallSingleTapLeft = new MutableLiveData<>();
        this.incomingCallSingleTapRight = new MutableLiveData<>();
        this.incomingCallLongPressLeft = new MutableLiveData<>();
        this.incomingCallLongPressRight = new MutableLiveData<>();

        // 通話中操作
        this.talkingDoubleTapLeft = new MutableLiveData<>();
        this.talkingDoubleTapRight = new MutableLiveData<>();
        this.talkingTripleTapLeft = new MutableLiveData<>();
        this.talkingTripleTapRight = new MutableLiveData<>();
        this.talkingLongPressLeft = new MutableLiveData<>();
        this.talkingLongPressRight = new MutableLiveData<>();
    }

    /**
     * Every slot and init value starts at its enum's NO_FUNCTION index: 9 for the general taps, 3
     * for the general long press, 1 for the incoming-call options, 3 for the talking taps and 1
     * for the talking long press. isShowLeft and isShowRight have to hold false rather than null,
     * because every isEdit check unboxes them.
     */
    private void setInitializeVariable() {
        this.isShowLeft.setValue(false);
        this.isShowRight.setValue(false);

        this.isRefreshView.setValue(false);

        this.initSingleTapLeftVal = GeneralOperationTap.NO_FUNCTION.getIndex();
        this.initSingleTapRightVal = GeneralOperationTap.NO_FUNCTION.getIndex();
        this.initDoubleTapLeftVal = GeneralOperationTap.NO_FUNCTION.getIndex();
        this.initDoubleTapRightVal = GeneralOperationTap.NO_FUNCTION.getIndex();
        this.initTripleTapLeftVal = GeneralOperationTap.NO_FUNCTION.getIndex();
        this.initTripleTapRightVal = GeneralOperationTap.NO_FUNCTION.getIndex();
        this.initLongPressLeftVal = GeneralOperationPress.NO_FUNCTION.getIndex();
        this.initLongPressRightVal = GeneralOperationPress.NO_FUNCTION.getIndex();

        this.singleTapLeft.setValue(GeneralOperationTap.NO_FUNCTION.getIndex());
        this.singleTapRight.setValue(GeneralOperationTap.NO_FUNCTION.getIndex());
        this.doubleTapLeft.setValue(GeneralOperationTap.NO_FUNCTION.getIndex());
        this.doubleTapRight.setValue(GeneralOperationTap.NO_FUNCTION.getIndex());
        this.tripleTapLeft.setValue(GeneralOperationTap.NO_FUNCTION.getIndex());
        this.tripleTapRight.setValue(GeneralOperationTap.NO_FUNCTION.getIndex());
        this.longPressLeft.setValue(GeneralOperationPress.NO_FUNCTION.getIndex());
        this.longPressRight.setValue(GeneralOperationPress.NO_FUNCTION.getIndex());

        this.initIncomingCallSingleTapLeftVal = IncomingCallSingleTap.NO_FUNCTION.getIndex();
        this.initIncomingCallSingleTapRightVal = IncomingCallSingleTap.NO_FUNCTION.getIndex();
        this.initIncomingCallLongPressLeftVal = IncomingCallLongPress.NO_FUNCTION.getIndex();
        this.initIncomingCallLongPressRightVal = IncomingCallLongPress.NO_FUNCTION.getIndex();

        this.initTalkingDoubleTapLeftVal = TalkingDoubleTap.NO_FUNCTION.getIndex();
        this.initTalkingDoubleTapRightVal = TalkingDoubleTap.NO_FUNCTION.getIndex();
        this.initTalkingTripleTapLeftVal = TalkingTripleTap.NO_FUNCTION.getIndex();
        this.initTalkingTripleTapRightVal = TalkingTripleTap.NO_FUNCTION.getIndex();
        this.initTalkingLongPressLeftVal = TalkingLongPress.NO_FUNCTION.getIndex();
        this.initTalkingLongPressRightVal = TalkingLongPress.NO_FUNCTION.getIndex();

        this.incomingCallSingleTapLeft.setValue(IncomingCallSingleTap.NO_FUNCTION.getIndex());
        this.incomingCallSingleTapRight.setValue(IncomingCallSingleTap.NO_FUNCTION.getIndex());
        this.incomingCallLongPressLeft.setValue(IncomingCallLongPress.NO_FUNCTION.getIndex());
        this.incomingCallLongPressRight.setValue(IncomingCallLongPress.NO_FUNCTION.getIndex());

        this.talkingDoubleTapLeft.setValue(TalkingDoubleTap.NO_FUNCTION.getIndex());
        this.talkingDoubleTapRight.setValue(TalkingDoubleTap.NO_FUNCTION.getIndex());
        this.talkingTripleTapLeft.setValue(TalkingTripleTap.NO_FUNCTION.getIndex());
        this.talkingTripleTapRight.setValue(TalkingTripleTap.NO_FUNCTION.getIndex());
        this.talkingLongPressLeft.setValue(TalkingLongPress.NO_FUNCTION.getIndex());
        this.talkingLongPressRight.setValue(TalkingLongPress.NO_FUNCTION.getIndex());

        // This clears the batch-setting flags and the completion flags. The first-receipt flags,
        // such as isSetMusicFeaturesLeft, and the initial-setting flags are left as they are.
        this.isSettingLeftFlg = false;
        this.isSettingRightFlg = false;
        this.isSetCompleteMusicFeaturesLeft = false;
        this.isSetCompleteIncomingCallLeft = false;
        this.isSetCompleteTalkingLeft = false;
        this.isSetCompleteMusicFeaturesRight = false;
        this.isSetCompleteIncomingCallRight = false;
        this.isSetCompleteTalkingRight = false;
    }

    // region Battery
    public MutableLiveData<Integer> getBatteryL() {
        // getBatteryL returns the left battery LiveData that the constructor took from DeviceMmi
        // for DEVICE_LEFT.
        return batteryL;
    }

    public MutableLiveData<Integer> getBatteryR() {
        return batteryR;
    }
    // endregion

    // region IsShow
    public MutableLiveData<Boolean> getIsShowLeft() {
        // This becomes true through postShowLeft once all three left categories have been
        // received. isEdit ignores every left slot while it is false.
        return isShowLeft;
    }

    public MutableLiveData<Boolean> getIsShowRight() {
        // This is the right-side show flag, posted by postShowRight. It gates every right-side
        // isEdit check the same way.
        return isShowRight;
    }
    // endregion

    // KeyMapping
    private void isGetKeyMapErrorObserver() {
        // Only a true value opens the dialog. The dialog's dismiss listener posts false back, and
        // this observer then ignores that value.
        this.isGetKeyMapError.observe (this.baseActivity, new Observer<Boolean> () {
            @Override
            public void onChanged(Boolean isError) {
                if (isError) {
                    createGetKeyMapErrorDialog();
                }
            }
        });
    }

    private void keyMappingObserver() {
        // Each of the six Keymap LiveData feeds one decoder. The left and right sides are handled
        // independently, so one side can become visible before the other side's data has arrived.
        this.musicFeaturesLeft.observe(this.baseActivity, new Observer<Keymap>() {
            @Override
            public void onChanged(Keymap keyMap) {
                setInitMusicFeaturesLeft(keyMap);
            }
        });
        this.musicFeaturesRight.observe(this.baseActivity, new Observer<Keymap>() {
            @Override
            public void onChanged(Keymap keyMap) {
                setInitMusicFeaturesRight(keyMap);
            }
        });

        this.incomingCallLeft.observe(this.baseActivity, new Observer<Keymap>() {
            @Override
            public void onChanged(Keymap keyMap) {
                setInitIncomingCallLeft(keyMap);
            }
        });
        this.incomingCallRight.observe(this.baseActivity, new Observer<Keymap>() {
            @Override
            public void onChanged(Keymap keyMap) {
                setInitIncomingCallRight(keyMap);
            }
        });

        this.talkingLeft.observe(this.baseActivity, new Observer<Keymap>() {
            @Override
            public void onChanged(Keymap keyMap) {
                setInitTalkingLeft(keyMap);
            }
        });
        this.talkingRight.observe(this.baseActivity, new Observer<Keymap>() {
            @Override
            public void onChanged(Keymap keyMap) {
                setInitTalkingRight(keyMap);
            }
        });
    }

    private void setInitMusicFeaturesLeft(Keymap keyMap) {
        // Nothing is decoded until DeviceMmi reports the left keymap as set, and a null Keymap is
        // ignored as well.
        if (keyMap == null || !this.deviceMmi.isSetKeyMapLeft()) {
            return;
        }
        // The init values are refreshed from the device on every update, even when the slots below
        // are left alone. isEdit compares against these values, so an update that arrives while
        // the user is editing changes what counts as edited.
        setInitSingleTapLeftVal(keyMap.getShortClick());
        setInitDoubleTapLeftVal(keyMap.getDoubleClick());
        setInitTripleTapLeftVal(keyMap.getTripleClick());
        setInitLongPressLeftVal(keyMap.getLongPress());

        // 初回受信時           : 画面描画
        // 初期設定の実行 _ Left : 実行
        // 機能設定の実行 _ Left : 実行
        // 上記以外             : 処理を通らない
        if (!this.isSetMusicFeaturesLeft || this.isInitSettingLeftFlg ||
                isSettingLeftFlg) {
            // The slots are overwritten only on the first receipt or during a batch setting.
            // Otherwise the user's pending choices stay in the slots.
            this.singleTapLeft.setValue(this.initSingleTapLeftVal);
            this.doubleTapLeft.setValue(this.initDoubleTapLeftVal);
            this.tripleTapLeft.setValue(this.initTripleTapLeftVal);
            this.longPressLeft.setValue(this.initLongPressLeftVal);
            // On first receipt the category is marked and postShowLeft checks the other two. For
            // example, if music features arrive first, postShowLeft sees isSetIncomingCallLeft
            // false and does nothing; the third category to arrive is the one that shows the left
            // side.
            if (!this.isSetMusicFeaturesLeft) {
                this.isSetMusicFeaturesLeft = true;
                postShowLeft();
            } else {
                // 値が変更された
                this.isSetCompleteMusicFeaturesLeft = true;
                //　データの一括設定の場合
                if (this.isInitSettingLeftFlg) {
                    // When both setting modes are on, the initial-setting check takes this update
                    // and isCheckComplete is not called for it.
                    isInitCheckComplete();
                } else if (this.isSettingLeftFlg) {
                    //　データの一括設定の場合
                    isCheckComplete();
                }
            }
        }
    }

    private void setInitMusicFeaturesRight(Keymap keyMap) {
        // This mirrors the left decoder but uses the right flags and isSetKeyMapRight, and reports
        // through postShowRight.
        if (keyMap == null || !this.deviceMmi.isSetKeyMapRight()) {
            return;
        }
        setInitSingleTapRightVal(keyMap.getShortClick());
        setInitDoubleTapRightVal(keyMap.getDoubleClick());
        setInitTripleTapRightVal(keyMap.getTripleClick());
        setInitLongPressRightVal(keyMap.getLongPress());

        // 初回受信時            : 画面描画
        // 初期設定の実行 _ Right : 実行
        // 機能設定の実行 _ Right : 実行
        // 上記以外              : 処理を通らない
        if (!this.isSetMusicFeaturesRight || this.isInitSettingRightFlg ||
                isSettingRightFlg) {
            // This branch runs under the same three conditions as on the left, but for the right
            // side.
            this.singleTapRight.setValue(this.initSingleTapRightVal);
            this.doubleTapRight.setValue(this.initDoubleTapRightVal);
            this.tripleTapRight.setValue(this.initTripleTapRightVal);
            this.longPressRight.setValue(this.initLongPressRightVal);
            if (!this.isSetMusicFeaturesRight) {
                this.isSetMusicFeaturesRight = true;
                postShowRight();
            } else {
                // 値が変更された
                this.isSetCompleteMusicFeaturesRight = true;
                // データの一括設定の場合
                if (this.isInitSettingRightFlg) {
                    // The initial-setting check looks at both sides, so a right-only completion
                    // can finish the batch when the left side is not flagged.
                    isInitCheckComplete();
                } else if (this.isSettingRightFlg) {
                    // データの一括設定の場合
                    isCheckComplete();
                }
            }
        }
    }

    private void setInitIncomingCallLeft(Keymap keyMap) {
        // The incoming-call Keymap goes through the same two guards as the music features before
        // anything is decoded.
        if (keyMap == null || !this.deviceMmi.isSetKeyMapLeft()) {
            return;
        }
        // Only the short click and the long press are decoded for an incoming call; the double and
        // triple click bytes are not read.
        setInitIncomingCallSingleTapLeftVal(keyMap.getShortClick());
        setInitIncomingCallLongPressLeftVal(keyMap.getLongPress());

        // 初回受信時           : 画面描画
        // 初期設定の実行 _ Left : 実行
        // 機能設定の実行 _ Left : 実行
        // 上記以外             : 処理を通らない
        if (!this.isSetIncomingCallLeft || this.isInitSettingLeftFlg ||
                isSettingLeftFlg) {
            this.incomingCallSingleTapLeft.setValue(this.initIncomingCallSingleTapLeftVal);
            this.incomingCallLongPressLeft.setValue(this.initIncomingCallLongPressLeftVal);
            // This sets the second of the three first-receipt flags that postShowLeft requires for
            // the left side.
            if (!this.isSetIncomingCallLeft) {
                this.isSetIncomingCallLeft = true;
                postShowLeft();
            } else {
                // 値が変更された
                this.isSetCompleteIncomingCallLeft = true;
                // データの一括設定の場合
                if (this.isInitSettingLeftFlg) {
                    isInitCheckComplete();
                } else if (this.isSettingLeftFlg) {
                    // データの一括設定の場合
                    isCheckComplete();
                }
            }
        }
    }

    private void setInitIncomingCallRight(Keymap keyMap) {
        if (keyMap == null || !this.deviceMmi.isSetKeyMapRight()) {
            return;
        }
        // As on the left, only the short click and the long press bytes are decoded for the right
        // side.
        setInitIncomingCallSingleTapRightVal(keyMap.getShortClick());
        setInitIncomingCallLongPressRightVal(keyMap.getLongPress());

        // 初回受信時            : 画面描画
        // 初期設定の実行 _ Right : 実行
        // 機能設定の実行 _ Right : 実行
        // 上記以外              : 処理を通らない
        if (!this.isSetIncomingCallRight || this.isInitSettingRightFlg ||
                isSettingRightFlg) {
            this.incomingCallSingleTapRight.setValue(this.initIncomingCallSingleTapRightVal);
            this.incomingCallLongPressRight.setValue(this.initIncomingCallLongPressRightVal);
            if (!this.isSetIncomingCallRight) {
                this.isSetIncomingCallRight = true;
                postShowRight();
            } else {
                // 値が変更された
                this.isSetCompleteIncomingCallRight = true;
                // データの一括設定の場合
                if (this.isInitSettingRightFlg) {
                    isInitCheckComplete();
                } else if (this.isSettingRightFlg) {
                    // データの一括設定の場合
                    isCheckComplete();
                }
            }
        }
    }

    private void setInitTalkingLeft(Keymap keyMap) {
        if (keyMap == null || !this.deviceMmi.isSetKeyMapLeft()) {
            return;
        }
        // While talking, only the double click, triple click and long press are decoded. The short
        // click byte is ignored, which matches createTalking writing 0 there.
        setInitTalkingDoubleTapLeftVal(keyMap.getDoubleClick());
        setInitTalkingTripleTapLeftVal(keyMap.getTripleClick());
        setInitTalkingLongPressLeftVal(keyMap.getLongPress());

        // 初回受信時           : 画面描画
        // 初期設定の実行 _ Left : 実行
        // 機能設定の実行 _ Left : 実行
        // 上記以外             : 処理を通らない
        if (!this.isSetTalkingLeft || this.isInitSettingLeftFlg ||
                isSettingLeftFlg) {
            this.talkingDoubleTapLeft.setValue(this.initTalkingDoubleTapLeftVal);
            this.talkingTripleTapLeft.setValue(this.initTalkingTripleTapLeftVal);
            this.talkingLongPressLeft.setValue(this.initTalkingLongPressLeftVal);
            if (!this.isSetTalkingLeft) {
                // The arrival order of the three left categories does not matter; each one calls
                // postShowLeft on its first receipt.
                this.isSetTalkingLeft = true;
                postShowLeft();
            } else {
                // 値が変更された
                this.isSetCompleteTalkingLeft = true;
                // データの一括設定の場合
                if (this.isInitSettingLeftFlg) {
                    isInitCheckComplete();
                } else if (this.isSettingLeftFlg) {
                    // データの一括設定の場合
                    isCheckComplete();
                }
            }
        }
    }

    private void setInitTalkingRight(Keymap keyMap) {
        if (keyMap == null || !this.deviceMmi.isSetKeyMapRight()) {
            return;
        }
        // The right talking bytes are decoded through the same filtered talking lists as the left
        // ones.
        setInitTalkingDoubleTapRightVal(keyMap.getDoubleClick());
        setInitTalkingTripleTapRightVal(keyMap.getTripleClick());
        setInitTalkingLongPressRightVal(keyMap.getLongPress());

        // 初回受信時            : 画面描画
        // 初期設定の実行 _ Right : 実行
        // 機能設定の実行 _ Right : 実行
        // 上記以外              : 処理を通らない
        if (!this.isSetTalkingRight || this.isInitSettingRightFlg ||
                isSettingRightFlg) {
            this.talkingDoubleTapRight.setValue(this.initTalkingDoubleTapRightVal);
            this.talkingTripleTapRight.setValue(this.initTalkingTripleTapRightVal);
            this.talkingLongPressRight.setValue(this.initTalkingLongPressRightVal);
            if (!this.isSetTalkingRight) {
                this.isSetTalkingRight = true;
                postShowRight();
            } else {
                // 値が変更された
                this.isSetCompleteTalkingRight = true;
                // データの一括設定の場合
                if (this.isInitSettingRightFlg) {
                    isInitCheckComplete();
                } else if (this.isSettingRightFlg) {
                    // データの一括設定の場合
                    isCheckComplete();
                }
            }
        }
    }

    // region Create List
    private void createGeneralOperationTapList() {
        // The enum is walked in declaration order, so list order, and with it which of two
        // matching entries a lookup finds first, follows the declarations. For RZ_S30 two entries
        // are skipped and nine remain. For RZ_S50 and EAH_AZ70 one is skipped and ten remain.
        // Other model types keep all eleven.
        this.generalOperationTapList = new LinkedList<>();
        for (GeneralOperationTap generalOperationTap : GeneralOperationTap.values()) {
            switch (this.modelType) {
                case RZ_S30:
                    // [EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_ANC, NOISE_CANCELLING]を表示しない
                    if (GeneralOperationTap.EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_ANC.equals(generalOperationTap)
                            || GeneralOperationTap.NOISE_CANCELLING.equals(generalOperationTap)) {
                        // continue skips both the rest of the switch and the add call, so the
                        // entry is dropped.
                        continue;
                    }
                    break;

                case RZ_S50:
                case EAH_AZ70:
                    // [EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_NO_ANC]を表示しない
                    if (GeneralOperationTap.EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_NO_ANC.equals(generalOperationTap)) {
                        continue;
                    }
                    break;

                // Other model types keep both mode-switching entries at index 5.
                // getImageResourceId stops at the first match, so it returns the ANC image for
                // that index.
                default:
                    break;
            }
            this.generalOperationTapList.add(generalOperationTap);
        }
    }

    /**
     * RZ_S30 keeps VOICE_ASSISTANT, NO_ANC and NO_FUNCTION. RZ_S50 and EAH_AZ70 keep
     * VOICE_ASSISTANT, ANC and NO_FUNCTION. Other model types keep all five options.
     */
    private void createGeneralOperationPressList() {
        this.generalOperationPressList = new LinkedList<>();
        for (GeneralOperationPress generalOperationPress : GeneralOperationPress.values()) {
            switch (this.modelType) {
                case RZ_S30:
                    // [EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_ANC, POWER_OFF]を表示しない
                    if (GeneralOperationPress.EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_ANC.equals(generalOperationPress)
                            || GeneralOperationPress.POWER_OFF.equals(generalOperationPress)) {
                        continue;
                    }
                    break;

                case RZ_S50:
                case EAH_AZ70:
                    // [EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_NO_ANC, POWER_OFF]を表示しない
                    if (GeneralOperationPress.EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_NO_ANC.equals(generalOperationPress)
                            || GeneralOperationPress.POWER_OFF.equals(generalOperationPress)) {
                        continue;
                    }
                    break;

                default:
                    break;
            }
            this.generalOperationPressList.add(generalOperationPress);
        }
    }

    /**
     * There is no model filtering here: every model gets both options, in declaration order.
     */
    private void createIncomingCallSingleTapList() {
        this.incomingCallSingleTapList = new LinkedList<>();
        this.incomingCallSingleTapList.addAll(Arrays.asList(IncomingCallSingleTap.values()));
    }

    private void createIncomingCallLongPressList() {
        this.incomingCallLongPressList = new LinkedList<>();
        this.incomingCallLongPressList.addAll(Arrays.asList(IncomingCallLongPress.values()));
    }

    /**
     * For the three named models, an entry other than MUTE falls through from the case into
     * default and is then added. Only MUTE is skipped, which leaves indices 1 to 3.
     */
    private void createTalkingDoubleTapList() {
        this.talkingDoubleTapList = new LinkedList<>();
        for (TalkingDoubleTap talkingDoubleTap : TalkingDoubleTap.values()) {
            switch (this.modelType) {
                case RZ_S30:
                case RZ_S50:
                case EAH_AZ70:
                    // [MUTE]を表示しない
                    if (TalkingDoubleTap.MUTE.equals(talkingDoubleTap)) {
                        continue;
                    }

                default:
                    break;
            }
            this.talkingDoubleTapList.add(talkingDoubleTap);
        }
    }

    /**
     * This list is built the same way as the double-tap list and yields the same indices for each
     * model type.
     */
    private void createTalkingTripleTapList() {
        this.talkingTripleTapList = new LinkedList<>();
        for (TalkingTripleTap talkingTripleTap : TalkingTripleTap.values()) {
            switch (this.modelType) {
                case RZ_S30:
                case RZ_S50:
                case EAH_AZ70:
                    // [MUTE]を表示しない
                    if (TalkingTripleTap.MUTE.equals(talkingTripleTap)) {
                        continue;
                    }

                default:
                    break;
            }
            this.talkingTripleTapList.add(talkingTripleTap);
        }
    }

    /**
     * The talking long press list keeps both options, in declaration order, for every model.
     */
    private void createTalkingLongPressList() {
        this.talkingLongPressList = new LinkedList<>();
        this.talkingLongPressList.addAll(Arrays.asList(TalkingLongPress.values()));
    }
    // endregion

    // region Get List
    public List<GeneralOperationTap> getGeneralOperationTapList() {
        // The getter returns the list itself, not a copy. A caller that adds or removes entries
        // changes what decoding, encoding and image lookup all see.
        return this.generalOperationTapList;
    }

    public List<GeneralOperationPress> getGeneralOperationPressList() {
        return this.generalOperationPressList;
    }

    public List<IncomingCallSingleTap> getIncomingCallSingleTapList() {
        return this.incomingCallSingleTapList;
    }

    public List<IncomingCallLongPress> getIncomingCallLongPressList() {
        return this.incomingCallLongPressList;
    }

    public List<TalkingDoubleTap> getTalkingDoubleTapList() {
        return this.talkingDoubleTapList;
    }

    public List<TalkingTripleTap> getTalkingTripleTapList() {
        return this.talkingTripleTapList;
    }

    public List<TalkingLongPress> getTalkingLongPressList() {
        return this.talkingLongPressList;
    }
    // endregion

    // region Battery
    public boolean isLBattery() {
        // postShowLeft checks this flag. postShowLeft runs only on the first receipt of each left
        // category, so the flag's value at those moments decides whether the left side is shown.
        return this.isLBattery;
    }

    public void setLBattery(boolean isLBattery) {
        // Setting the flag only assigns it; it does not call postShowLeft.
        this.isLBattery = isLBattery;
    }

    public boolean isRBattery() {
        return this.isRBattery;
    }

    public void setRBattery(boolean isRBattery) {
        this.isRBattery = isRBattery;
    }
    // endregion

    // region InitVal
    private void setInitSingleTapLeftVal(byte singleTapLeftVal) {
        // The raw Keymap byte is turned into an option index through the filtered tap list. For
        // example, the byte 0x12 reads as 18 unsigned, matches FEED_MUSIC's code and stores index
        // 2.
        this.initSingleTapLeftVal = convertIntToIndex(CustomizeFunctionTarget.GENERAL_OPERATION_SINGLE_TAP, singleTapLeftVal);
    }

    private void setInitSingleTapRightVal(byte singleTapRightVal) {
        this.initSingleTapRightVal = convertIntToIndex(CustomizeFunctionTarget.GENERAL_OPERATION_SINGLE_TAP, singleTapRightVal);
    }

    private void setInitDoubleTapLeftVal(byte doubleTapLeftVal) {
        this.initDoubleTapLeftVal = convertIntToIndex(CustomizeFunctionTarget.GENERAL_OPERATION_DOUBLE_TAP, doubleTapLeftVal);
    }

    private void setInitDoubleTapRightVal(byte doubleTapRightVal) {
        this.initDoubleTapRightVal = convertIntToIndex(CustomizeFunctionTarget.GENERAL_OPERATION_DOUBLE_TAP, doubleTapRightVal);
    }

    private void setInitTripleTapLeftVal(byte tripleTapLeftVal) {
        this.initTripleTapLeftVal = convertIntToIndex(CustomizeFunctionTarget.GENERAL_OPERATION_TRIPLE_TAP, tripleTapLeftVal);
    }

    private void setInitTripleTapRightVal(byte tripleTapRightVal) {
        this.initTripleTapRightVal = convertIntToIndex(CustomizeFunctionTarget.GENERAL_OPERATION_TRIPLE_TAP, tripleTapRightVal);
    }

    private void setInitLongPressLeftVal(byte longPressLeftVal) {
        // The long press is decoded against the press list, whose indices differ from the tap
        // list's: code 0x25 gives index 0 here, the VOICE_ASSISTANT entry.
        this.initLongPressLeftVal = convertIntToIndex(CustomizeFunctionTarget.GENERAL_OPERATION_LONG_PRESS, longPressLeftVal);
    }

    private void setInitLongPressRightVal(byte longPressRightVal) {
        this.initLongPressRightVal = convertIntToIndex(CustomizeFunctionTarget.GENERAL_OPERATION_LONG_PRESS, longPressRightVal);
    }

    private void setInitIncomingCallSingleTapLeftVal(byte incomingCallSingleTapLeftVal) {
        // The incoming single tap is decoded against its own two-entry list. Code 0x30 gives index
        // 0 and code 0x00 gives index 1.
        this.initIncomingCallSingleTapLeftVal = convertIntToIndex(CustomizeFunctionTarget.INCOMING_CALL_SINGLE_TAP, incomingCallSingleTapLeftVal);
    }

    private void setInitIncomingCallSingleTapRightVal(byte incomingCallSingleTapRightVal) {
        this.initIncomingCallSingleTapRightVal = convertIntToIndex(CustomizeFunctionTarget.INCOMING_CALL_SINGLE_TAP, incomingCallSingleTapRightVal);
    }

    private void setInitIncomingCallLongPressLeftVal(byte incomingCallLongPressLeftVal) {
        this.initIncomingCallLongPressLeftVal = convertIntToIndex(CustomizeFunctionTarget.INCOMING_CALL_LONG_PRESS, incomingCallLongPressLeftVal);
    }

    private void setInitIncomingCallLongPressRightVal(byte incomingCallLongPressRightVal) {
        this.initIncomingCallLongPressRightVal = convertIntToIndex(CustomizeFunctionTarget.INCOMING_CALL_LONG_PRESS, incomingCallLongPressRightVal);
    }

    private void setInitTalkingDoubleTapLeftVal(byte talkingDoubleTapLeftVal) {
        // The talking double tap goes through the model-filtered list. Code 0x13 gives index 1
        // whether or not MUTE is present.
        this.initTalkingDoubleTapLeftVal = convertIntToIndex(CustomizeFunctionTarget.TALKING_DOUBLE_TAP, talkingDoubleTapLeftVal);
    }

    private void setInitTalkingDoubleTapRightVal(byte talkingDoubleTapRightVal) {
        this.initTalkingDoubleTapRightVal = convertIntToIndex(CustomizeFunctionTarget.TALKING_DOUBLE_TAP, talkingDoubleTapRightVal);
    }

    private void setInitTalkingTripleTapLeftVal(byte talkingTripleTapLeftVal) {
        this.initTalkingTripleTapLeftVal = convertIntToIndex(CustomizeFunctionTarget.TALKING_TRIPLE_TAP, talkingTripleTapLeftVal);
    }

    private void setInitTalkingTripleTapRightVal(byte talkingTripleTapRightVal) {
        this.initTalkingTripleTapRightVal = convertIntToIndex(CustomizeFunctionTarget.TALKING_TRIPLE_TAP, talkingTripleTapRightVal);
    }

    private void setInitTalkingLongPressLeftVal(byte talkingLongPressLeftVal) {
        // The talking long press gives index 0 for code 0x40 and index 1 for code 0x00.
        this.initTalkingLongPressLeftVal = convertIntToIndex(CustomizeFunctionTarget.TALKING_LONG_PRESS, talkingLongPressLeftVal);
    }

    private void setInitTalkingLongPressRightVal(byte talkingLongPressRightVal) {
        this.initTalkingLongPressRightVal = convertIntToIndex(CustomizeFunctionTarget.TALKING_LONG_PRESS, talkingLongPressRightVal);
    }
    // endregion

    // region SetDataByInitData
    public void setLeftDataByInitData() {
        // This resets all nine left slots to the last decoded device values, which discards any
        // unsaved choice on that side. postShowLeft calls it before the side is shown, and the
        // completion checks call it before the refresh pulse.
        getSingleTapLeft().setValue(this.initSingleTapLeftVal);
        getDoubleTapLeft().setValue(this.initDoubleTapLeftVal);
        getTripleTapLeft().setValue(this.initTripleTapLeftVal);
        getLongPressLeft().setValue(this.initLongPressLeftVal);

        getIncomingCallSingleTapLeft().setValue(this.initIncomingCallSingleTapLeftVal);
        getIncomingCallLongPressLeft().setValue(this.initIncomingCallLongPressLeftVal);

        getTalkingDoubleTapLeft().setValue(this.initTalkingDoubleTapLeftVal);
        getTalkingTripleTapLeft().setValue(this.initTalkingTripleTapLeftVal);
        getTalkingLongPressLeft().setValue(this.initTalkingLongPressLeftVal);
    }

    public void setRightDataByInitData() {
        // This is the right-side counterpart. It is public, so a caller can use it to throw away
        // the user's right-side edits.
        getSingleTapRight().setValue(this.initSingleTapRightVal);
        getDoubleTapRight().setValue(this.initDoubleTapRightVal);
        getTripleTapRight().setValue(this.initTripleTapRightVal);
        getLongPressRight().setValue(this.initLongPressRightVal);

        getIncomingCallSingleTapRight().setValue(this.initIncomingCallSingleTapRightVal);
        getIncomingCallLongPressRight().setValue(this.initIncomingCallLongPressRightVal);

        getTalkingDoubleTapRight().setValue(this.initTalkingDoubleTapRightVal);
        getTalkingTripleTapRight().setValue(this.initTalkingTripleTapRightVal);
        getTalkingLongPressRight().setValue(this.initTalkingLongPressRightVal);
    }
    // endregion

    // region MutableLiveData Customize Function
    public MutableLiveData<Integer> getSingleTapLeft() {
        // The slot holds a GeneralOperationTap index, not a KeyMapping code. The screen writes the
        // user's choice here, and createMusicFeatures reads it back.
        return this.singleTapLeft;
    }

    public MutableLiveData<Integer> getSingleTapRight() {
        return this.singleTapRight;
    }

    public MutableLiveData<Integer> getDoubleTapLeft() {
        return this.doubleTapLeft;
    }

    public MutableLiveData<Integer> getDoubleTapRight() {
        return this.doubleTapRight;
    }

    public MutableLiveData<Integer> getTripleTapLeft() {
        return this.tripleTapLeft;
    }

    public MutableLiveData<Integer> getTripleTapRight() {
        return this.tripleTapRight;
    }

    public MutableLiveData<Integer> getLongPressLeft() {
        return this.longPressLeft;
    }

    public MutableLiveData<Integer> getLongPressRight() {
        // The long press slots hold GeneralOperationPress indices, so the same number means a
        // different option than it does in the tap slots.
        return this.longPressRight;
    }

    public MutableLiveData<Integer> getIncomingCallSingleTapLeft() {
        return this.incomingCallSingleTapLeft;
    }

    public MutableLiveData<Integer> getIncomingCallSingleTapRight() {
        return this.incomingCallSingleTapRight;
    }

    public MutableLiveData<Integer> getIncomingCallLongPressLeft() {
        return this.incomingCallLongPressLeft;
    }

    public MutableLiveData<Integer> getIncomingCallLongPressRight() {
        return this.incomingCallLongPressRight;
    }

    public MutableLiveData<Integer> getTalkingDoubleTapLeft() {
        return this.talkingDoubleTapLeft;
    }

    public MutableLiveData<Integer> getTalkingDoubleTapRight() {
        return this.talkingDoubleTapRight;
    }

    public MutableLiveData<Integer> getTalkingTripleTapLeft() {
        return this.talkingTripleTapLeft;
    }

    public MutableLiveData<Integer> getTalkingTripleTapRight() {
        return this.talkingTripleTapRight;
    }

    public MutableLiveData<Integer> getTalkingLongPressLeft() {
        return this.talkingLongPressLeft;
    }

    public MutableLiveData<Integer> getTalkingLongPressRight() {
        return this.talkingLongPressRight;
    }
    // endregion

    // region get / set SettingFlg
    public void setIsInitSettingLeftFlg(boolean isSettingLeftFlg) {
        // While this is true, every left keymap update overwrites the left slots and marks its
        // category complete. isInitCheckComplete clears the flag once every flagged side has
        // received all three categories.
        this.isInitSettingLeftFlg = isSettingLeftFlg;
    }

    public void setIsInitSettingRightFlg(boolean isSettingRightFlg) {
        this.isInitSettingRightFlg = isSettingRightFlg;
    }

    public void setIsSettingLeftFlg(boolean isSettingLeftFlg) {
        // This flag plays the same role for a normal setting. Completion then goes through
        // isCheckComplete, which also checks for leftover edits.
        this.isSettingLeftFlg = isSettingLeftFlg;
    }

    public void setIsSettingRightFlg(boolean isSettingRightFlg) {
        this.isSettingRightFlg = isSettingRightFlg;
    }
    // endregion

    // region HeadPhoneImageResourceId
    public int getHeadPhoneImageResourceId(boolean isConnect, Ear ear) {
        // Model types other than RZ_S30, RZ_S50 and EAH_AZ70 get 0. For example, RZ_S50 with
        // isConnect false and Ear.RIGHT returns the S50 right disconnected image.
        HeadPhoneResource headPhoneResource = null;

        switch (this.modelType) {
            case RZ_S30:
                headPhoneResource =  HeadPhoneResource.S30;
                break;

            case RZ_S50:
                headPhoneResource =  HeadPhoneResource.S50;
                break;

            case EAH_AZ70:
                headPhoneResource =  HeadPhoneResource.AZ70;
                break;

            default:
                break;
        }

        if (headPhoneResource == null) {
            return 0;
        }

        // ear must not be null, because a switch on a null enum throws before reaching any case.
        // Both constants have a case, so default is reached only if Ear gains another constant.
        switch (ear) {
            case LEFT:
                return isConnect ? headPhoneResource.getConnectLResourceId() : headPhoneResource.getDisConnectLResourceId();

            case RIGHT:
                return isConnect ? headPhoneResource.getConnectRResourceId() : headPhoneResource.getDisConnectRResourceId();

            default:
                return 0;
        }
    }
    // endregion

    // region IsEditMethod
    public boolean isEdit() {
        // This is true when any slot on a shown side differs from its last decoded value; a side
        // that has not been shown never counts as edited. The check stops at the first edited slot
        // it finds.
        return isSingleTapEdit() || isDoubleTapEdit() || isTripleTapEdit() || isLongPressEdit() ||
                isIncomingCallSingleTapEdit() || isIncomingCallLongPressEdit() ||
                isTalkingDoubleTapEdit() || isTalkingTripleTapEdit() || isTalkingLongPressEdit();
    }

    private boolean isSingleTapEdit() {
        return isSingleTapLeftEdit() || isSingleTapRightEdit();
    }

    public boolean isSingleTapLeftEdit() {
        // isShowLeft's value is unboxed directly, which relies on setInitializeVariable having
        // stored false. The slot is null-checked and then unboxed for the int comparison. For
        // example, with an init value of 9 and a slot of 2 after the user picks FEED_MUSIC, this
        // returns true.
        return getIsShowLeft().getValue() && this.singleTapLeft.getValue() != null && this.initSingleTapLeftVal != this.singleTapLeft.getValue();
    }

    public boolean isSingleTapRightEdit() {
        // This is the same test on the right side, gated by isShowRight.
        return getIsShowRight().getValue() && this.singleTapRight.getValue() != null && this.initSingleTapRightVal != this.singleTapRight.getValue();
    }

    private boolean isDoubleTapEdit() {
        return isDoubleTapLeftEdit() || isDoubleTapRightEdit();
    }

    public boolean isDoubleTapLeftEdit() {
        return getIsShowLeft().getValue() && this.doubleTapLeft.getValue() != null && this.initDoubleTapLeftVal != this.doubleTapLeft.getValue();
    }

    public boolean isDoubleTapRightEdit() {
        return getIsShowRight().getValue() && this.doubleTapRight.getValue() != null && this.initDoubleTapRightVal != this.doubleTapRight.getValue();
    }

    private boolean isTripleTapEdit() {
        return isTripleTapLeftEdit() || isTripleTapRightEdit();
    }

    public boolean isTripleTapLeftEdit() {
        return getIsShowLeft().getValue() && this.tripleTapLeft.getValue() != null && this.initTripleTapLeftVal != this.tripleTapLeft.getValue();
    }

    public boolean isTripleTapRightEdit() {
        return getIsShowRight().getValue() && this.tripleTapRight.getValue() != null && this.initTripleTapRightVal != this.tripleTapRight.getValue();
    }

    private boolean isLongPressEdit() {
        return isLongPressLeftEdit() || isLongPressRightEdit();
    }

    public boolean isLongPressLeftEdit() {
        // The long press check compares GeneralOperationPress indices, for example an init value
        // of 3 against a slot of 0 after VOICE_ASSISTANT is chosen.
        return getIsShowLeft().getValue() && this.longPressLeft.getValue() != null && this.initLongPressLeftVal != this.longPressLeft.getValue();
    }

    public boolean isLongPressRightEdit() {
        return getIsShowRight().getValue() && this.longPressRight.getValue() != null && this.initLongPressRightVal != this.longPressRight.getValue();
    }

    private boolean isIncomingCallSingleTapEdit() {
        return isIncomingCallSingleTapLeftEdit() || isIncomingCallSingleTapRightEdit();
    }

    public boolean isIncomingCallSingleTapLeftEdit() {
        // The incoming-call checks follow the same pattern but compare the incoming-call indices,
        // which are 0 or 1.
        return getIsShowLeft().getValue() && this.incomingCallSingleTapLeft.getValue() != null && this.initIncomingCallSingleTapLeftVal != this.incomingCallSingleTapLeft.getValue();
    }

    public boolean isIncomingCallSingleTapRightEdit() {
        return getIsShowRight().getValue() && this.incomingCallSingleTapRight.getValue() != null && this.initIncomingCallSingleTapRightVal != this.incomingCallSingleTapRight.getValue();
    }

    private boolean isIncomingCallLongPressEdit() {
        return isIncomingCallLongPressLeftEdit() || isIncomingCallLongPressRightEdit();
    }

    public boolean isIncomingCallLongPressLeftEdit() {
        return getIsShowLeft().getValue() && this.incomingCallLongPressLeft.getValue() != null && this.initIncomingCallLongPressLeftVal != this.incomingCallLongPressLeft.getValue();
    }

    public boolean isIncomingCallLongPressRightEdit() {
        return getIsShowRight().getValue() && this.incomingCallLongPressRight.getValue() != null && this.initIncomingCallLongPressRightVal != this.incomingCallLongPressRight.getValue();
    }

    private boolean isTalkingDoubleTapEdit() {
        return isTalkingDoubleTapLeftEdit() || isTalkingDoubleTapRightEdit();
    }

    public boolean isTalkingDoubleTapLeftEdit() {
        // A talking slot counts as edited the same way; the value is not checked against the
        // filtered list.
        return getIsShowLeft().getValue() && this.talkingDoubleTapLeft.getValue() != null && this.initTalkingDoubleTapLeftVal != this.talkingDoubleTapLeft.getValue();
    }

    public boolean isTalkingDoubleTapRightEdit() {
        return getIsShowRight().getValue() && this.talkingDoubleTapRight.getValue() != null && this.initTalkingDoubleTapRightVal != this.talkingDoubleTapRight.getValue();
    }

    private boolean isTalkingTripleTapEdit() {
        return isTalkingTripleTapLeftEdit() || isTalkingTripleTapRightEdit();
    }

    public boolean isTalkingTripleTapLeftEdit() {
        return getIsShowLeft().getValue() && this.talkingTripleTapLeft.getValue() != null && this.initTalkingTripleTapLeftVal != this.talkingTripleTapLeft.getValue();
    }

    public boolean isTalkingTripleTapRightEdit() {
        return getIsShowRight().getValue() && this.talkingTripleTapRight.getValue() != null && this.initTalkingTripleTapRightVal != this.talkingTripleTapRight.getValue();
    }

    private boolean isTalkingLongPressEdit() {
        return isTalkingLongPressLeftEdit() || isTalkingLongPressRightEdit();
    }

    public boolean isTalkingLongPressLeftEdit() {
        return getIsShowLeft().getValue() && this.talkingLongPressLeft.getValue() != null && this.initTalkingLongPressLeftVal != this.talkingLongPressLeft.getValue();
    }

    public boolean isTalkingLongPressRightEdit() {
        return getIsShowRight().getValue() && this.talkingLongPressRight.getValue() != null && this.initTalkingLongPressRightVal != this.talkingLongPressRight.getValue();
    }
    // endregion

    // region ImageResourceId
    public int getImageResourceId(CustomizeFunctionTarget target, int index) {
        // Only the target's filtered list is searched, so an index the model does not offer gives
        // -1. For example, RZ_S30 with GENERAL_OPERATION_SINGLE_TAP and index 6 gives -1, because
        // NOISE_CANCELLING was filtered out. Every comparison is logged through MyLogger.
        MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId() target:" + target.toString() + " index:" + index);

        int imageResourceId = -1;
        // All nine targets have a case, so the starting value of -1 survives only when the list
        // lacks the index. A null target throws, because Java switches on enums cannot take null.
        switch (target) {
            case GENERAL_OPERATION_SINGLE_TAP:
            case GENERAL_OPERATION_DOUBLE_TAP:
            case GENERAL_OPERATION_TRIPLE_TAP:
                 // The three general taps share one list, so the same index gives the same image
                 // for the single, double and triple tap.
                 for (GeneralOperationTap generalOperationTap : getGeneralOperationTapList()) {
                     MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId()" + " getIndex:" + generalOperationTap.getIndex() + " index:" + index);
                     if (generalOperationTap.getIndex() == index) {
                         MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId() function:" + generalOperationTap.toString());
                         imageResourceId = generalOperationTap.getImageResourceId();
                         break;
                     }
                 }
                 break;

            case GENERAL_OPERATION_LONG_PRESS:
                // The long press searches the press list, so an index such as 2 is POWER_OFF here
                // and RETURN_MUSIC... no: it is POWER_OFF here and FEED_MUSIC in the tap list.
                for (GeneralOperationPress generalOperationPress : getGeneralOperationPressList()) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId()" + " getIndex:" + generalOperationPress.getIndex() + " index:" + index);
                    if (generalOperationPress.getIndex() == index) {
                        MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId() function:" + generalOperationPress.toString());
                        imageResourceId = generalOperationPress.getImageResourceId();
                        break;
                    }
                }
                break;

            case INCOMING_CALL_SINGLE_TAP:
                // The incoming-call list is unfiltered, so indices 0 and 1 always resolve to an
                // image.
                for (IncomingCallSingleTap incomingCallSingleTap : getIncomingCallSingleTapList()) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId()" + " getIndex:" + incomingCallSingleTap.getIndex() + " index:" + index);
                    if (incomingCallSingleTap.getIndex() == index) {
                        MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId() function:" + incomingCallSingleTap.toString());
                        imageResourceId = incomingCallSingleTap.getImageResourceId();
                        break;
                    }
                }
                break;

            case INCOMING_CALL_LONG_PRESS:
                for (IncomingCallLongPress incomingCallLongPress : getIncomingCallLongPressList()) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId()" + " getIndex:" + incomingCallLongPress.getIndex() + " index:" + index);
                    if (incomingCallLongPress.getIndex() == index) {
                        MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId() function:" + incomingCallLongPress.toString());
                        imageResourceId = incomingCallLongPress.getImageResourceId();
                        break;
                    }
                }
                break;

            case TALKING_DOUBLE_TAP:
                // For models without MUTE, index 0 is not found here and the result stays -1.
                for (TalkingDoubleTap talkingDoubleTap : getTalkingDoubleTapList()) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId()" + " getIndex:" + talkingDoubleTap.getIndex() + " index:" + index);
                    if (talkingDoubleTap.getIndex() == index) {
                        MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId() function:" + talkingDoubleTap.toString());
                        imageResourceId = talkingDoubleTap.getImageResourceId();
                        break;
                    }
                }
                break;

            case TALKING_TRIPLE_TAP:
                for (TalkingTripleTap talkingTripleTap : getTalkingTripleTapList()) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId()" + " getIndex:" + talkingTripleTap.getIndex() + " index:" + index);
                    if (talkingTripleTap.getIndex() == index) {
                        MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId() function:" + talkingTripleTap.toString());
                        imageResourceId = talkingTripleTap.getImageResourceId();
                        break;
                    }
                }
                break;

            case TALKING_LONG_PRESS:
                for (TalkingLongPress talkingLongPress : getTalkingLongPressList()) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId()" + " getIndex:" + talkingLongPress.getIndex() + " index:" + index);
                    if (talkingLongPress.getIndex() == index) {
                        MyLogger.getInstance().debugLog(10, "KeyCustomizeManager getImageResourceId() function:" + talkingLongPress.toString());
                        imageResourceId = talkingLongPress.getImageResourceId();
                        break;
                    }
                }
                break;
        }

        return imageResourceId;
    }
    // endregion

    // region ConvertIntToIndex
    /**
     * カスタマイズ機能の変換
     *
     * @param val
     */
    private int convertIntToIndex(CustomizeFunctionTarget target, byte val) {
        // Both lookups and the final return give 0 when nothing matches. Index 0 belongs to the
        // first constant of each option enum, so an unknown code shows as START_STOP,
        // VOICE_ASSISTANT, RECEIVE_TEL, CALL_REJECTION, MUTE or TALKING_END, depending on the
        // target.
        int ret = 0;

        // The byte is widened as unsigned so that it compares against the positive KeyMapping
        // values. A plain signed widening would turn the byte 0x80 into -128 instead of 128.
        int keyMapping = getByteToInt(val);

        if (CustomizeFunctionTarget.GENERAL_OPERATION_SINGLE_TAP.equals(target) ||
                CustomizeFunctionTarget.GENERAL_OPERATION_DOUBLE_TAP.equals(target) ||
                CustomizeFunctionTarget.GENERAL_OPERATION_TRIPLE_TAP.equals(target) ) {
            // The three general taps all decode through the tap list, so the target only matters
            // for choosing the list, not for the index scheme.
            ret = getGeneralOperationTapIndex(keyMapping);
        } else if (CustomizeFunctionTarget.GENERAL_OPERATION_LONG_PRESS.equals(target)) {
            ret = getGeneralOperationPressIndex(keyMapping);

        } else if (CustomizeFunctionTarget.INCOMING_CALL_SINGLE_TAP.equals(target)) {
            ret = getIncomingCallSingleTapIndex(keyMapping);
        } else if (CustomizeFunctionTarget.INCOMING_CALL_LONG_PRESS.equals(target)) {
            ret = getIncomingCallLongPressIndex(keyMapping);

        } else if (CustomizeFunctionTarget.TALKING_DOUBLE_TAP.equals(target)) {
            ret = getTalkingDoubleTapIndex(keyMapping);
        } else if (CustomizeFunctionTarget.TALKING_TRIPLE_TAP.equals(target)) {
            ret = getTalkingTripleTapIndex(keyMapping);
        } else if (CustomizeFunctionTarget.TALKING_LONG_PRESS.equals(target)) {
            ret = getTalkingLongPressIndex(keyMapping);
        }
        return ret;
    }

    /**
     * The first entry whose code matches wins. For models that keep both mode-switching entries,
     * code 0x23 still gives index 5, because both entries share it.
     */
    private int getGeneralOperationTapIndex(int keyMapping) {
        for (GeneralOperationTap generalOperationTap : getGeneralOperationTapList()) {
            if (generalOperationTap.getKeyMapping() == keyMapping) {
                return generalOperationTap.getIndex();
            }
        }
        return 0;
    }

    /**
     * The search runs over the model-filtered press list. Code 0x24 is not found for the three
     * named models and falls through to 0.
     */
    private int getGeneralOperationPressIndex(int keyMapping) {
        for (GeneralOperationPress generalOperationPress : getGeneralOperationPressList()) {
            if (generalOperationPress.getKeyMapping() == keyMapping) {
                return generalOperationPress.getIndex();
            }
        }
        return 0;
    }

    private int getIncomingCallSingleTapIndex(int keyMapping) {
        for (IncomingCallSingleTap incomingCallSingleTap : getIncomingCallSingleTapList()) {
            if (incomingCallSingleTap.getKeyMapping() == keyMapping) {
                return incomingCallSingleTap.getIndex();
            }
        }
        return 0;
    }

    private int getIncomingCallLongPressIndex(int keyMapping) {
        for (IncomingCallLongPress incomingCallLongPress : getIncomingCallLongPressList()) {
            if (incomingCallLongPress.getKeyMapping() == keyMapping) {
                return incomingCallLongPress.getIndex();
            }
        }
        return 0;
    }

    private int getTalkingDoubleTapIndex(int keyMapping) {
        for (TalkingDoubleTap talkingDoubleTap : getTalkingDoubleTapList()) {
            if (talkingDoubleTap.getKeyMapping() == keyMapping) {
                return talkingDoubleTap.getIndex();
            }
        }
        return 0;
    }

    private int getTalkingTripleTapIndex(int keyMapping) {
        for (TalkingTripleTap talkingTripleTap : getTalkingTripleTapList()) {
            if (talkingTripleTap.getKeyMapping() == keyMapping) {
                return talkingTripleTap.getIndex();
            }
        }
        return 0;
    }

    private int getTalkingLongPressIndex(int keyMapping) {
        for (TalkingLongPress talkingLongPress : getTalkingLongPressList()) {
            if (talkingLongPress.getKeyMapping() == keyMapping) {
                return talkingLongPress.getIndex();
            }
        }
        return 0;
    }
    // endregion

    // region Create KeyMap
    /**
     * 音楽再生時 設定
     */
    public Keymap createMusicFeatures(DeviceMmiConstants deviceMmiConstants) {
        // The chosen indices of one side are encoded into a Keymap for the device. For example,
        // slots of 2, 9, 0 and 3 give a short click of 0x12, a double click of 0x00, a triple
        // click of 0x10 and a long press of 0x00.
        Keymap setKeyMap = new Keymap();


        int deviceSingleTap = 0;
        int deviceDoubleTap = 0;
        int deviceTripleTap = 0;
        int deviceLongPress = 0;

        // A constant other than DEVICE_LEFT or DEVICE_RIGHT leaves all four indices at 0. That
        // encodes START_STOP (0x10) for the taps and VOICE_ASSISTANT (0x25) for the long press.
        if (DeviceMmiConstants.DEVICE_LEFT.equals(deviceMmiConstants)) {
            // A slot with no value counts as index 0.
            deviceSingleTap = this.singleTapLeft.getValue() != null ? this.singleTapLeft.getValue() : 0;
            deviceDoubleTap = this.doubleTapLeft.getValue() != null ? this.doubleTapLeft.getValue() : 0;
            deviceTripleTap = this.tripleTapLeft.getValue() != null ? this.tripleTapLeft.getValue() : 0;
            deviceLongPress = this.longPressLeft.getValue() != null ? this.longPressLeft.getValue() : 0;

        } else if (DeviceMmiConstants.DEVICE_RIGHT.equals(deviceMmiConstants)) {
            deviceSingleTap = this.singleTapRight.getValue() != null ? this.singleTapRight.getValue() : 0;
            deviceDoubleTap = this.doubleTapRight.getValue() != null ? this.doubleTapRight.getValue() : 0;
            deviceTripleTap = this.tripleTapRight.getValue() != null ? this.tripleTapRight.getValue() : 0;
            deviceLongPress = this.longPressRight.getValue() != null ? this.longPressRight.getValue() : 0;
        }

        boolean isShortFound = false;
        boolean isDoubleFound = false;
        boolean isTripleFound = false;

        byte shortClick = 0;
        byte doubleClick = 0;
        byte tripleClick = 0;
        byte longPress = 0;


        // One pass serves all three taps because they share a list, and the loop stops once all
        // three have matched. An index missing from the list leaves its byte at 0, the NO_FUNCTION
        // code.
        for (GeneralOperationTap generalOperationTap : getGeneralOperationTapList()) {
            if (generalOperationTap.getIndex() == deviceSingleTap) {
                shortClick = getIntToByte(generalOperationTap.getKeyMapping());
                isShortFound = true;
            }
            if (generalOperationTap.getIndex() == deviceDoubleTap) {
                doubleClick = getIntToByte(generalOperationTap.getKeyMapping());
                isDoubleFound = true;
            }
            if (generalOperationTap.getIndex() == deviceTripleTap) {
                tripleClick = getIntToByte(generalOperationTap.getKeyMapping());
                isTripleFound = true;
            }
            if (isShortFound && isDoubleFound && isTripleFound) {
                break;
            }
        }

        // The long press is looked up in the press list, because its slot holds a
        // GeneralOperationPress index.
        for (GeneralOperationPress generalOperationPress : getGeneralOperationPressList()) {
            if (generalOperationPress.getIndex() == deviceLongPress) {
                longPress = getIntToByte(generalOperationPress.getKeyMapping());
                break;
            }
        }

        setKeyMap.setShortClick(shortClick);
        setKeyMap.setDoubleClick(doubleClick);
        setKeyMap.setTripleClick(tripleClick);
        setKeyMap.setLongPress(longPress);

        return setKeyMap;
    }

    /**
     * 着信時 設定
     */
    public Keymap createIncomingCall(DeviceMmiConstants deviceMmiConstants) {
        // Only the short click and the long press are filled in; the double and triple click are
        // sent as 0.
        Keymap setKeyMap = new Keymap();

        int deviceSingleTap = 0;
        int deviceLongPress = 0;

        if (DeviceMmiConstants.DEVICE_LEFT.equals(deviceMmiConstants)) {
            // As in createMusicFeatures, an empty slot is treated as index 0, which encodes the
            // first list entry.
            deviceSingleTap = this.incomingCallSingleTapLeft.getValue() != null ? this.incomingCallSingleTapLeft.getValue() : 0;
            deviceLongPress = this.incomingCallLongPressLeft.getValue() != null ? this.incomingCallLongPressLeft.getValue() : 0;
        } else if (DeviceMmiConstants.DEVICE_RIGHT.equals(deviceMmiConstants)) {
            deviceSingleTap = this.incomingCallSingleTapRight.getValue() != null ? this.incomingCallSingleTapRight.getValue() : 0;
            deviceLongPress = this.incomingCallLongPressRight.getValue() != null ? this.incomingCallLongPressRight.getValue() : 0;
        }

        byte shortClick = 0;
        byte doubleClick = 0;
        byte tripleClick = 0;
        byte longPress = 0;

        for (IncomingCallSingleTap incomingCallSingleTap : getIncomingCallSingleTapList()) {
            if (incomingCallSingleTap.getIndex() == deviceSingleTap) {
                shortClick = getIntToByte(incomingCallSingleTap.getKeyMapping());
                break;
            }
        }

        for (IncomingCallLongPress incomingCallLongPress : getIncomingCallLongPressList()) {
            if (incomingCallLongPress.getIndex() == deviceLongPress) {
                longPress = getIntToByte(incomingCallLongPress.getKeyMapping());
                break;
            }
        }

        setKeyMap.setShortClick(shortClick);
        setKeyMap.setDoubleClick(doubleClick);
        setKeyMap.setTripleClick(tripleClick);
        setKeyMap.setLongPress(longPress);

        return setKeyMap;
    }

    /**
     * 通話中 設定
     */
    public Keymap createTalking(DeviceMmiConstants deviceMmiConstants) {
        // The short click is always sent as 0. For models whose lists lack MUTE, a tap slot
        // holding 0 matches nothing and encodes as 0 too.
        Keymap setKeyMap = new Keymap();

        int deviceDoubleTap = 0;
        int deviceTripleTap = 0;
        int deviceLongPress = 0;

        if (DeviceMmiConstants.DEVICE_LEFT.equals(deviceMmiConstants)) {
            deviceDoubleTap = this.talkingDoubleTapLeft.getValue() != null ? this.talkingDoubleTapLeft.getValue() : 0;
            deviceTripleTap = this.talkingTripleTapLeft.getValue() != null ? this.talkingTripleTapLeft.getValue() : 0;
            deviceLongPress = this.talkingLongPressLeft.getValue() != null ? this.talkingLongPressLeft.getValue() : 0;
        } else if (DeviceMmiConstants.DEVICE_RIGHT.equals(deviceMmiConstants)) {
            deviceDoubleTap = this.talkingDoubleTapRight.getValue() != null ? this.talkingDoubleTapRight.getValue() : 0;
            deviceTripleTap = this.talkingTripleTapRight.getValue() != null ? this.talkingTripleTapRight.getValue() : 0;
            deviceLongPress = this.talkingLongPressRight.getValue() != null ? this.talkingLongPressRight.getValue() : 0;
        }

        byte shortClick = 0;
        byte doubleClick = 0;
        byte tripleClick = 0;
        byte longPress = 0;

        // Each talking slot has its own list, so the double tap and triple tap are looked up
        // separately.
        for (TalkingDoubleTap talkingDoubleTap : getTalkingDoubleTapList()) {
            if (talkingDoubleTap.getIndex() == deviceDoubleTap) {
                doubleClick = getIntToByte(talkingDoubleTap.getKeyMapping());
                break;
            }
        }

        for (TalkingTripleTap talkingTripleTap : getTalkingTripleTapList()) {
            if (talkingTripleTap.getIndex() == deviceTripleTap) {
                tripleClick = getIntToByte(talkingTripleTap.getKeyMapping());
                break;
            }
        }

        for (TalkingLongPress talkingLongPress : getTalkingLongPressList()) {
            if (talkingLongPress.getIndex() == deviceLongPress) {
                longPress = getIntToByte(talkingLongPress.getKeyMapping());
                break;
            }
        }

        setKeyMap.setShortClick(shortClick);
        setKeyMap.setDoubleClick(doubleClick);
        setKeyMap.setTripleClick(tripleClick);
        setKeyMap.setLongPress(longPress);

        return setKeyMap;
    }

    private void postShowLeft() {
        // The left side is shown only when all three left categories have arrived, DeviceMmi still
        // reports the left keymap as set and the left battery flag is on. The slots are first
        // reset to the device values so that the screen starts unedited. postValue changes
        // isShowLeft on a later main-thread pass, not during this call.
        if ((this.isSetMusicFeaturesLeft && this.isSetIncomingCallLeft && this.isSetTalkingLeft &&
                this.deviceMmi.isSetKeyMapLeft()) && isLBattery()) {
            // データの再設定
            setLeftDataByInitData();
            this.isShowLeft.postValue(true);
        }
    }

    private void postShowRight() {
        // This is the right-side counterpart of postShowLeft. It needs all three right categories,
        // isSetKeyMapRight and isRBattery.
        if ((this.isSetMusicFeaturesRight && this.isSetIncomingCallRight && this.isSetTalkingRight &&
                this.deviceMmi.isSetKeyMapRight()) && isRBattery()) {
            // データの再設定
            setRightDataByInitData();
            this.isShowRight.postValue(true);
        }
    }

    private void isInitCheckComplete() {
        // A side that is not in initial setting counts as done. For example, if only the right
        // side is flagged, the left side is done at once, and the check passes after the right
        // music, incoming-call and talking updates have each set their complete flag.
        boolean isSetLeft = !this.isInitSettingLeftFlg ||
                (this.isSetCompleteMusicFeaturesLeft && this.isSetCompleteIncomingCallLeft &&
                        this.isSetCompleteTalkingLeft);
        boolean isSetRight = !this.isInitSettingRightFlg ||
                (this.isSetCompleteMusicFeaturesRight && this.isSetCompleteIncomingCallRight &&
                        this.isSetCompleteTalkingRight);

        if (isSetLeft && isSetRight) {
            // The slots are reset and isRefreshView is set to true synchronously, so active
            // observers see it immediately. The postValue(false) at the end queues the reset for a
            // later main-thread pass, which makes the refresh a one-shot pulse.
            setLeftDataByInitData();
            setRightDataByInitData();
            this.isRefreshView.setValue(true);
            // The flags are cleared only after the refresh. After that, updates fall back to the
            // first-receipt rule, and slots already shown are no longer overwritten.
            setIsInitSettingLeftFlg(false);
            setIsInitSettingRightFlg(false);
            this.isSetCompleteMusicFeaturesLeft = false;
            this.isSetCompleteIncomingCallLeft = false;
            this.isSetCompleteTalkingLeft = false;
            this.isSetCompleteMusicFeaturesRight = false;
            this.isSetCompleteIncomingCallRight = false;
            this.isSetCompleteTalkingRight = false;
            this.isRefreshView.postValue(false);
        }
    }

    private void isCheckComplete() {
        // This uses the same rule as isInitCheckComplete, but it is driven by the normal setting
        // flags.
        boolean isSetLeft = !this.isSettingLeftFlg ||
                (this.isSetCompleteMusicFeaturesLeft && this.isSetCompleteIncomingCallLeft &&
                        this.isSetCompleteTalkingLeft);
        boolean isSetRight = !this.isSettingRightFlg ||
                (this.isSetCompleteMusicFeaturesRight && this.isSetCompleteIncomingCallRight &&
                        this.isSetCompleteTalkingRight);

        if (isSetLeft && isSetRight) {
            // If any shown slot still differs from the device values once every flagged side has
            // reported, the error dialog is shown instead of the refresh, and the slots are left
            // as they are.
            if (isEdit()) {
                createGetKeyMapErrorDialog();
            } else {
                setLeftDataByInitData();
                setRightDataByInitData();
                this.isRefreshView.setValue(true);
            }
            // Both sides' flags are cleared whichever branch ran, so a new setting has to set them
            // again.
            this.isSettingLeftFlg = false;
            this.isSettingRightFlg = false;
            this.isSetCompleteMusicFeaturesLeft = false;
            this.isSetCompleteIncomingCallLeft = false;
            this.isSetCompleteTalkingLeft = false;
            this.isSetCompleteMusicFeaturesRight = false;
            this.isSetCompleteIncomingCallRight = false;
            this.isSetCompleteTalkingRight = false;
            this.isRefreshView.postValue(false);
        }
    }
    // endregion

    public MutableLiveData<Boolean> getIsRefreshView() {
        // Observers see true only briefly, because both completion checks set it and then queue
        // false right away.
        return this.isRefreshView;
    }

    // region CreateGetKeyMapErrorDialog
    private void createGetKeyMapErrorDialog() {
        // The dialog is built once and kept in execAlertDialog, so repeated errors reuse it. show
        // is skipped while the dialog is already visible.
        if (this.execAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.baseActivity, R.style.AlertDialogStyle);
            builder.setMessage(R.string.id_00840);
            // The dialog is not cancelable, so the back key and a tap outside do not close it. The
            // OK button has no listener and closes it through AlertDialog's default dismiss, which
            // runs the listener below.
            builder.setCancelable(false);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Posting false lets a later true reopen the dialog through the observer, and
                    // clearing the field makes the next error build a new dialog.
                    isGetKeyMapError.postValue(false);
                    execAlertDialog = null;

                    // SettingsActivity を起動
                    Intent nextActivity = new Intent(baseActivity, SettingsActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if a SettingsActivity is already in the task,
                    // the activities above it are finished instead of a new instance being stacked
                    // on top.
                    nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    baseActivity.startActivityAssumedAsync(nextActivity, baseActivity);
                }
            });
            builder.setPositiveButton(R.string.button_ok, null);
            this.execAlertDialog = builder.create();
        }

        if (this.execAlertDialog != null && !this.execAlertDialog.isShowing()) {
            this.execAlertDialog.show();
        }
    }
    // endregion

    /**
     * インスタンスの破棄
     */
    public void destroy() {
        // False is posted to the shared error flag, so an observer registered later does not
        // receive a stale true. The observers tied to baseActivity are not removed here; LiveData
        // drops them when that activity is destroyed.
        if (this.isGetKeyMapError != null) {
            this.isGetKeyMapError.postValue(false);
        }


        // Dropping the instance makes the next getInstance call build a fresh manager with its own
        // activity, lists and flags.
        if (Inst != null) {
            Inst = null;
        }
    }

    /**
     * For example, the byte 0x41 gives 65, and a byte holding -16 gives 240 rather than -16.
     */
    private int getByteToInt(byte _val) {
        return _val & 0xff;
    }

    /**
     * Only the low eight bits are kept: 0x25 stays 0x25, while 0x125 would also become 0x25. Every
     * KeyMapping code is below 0x100, so no code is changed.
     */
    private byte getIntToByte(int _val) {
        return (byte)(_val & 0xff);
    }
}
