/*
 * Collects earphone settings and phone details through setter calls into a map keyed by
 * UploadDatas, renders them, consent records or a troubleshooting answer as indented JSON, and
 * hands the text to the LogStorage singleton under a date-based key. Every upload runs the same
 * steps: set up LogStorage, copy certificate and key assets into app storage, build the key, then
 * add, force and erase; a failing step posts true to failedLogUpload. The final status comes back
 * through onResult, which checks it against the stored key field. Separately, a bit mask records
 * which asynchronous device values have arrived and posts allAsyncDataReceived once all are in, or
 * after a 60-second timer when only one battery side is missing.
 */
package com.zennolor.audioconnect.manager;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.lorvevel.data.AutoPowerOff;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.util.LogStorage;
import com.zennolor.audioconnect.util.LogStorageResultListener;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.NetworkEnableCheck;
import com.zennolor.audioconnect.util.UuidMaker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * アップロード管理クラス
 */
public class DataUploadManager implements LogStorageResultListener {

    /**
     * Written as the format_version field of every getJSONString payload, so it has to change
     * together with the layout of that JSON.
     */
    private static final String FORMAT_VERSION = "2021-12-09";

    ////----定数----////
    private static final String CLIENT_FILE_NAME = "client.pem";
    /**
     * Each asset name in this group is paired with the name its copy gets in the app's files
     * directory; copyCertificateAndKeyFiles renames while copying, so a pair must be edited
     * together.
     */
    private static final String CACERT_FILE_NAME = "cacert.pem";
    private static final String HASHNAME_CACERT_FILE_NAME = "653b494a.0";
    private static final String PDP_CACERT_FILE_NAME = "DigiCertGlobalRootCA.pem";
    private static final String PDP_HASHNAME_CACERT_FILE_NAME = "3513523f.0";
    private static final String Azure_CACERT_FILE_NAME = "DigiCertGlobalRootG2.pem";
    private static final String Azure_HASHNAME_CACERT_FILE_NAME = "607986c7.0";
    /**
     * getProductFlavor returns this constant, and it fills the product_flavor field of both
     * consent payloads.
     */
    private static final String PRODUCT_FLAVOR_PANA = "Panasonic";
    @SuppressWarnings("unused")
    private static final String PRODUCT_FLAVOR_TECH = "Technics";
    /**
     * Sent as the os field of the EULA and privacy policy payloads.
     */
    private static final String OS_NAME_ANDROID = "Android";
    ////====定数ここまで====////

    ////---- 変数私有メンバ ----////

    private LogStorage mLogstorage;
    /**
     * Key of the upload in progress, overwritten by each upload task before it adds data; onResult
     * only acts on callbacks carrying this exact key, and an empty value means no key could be
     * built, which stops the task.
     */
    private String key = "";
    /**
     * Used for AudioManager and DataStore access; LogStorage paths and asset copies use the
     * application context from MyApplication instead.
     */
    private Context mContext;

    /**
     * 機能別自動電源OFF設定保持用
     */
    @SuppressWarnings({"unused", "unchecked"})
    private final Map<DeviceMmiConstants, Integer> AUTO_POWER_OFF_DEFINES = new HashMap() {
        {
            // Lookup for setAutoPowerOff: a minutes constant maps to the number uploaded, and any
            // constant not listed here, or an OFF mode, uploads 0.
            put(DeviceMmiConstants.AUTO_PWR_OFF_5MiNUTES, 5);
            put(DeviceMmiConstants.AUTO_PWR_OFF_10MiNUTES, 10);
            put(DeviceMmiConstants.AUTO_PWR_OFF_30MiNUTES, 30);
            put(DeviceMmiConstants.AUTO_PWR_OFF_60MiNUTES, 60);
        }
    };

    /**
     * 機能別コーデック優先モード保持用
     */
    @SuppressWarnings({"unused", "unchecked"})
    private final Map<DeviceMmiConstants, Integer> CONNECTION_MODE_DEFINES = new HashMap() {
        {
            // Lookup for setConnectionMode; a mode not listed uploads 0.
            put(DeviceMmiConstants.A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY, 1);
            put(DeviceMmiConstants.A2DP_CODEC_MODE_CONNECTION_PRIORITY, 2);
        }
    };

    /**
     * 機能別サウンドモード保持用
     */
    @SuppressWarnings({"unused", "unchecked"})
    private final Map<DeviceMmiConstants, Integer> SOUND_MODE_DEFINES = new HashMap() {
        {
            // Lookup for setSoundMode; a mode not listed uploads 0.
            put(DeviceMmiConstants.SOUNDE_MODE_BASS_ENHANCER, 1);
            put(DeviceMmiConstants.SOUNDE_MODE_CLEAR_VOICE, 2);
            put(DeviceMmiConstants.SOUNDE_MODE_CUSTOM, 3);
        }
    };

    /**
     * 機能別外部音取込みモード保持用
     */
    @SuppressWarnings({"unused", "unchecked"})
    private final Map<DeviceMmiConstants, Integer> AMBIENT_SOUND_CONTROL_DEFINES = new HashMap() {
        {
            // Lookup for setAmbientSoundControl; a value not listed uploads 0.
            put(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING, 1);
            put(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT, 2);
        }
    };

    /**
     * 60 × 1000 ms = 60 s, how long setAsyncDataReceiveFrag waits for the last battery side before
     * posting the all-received notification anyway.
     */
    private final int DATA_RECEIVED_DELAY_TIME = 60 * 1000;
    /**
     * One bit per AsyncDataType received so far, set with OR, so a repeated report of the same
     * type changes nothing.
     */
    private Integer recvFlags = 0x0;
    /**
     * OR of every AsyncDataType bit, built once by initReceivedFlag; with bits 0 and 2 to 13 in
     * use and bit 1 unused, the full mask is 16381 (0x3FFD).
     */
    private Integer maxRecvFlags = 0x0;
    /**
     * Latched to true when the all-received notification posts; after that setAsyncDataReceiveFrag
     * ignores new bits, and the shown code never resets it.
     */
    private boolean isAllDataReceived = false;

    /**
     * 受信待ちタイマ
     */
    private Timer delayTimer = null;

    /**
     * The three LiveData fields are updated with postValue, so the timer thread and other
     * background threads can set them; observers receive the value on the main thread.
     */
    private @NonNull MutableLiveData<Boolean> allAsyncDataReceived = new MutableLiveData<>();
    private @NonNull MutableLiveData<Boolean> completeLogUpload = new MutableLiveData<>();
    private @NonNull MutableLiveData<Boolean> failedLogUpload = new MutableLiveData<>();

    // 各見出し（例：機器製品名、イコライザー）をキーとし、値が「データ型」
    private Map<UploadDatas, Data> datas;
    ////====変数私有メンバここまで====////

    /**
     * コンストラクタ
     */
    public DataUploadManager(Context context) {
        MyLogger.getInstance().debugLog(10, "DataUploadManager DataUploadManager():");
        mContext = context;

        // 初期化
        clearDatas();
        // Order matters: clearDatas gives the empty map the setters fill, initReceivedFlag builds
        // the full bit mask from zero, and initNotification gives observers a false starting
        // value.
        initReceivedFlag();
        initNotification();
    }

    // ログアップロート完了の通知
    @Override
    public void onResult(String keyObject, LogStorage.LOG_STORAGE_RET_STATUS status) {
        MyLogger.getInstance().debugLog(10, "DataUploadManager onResult: keyObject was " + keyObject);
        MyLogger.getInstance().debugLog(10, "DataUploadManager onResult:       key was " + key);
        MyLogger.getInstance().debugLog(10, "DataUploadManager onResult: result was " + status.name());

        // Callbacks for a key other than the one stored by the latest upload task are only logged,
        // so a late result from an earlier upload posts nothing.
        if (keyObject.equals(key)) {
            // SUCCESS posts completeLogUpload; NO_UPLOAD, FAILED, NO_DATA and DEFAULT post
            // failedLogUpload; any other status posts nothing but still unregisters the listener.
            switch (status) {
                case LOG_STORAGE_RET_STATUS_SUCCESS:
                    postCompleteLogUploadNotify();
                    break;
                case LOG_STORAGE_RET_STATUS_NO_UPLOAD:
                case LOG_STORAGE_RET_STATUS_FAILED:
                case LOG_STORAGE_RET_STATUS_NO_DATA:
                case LOG_STORAGE_RET_STATUS_DEFAULT:
                    postFailedLogUploadNotify();
                    break;
                default:
                    break;
            }

            // Unregistered only after a matching key, so a callback for some other key leaves this
            // listener in place for the result it is waiting for.
            mLogstorage.removeResultListener(this);
        } else {
            MyLogger.getInstance().debugLog(10, "DataUploadManager onResult: keyObject was not Equals key");
        }
    }

    /**
     * 通知の初期化
     */
    private void initNotification() {
        // Starting every flag at false lets observers tell an untouched state from a posted true.
        allAsyncDataReceived.postValue(false);
        completeLogUpload.postValue(false);
        failedLogUpload.postValue(false);
    }

    ////---- 変数私有メソッド ----////

    /**
     * データ消去
     */
    private void clearDatas() {
        MyLogger.getInstance().debugLog(10, "DataUploadManager clearDatas():");

        // Replacing the map drops every value set before, so getJSONString fails until all setters
        // run again.
        datas = new HashMap<>();
    }

    /**
     * JSON文字列の取得
     *
     * @return JSON文字列
     */
    @SuppressWarnings("unchecked")
    public String getJSONString() {

        // Each field is read as datas.get(...).getX(): a field whose setter was never called
        // yields null, and the NullPointerException drops into the catch so the method returns an
        // empty string; every setter from setUploadDate to setPhoneRegion must run first, and each
        // value must hold the type read here.
        try {
            JSONObject root = new JSONObject();

            // フォーマットバージョン
            root.put(UploadDatas.format_version.name(), FORMAT_VERSION);
            // 測定日
            root.put(UploadDatas.date.name(), datas.get(UploadDatas.date).getString());
            // 機器バージョン
            root.put(UploadDatas.device_version.name(), datas.get(UploadDatas.device_version).getString());
            // 機器ID
            root.put(UploadDatas.device_id.name(), datas.get(UploadDatas.device_id).getString());
            // スマートフォンID
            root.put(UploadDatas.smartphone_uuid.name(), new UuidMaker().getEulaAgreeUuid());
            // 機器カラー
            root.put(UploadDatas.color.name(), datas.get(UploadDatas.color).getInt());
            // 言語設定
            root.put(UploadDatas.language.name(), datas.get(UploadDatas.language).getInt());
            // 機器電源オフ設定
            root.put(UploadDatas.auto_power_off.name(), datas.get(UploadDatas.auto_power_off).getInt());
            // 機器製品名
            root.put(UploadDatas.model_name.name(), datas.get(UploadDatas.model_name).getString());
            // コーデック優先モード
            root.put(UploadDatas.connection_mode.name(), datas.get(UploadDatas.connection_mode).getInt());
            // 音声アシタント
            root.put(UploadDatas.voice_assistant.name(), datas.get(UploadDatas.voice_assistant).getBool());
            // ノイズキャンセリング強度
            root.put(UploadDatas.noise_cancelling_level.name(), datas.get(UploadDatas.noise_cancelling_level).getInt());
            // アンビエントサウンド強度
            root.put(UploadDatas.ambient_sound_level.name(), datas.get(UploadDatas.ambient_sound_level).getInt());
            // サウンドモード
            root.put(UploadDatas.sound_mode.name(), datas.get(UploadDatas.sound_mode).getInt());
            // 外部音取込み
            root.put(UploadDatas.ambient_sound_control.name(), datas.get(UploadDatas.ambient_sound_control).getInt());
            // ５バンドイコライザー
            root.put(UploadDatas.equalizer_1.name(), datas.get(UploadDatas.equalizer_1).getInt());
            // Bands 2 to 5, each the gain times 100 as stored by setEqualizer.
            root.put(UploadDatas.equalizer_2.name(), datas.get(UploadDatas.equalizer_2).getInt());
            root.put(UploadDatas.equalizer_3.name(), datas.get(UploadDatas.equalizer_3).getInt());
            root.put(UploadDatas.equalizer_4.name(), datas.get(UploadDatas.equalizer_4).getInt());
            root.put(UploadDatas.equalizer_5.name(), datas.get(UploadDatas.equalizer_5).getInt());
            // 残量（右）
            root.put(UploadDatas.battery_right.name(), datas.get(UploadDatas.battery_right).getInt());
            // 残量（左）
            root.put(UploadDatas.battery_left.name(), datas.get(UploadDatas.battery_left).getInt());
            // アプリのバージョン
            root.put(UploadDatas.app_version.name(), datas.get(UploadDatas.app_version).getString());
            // 登録のイヤホンユニット数
            root.put(UploadDatas.registered_earphones_units.name(), datas.get(UploadDatas.registered_earphones_units).getInt());
            // スマートフォンのSIOSバージョン
            root.put(UploadDatas.phone_os_version.name(), datas.get(UploadDatas.phone_os_version).getString());
            // ヘッドホンを「探す」機能
            root.put(UploadDatas.find_headphones.name(), datas.get(UploadDatas.find_headphones).getBool());
            // スマートフォンの機種名
            root.put(UploadDatas.phone_model_number.name(), datas.get(UploadDatas.phone_model_number).getString());
            // プッシュ通知ID
            root.put(UploadDatas.device_token.name(), datas.get(UploadDatas.device_token).getString());
            // 言語
            root.put(UploadDatas.phone_language.name(), datas.get(UploadDatas.phone_language).getString());
            // 地域
            root.put(UploadDatas.phone_region.name(), datas.get(UploadDatas.phone_region).getString());

            // スマートフォンのメディアの音量
            AudioManager am = (AudioManager) (mContext.getSystemService(Context.AUDIO_SERVICE));
            // Media volume is read live from AudioManager at the moment of the call rather than
            // from the map.
            BigDecimal maxMusicVolume = BigDecimal.valueOf(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            BigDecimal nowMusicVolume = BigDecimal.valueOf(am.getStreamVolume(AudioManager.STREAM_MUSIC));
            BigDecimal useVolume;
            BigDecimal unkownValue = new BigDecimal(-1);

            // A maximum of zero would make the division throw, so -1 stands for an unknown volume
            // instead.
            if (maxMusicVolume.compareTo(BigDecimal.ZERO) == 0) {
                useVolume = unkownValue;
            } else {
                // Current over maximum, rounded half up to two decimals: 7 of 15 is 0.4666…, sent
                // as 0.47, and 15 of 15 is 1.00.
                useVolume = nowMusicVolume.divide(maxMusicVolume, 2, BigDecimal.ROUND_HALF_UP);
            }

            // Sent as a JSON number, so 0.50 appears as 0.5.
            root.put(UploadDatas.music_volume.name(), useVolume.doubleValue());

            // JSON文字列の取得;整形あり
            final int JSON_INDENT_SPACE = 4;
            // Indented by four spaces per level; the text is logged and uploaded as formatted.
            String ret = root.toString(JSON_INDENT_SPACE);

            // 戻り値の返却
            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager getJSONString(): return value is " + ret + ".");
            return ret;

        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, "DataUploadManager getJSONString(): "
                    + e.getLocalizedMessage());
        }

        MyLogger.getInstance().debugLog(10, "DataUploadManager getJSONString(): return value is .");
        // An empty string tells startDataUpload to skip the upload without posting a failure.
        return "";
    }

    /**
     * The key parameter is a JSON field name and hides the key field here; building this text does
     * not change the upload key. It needs date and device_token in the map, and a null modelIds
     * throws into the catch, returning an empty string.
     */
    public String getLogJSONString(String key, ArrayList<String> modelIds , int oTrouble, String strByTrouble, boolean boolOTrouble){
        try {
            JSONObject root = new JSONObject();

            // 日付
            root.put("Date", datas.get(UploadDatas.date).getString());
            // 端末固有のトークン情報
            root.put("Token", datas.get(UploadDatas.device_token).getString());
            // 任意のモデル:バージョン
            JSONArray array = new JSONArray();

            // With model ids given, each becomes an entry whose version is the literal "Unknown";
            // with an empty list, one entry is built from the stored model_name and
            // device_version, which must then be set.
            if (0 != modelIds.size()){
                for (String modelId : modelIds) {
                    JSONObject object = new JSONObject();
                    object.put("modelId", modelId);
                    object.put("version","Unknown");
                    array.put(object);
                }
            }else{
                JSONObject object = new JSONObject();
                object.put("modelId", datas.get(UploadDatas.model_name).getString());
                object.put("version", datas.get(UploadDatas.device_version).getString());
                array.put(object);
            }
            root.put("ModelList", array);
            // 問題選択結果のキー
            if (key.equals("isTrouble")){
                root.put(key, oTrouble);
            } else if (key.equals("selected")){
                root.put(key, strByTrouble);
            } else{
                root.put(key, boolOTrouble);
            }

            // JSON文字列の取得:整形あり
            final int JSON_INDENT_SPACE = 4;
            String ret = root.toString(JSON_INDENT_SPACE);

            // 戻り値の返却
            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager getLogJSONString(): return value is " + ret + ".");
            return ret;

        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, "DataUploadManager getLogJSONString(): "
                    + e.getLocalizedMessage());
        }

        MyLogger.getInstance().debugLog(10, "DataUploadManager getLogJSONString(): return value is .");
        return "";
    }

    /**
     * EULAのJSON文字列を返します
     *
     * @return JSON文字列
     */
    @SuppressWarnings("unchecked")
    private String getEulaAgreeJSONString() {
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager getEulaAgreeJSONString: called.");

        try {
            // Reads nothing from the datas map, so it works before any setter runs; the fields are
            // OS name, OS release, app version, flavor and the UuidMaker id.
            JSONObject root = new JSONObject();

            // OS
            root.put(EulaAgreeData.os.name(), OS_NAME_ANDROID);
            // OSバージョン
            root.put(EulaAgreeData.os_version.name(), getOsVersion());
            // アプリバージョン
            root.put(EulaAgreeData.app_version.name(), getAppVersion());
            // 製品フレーバー名
            root.put(EulaAgreeData.product_flavor.name(), getProductFlavor());
            // UUID
            UuidMaker uuidmaker = new UuidMaker();
            // The same UuidMaker id also ends the consent file names built by
            // createEulaAgreeKeyObject and createPrivacyPolicyKeyObject, tying each payload to its
            // stored key.
            final String uuid = uuidmaker.getEulaAgreeUuid();
            root.put(EulaAgreeData.uuid.name(), uuid);

            // JSON文字列の取得;整形あり
            final int JSON_INDENT_SPACE = 4;
            String ret = root.toString(JSON_INDENT_SPACE);

            // 戻り値の返却
            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager getEulaAgreeJSONString: returned " + ret);
            return ret;

        } catch (Exception e) {
            MyLogger.getInstance().debugLog(40,
                    "DataUploadManager getEulaAgreeJSONString: exception occurred, message was " + e.getLocalizedMessage());
        }

        MyLogger.getInstance().debugLog(10,
                "DataUploadManager getEulaAgreeJSONString: returned ");
        // Empty string on failure, which startDataUpload treats as nothing to upload.
        return "";
    }

    /**
     * プライバシーポリシー関係のJSON文字列を返します
     *
     * @return JSON文字列
     */
    @SuppressWarnings("unchecked")
    private String getPrivacyPolicyAgreeJSONString() {
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager getPrivacyPolicyAgreeJSONString: called.");

        try {
            // Same fields as the EULA payload; the two enums have the same constant names, so both
            // JSON texts have the same shape and differ only in where they are stored.
            JSONObject root = new JSONObject();

            // OS
            root.put(PrivacyPolicyAgreeData.os.name(), OS_NAME_ANDROID);
            // OSバージョン
            root.put(PrivacyPolicyAgreeData.os_version.name(), getOsVersion());
            // アプリバージョン
            root.put(PrivacyPolicyAgreeData.app_version.name(), getAppVersion());
            // 製品フレーバー名
            root.put(PrivacyPolicyAgreeData.product_flavor.name(), getProductFlavor());
            // UUID
            UuidMaker uuidmaker = new UuidMaker();
            final String uuid = uuidmaker.getEulaAgreeUuid();
            root.put(PrivacyPolicyAgreeData.uuid.name(), uuid);

            // JSON文字列の取得;整形あり
            final int JSON_INDENT_SPACE = 4;
            String ret = root.toString(JSON_INDENT_SPACE);

            // 戻り値の返却
            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager getPrivacyPolicyAgreeJSONString: returned " + ret);
            return ret;

        } catch (Exception e) {
            MyLogger.getInstance().debugLog(40,
                    "DataUploadManager getPrivacyPolicyAgreeJSONString: exception occurred, message was " + e.getLocalizedMessage());
        }

        MyLogger.getInstance().debugLog(10,
                "DataUploadManager getPrivacyPolicyAgreeJSONString: returned ");
        return "";
    }

    /**
     * 測定日を時計から取得
     */
    public void setUploadDate() {

        // 現在時刻の取得
        Calendar calendar = Calendar.getInstance();
        // Builds year-month-day with zero padding; Calendar.MONTH counts from 0, so month index 2
        // becomes "03" and day 5 becomes "05".
        String fmt = "@1-@2-@3"
                .replace("@1", String.format(Locale.getDefault(), "%04d", calendar.get(Calendar.YEAR)))
                .replace("@2", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MONTH) + 1))
                .replace("@3", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.DAY_OF_MONTH)));

        datas.put(UploadDatas.date, new Data<>(fmt));
        MyLogger.getInstance().debugLog(10, "DataUploadManager getUploadDate(): set value is " + fmt + ".");

    }

    /**
     * FWバージョンの設定
     */
    public void setDeviceVersion(String version) {
        // Also used by getLogJSONString as the version when no model ids are given.
        datas.put(UploadDatas.device_version, new Data<>(version));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setDeviceVersion(): set value is " + version + ".");
    }

    /**
     * 機器IDの設定
     *
     * @param deviceID 機器ID（:付き）
     */
    public void setDeviceID(String deviceID) {
        try {
            // MACアドレス同士の":"を取り除く
            final String regexPartern = ":";
            // The ":" pattern removes every colon, so "0A:1B" is stored as "0A1B"; this stripped
            // value ends up in the log upload key.
            String deviceIDWithoutColon = deviceID.replaceAll(regexPartern, "");
            datas.put(UploadDatas.device_id, new Data<>(deviceIDWithoutColon));
            // The log shows the argument with its colons, not the stored value.
            MyLogger.getInstance().debugLog(10, "DataUploadManager setDeviceID(): set value is " + deviceID + ".");
        } catch (Exception e) {
            // A null argument throws here and is only logged, so device_id stays unset and the log
            // upload later fails for want of a key.
            MyLogger.getInstance().debugLog(10, "DataUploadManager setDeviceID(): " + e.getLocalizedMessage());
        }
    }

    /**
     * 機器カラーをイヤホンから取得
     */
    public void setColor(Constants.DeviceColor DeviceColor) {
        // The color is stored as the numeric code of the constant's color code, not as the
        // constant.
        int ret = DeviceColor.getColorCd().getInt();
        datas.put(UploadDatas.color, new Data<>(ret));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setColor(): set value is " + ret + ".");
    }

    /**
     * 言語設定のイヤホンから受信
     */
    public void setLanguage(DeviceMmiConstants Language) {
        int ret = Language.getInt();
        datas.put(UploadDatas.language, new Data<>(ret));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setLanguage(): set value is " + ret + ".");
    }

    /**
     * 機器電源オフ設定
     */
    public void setAutoPowerOff(AutoPowerOff autoPowerOff) {
        int ret;
        // Minutes are only sent while the mode is ON and the minutes constant is in
        // AUTO_POWER_OFF_DEFINES: ON with the 30-minute constant gives 30, OFF with any minutes
        // gives 0.
        if ((autoPowerOff.getNowMode() == DeviceMmiConstants.AUTO_PWR_OFF_MODE_ON)
                && AUTO_POWER_OFF_DEFINES.containsKey(autoPowerOff.getMinutes())) {
            ret = AUTO_POWER_OFF_DEFINES.get(autoPowerOff.getMinutes());
        } else {
            ret = 0;
        }
        datas.put(UploadDatas.auto_power_off, new Data<>(ret));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setAutoPowerOff(): set value is " + ret + ".");
    }

    /**
     * 機器製品名の設定
     */
    public void setModelName(String ModelName) {
        datas.put(UploadDatas.model_name, new Data<>(ModelName));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setModelName(): set value is " + ModelName + ".");
    }

    /**
     * 機能別コーデック優先モード
     */
    public void setConnectionMode(DeviceMmiConstants connectionMode) {
        int ret;
        // Sound-quality priority sends 1, connection priority sends 2, anything else 0.
        if (CONNECTION_MODE_DEFINES.containsKey(connectionMode)) {
            ret = CONNECTION_MODE_DEFINES.get(connectionMode);
        } else {
            ret = 0;
        }
        datas.put(UploadDatas.connection_mode, new Data<>(ret));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setConnectionMode(): set value is " + ret + ".");
    }

    /**
     * 音声アシタントのイヤホンから受信
     */
    public void setVoiceAssistant(DeviceMmiConstants VoiceAssistant) {
        // Anything other than ASSISTANT_DISABLE, null included, is sent as true.
        boolean ret = VoiceAssistant != DeviceMmiConstants.ASSISTANT_DISABLE;
        datas.put(UploadDatas.voice_assistant, new Data<>(ret));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setVoiceAssistant(): set value is " + ret + ".");
    }

    /**
     * ノイズキャンセリング強度をイヤホンから受信
     *
     * @param level ノイズキャンセリング強度
     */
    public void setNoiseCancellingLevel(int level) {
        // Stored as given, with no range check.
        datas.put(UploadDatas.noise_cancelling_level, new Data<>(level));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setNoiseCancellingLevel(): set value is " + level + ".");
    }

    /**
     * アンビエントサウンド強度を受信
     *
     * @param level アンビエントサウンド強度
     */
    public void setAmbientSoundLevel(int level) {
        datas.put(UploadDatas.ambient_sound_level, new Data<>(level));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setAmbientSoundLevel(): set value is " + level + ".");
    }

    /**
     * サウンドモード設定をイヤホンから受信
     */
    public void setSoundMode(DeviceMmiConstants soundMode) {
        int ret;
        // Bass enhancer sends 1, clear voice 2, custom 3, anything else 0.
        if (SOUND_MODE_DEFINES.containsKey(soundMode)) {
            ret = SOUND_MODE_DEFINES.get(soundMode);
        } else {
            ret = 0;
        }
        datas.put(UploadDatas.sound_mode, new Data<>(ret));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setSoundMode(): set value is " + ret + ".");
    }

    /**
     * 外部音取込み設定の受信
     */
    public void setAmbientSoundControl(DeviceMmiConstants ambientSoundControl) {
        int ret;
        // Noise cancelling sends 1, ambient sends 2, anything else 0.
        if (AMBIENT_SOUND_CONTROL_DEFINES.containsKey(ambientSoundControl)) {
            ret = AMBIENT_SOUND_CONTROL_DEFINES.get(ambientSoundControl);
        } else {
            ret = 0;
        }
        datas.put(UploadDatas.ambient_sound_control, new Data<>(ret));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setAmbientSoundControl(): set value is " + ret + ".");
    }

    /**
     * イコライザー値の受信
     *
     * @param equalizer 各帯域のゲイン値の配列
     */
    public void setEqualizer(float[] equalizer) {
        // Gains are multiplied by 100 and truncated toward zero: 2.5 becomes 250 and -1.234
        // becomes -123. The array needs at least five entries, or the index exception reaches the
        // caller; entries past the fifth are ignored.
        final int times100 = 100;
        int[] eq_uploadData = {
                (int)(equalizer[0] * times100),
                (int)(equalizer[1] * times100),
                (int)(equalizer[2] * times100),
                (int)(equalizer[3] * times100),
                (int)(equalizer[4] * times100)
        };
        datas.put(UploadDatas.equalizer_1, new Data<>(eq_uploadData[0]));
        datas.put(UploadDatas.equalizer_2, new Data<>(eq_uploadData[1]));
        datas.put(UploadDatas.equalizer_3, new Data<>(eq_uploadData[2]));
        datas.put(UploadDatas.equalizer_4, new Data<>(eq_uploadData[3]));
        datas.put(UploadDatas.equalizer_5, new Data<>(eq_uploadData[4]));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setEqualizer(): set value is " + Arrays.toString(eq_uploadData) + ".");
    }

    /**
     * イヤホン両用の受信
     *
     * @param battery 左右のイヤホン残量の配列
     */
    public void setBattery(int[] battery) {
        // 不明は0
        int[] bat = new int[2];
        // Index 0 is the right side and index 1 the left; negative values mean unknown and are
        // sent as 0, so -1 becomes 0 and 80 stays 80.
        bat[0] = battery[0] < 0 ? 0 : battery[0];
        bat[1] = battery[1] < 0 ? 0 : battery[1];
        datas.put(UploadDatas.battery_right, new Data<>(bat[0]));
        datas.put(UploadDatas.battery_left, new Data<>(bat[1]));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setBattery(): set value is " + Arrays.toString(bat) + ".");
    }

    /**
     * apkのバージョン設定
     *
     * @param version アプリバージョン
     */
    public void setAppVersion(String version) {
        // Goes into getJSONString; the consent payloads use getAppVersion instead.
        datas.put(UploadDatas.app_version, new Data<>(version));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setAppVersion(): set value is " + version + ".");
    }

    /**
     * 登録のイヤホンユニット数の設定
     *
     * @param num 登録のイヤホンユニット数
     */
    public void setRegisteredEarphonesUnits(int num) {
        // Stored as given with no range check.
        datas.put(UploadDatas.registered_earphones_units, new Data<>(num));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setRegisteredEarphonesUnits(): set value is " + num + ".");
    }

    /**
     * スマートフォンのSIOSバージョン設定
     */
    public void setPhoneOsVersion(String osVersion) {
        // Caller-supplied, separate from getOsVersion, which the consent payloads read straight
        // from Build.
        datas.put(UploadDatas.phone_os_version, new Data<>(osVersion));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setPhoneOsVersion(): set value is " + osVersion + ".");
    }

    /**
     * ヘッドホンを「探す」機能の使用状態を設定
     */
    public void setFindHeadphones(boolean flag) {
        // Sent as a JSON boolean.
        datas.put(UploadDatas.find_headphones, new Data<>(flag));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setFindHeadphones(): set value is " + flag + ".");
    }

    /**
     * スマートフォンの機種名の設定
     */
    public void setPhoneModelNumber(String model) {
        // Caller-supplied; getSystemModelNumber can provide the Build.MODEL value.
        datas.put(UploadDatas.phone_model_number, new Data<>(model));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setPhoneModelNumber(): set value is " + model + ".");
    }

    /**
     * apkのバージョン取得
     *
     * @return アプリバージョン
     */
    public String getAppVersion() {
        // Returns a fixed literal rather than reading the installed package version; both consent
        // payloads carry this value.
        String ret = "2.9.0";
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager getAppVersion(): return value is " + ret + ".");

        return ret;
    }

    public String getSystemOsVersion(){
        // Prefixes the release string with "Android_", so release "12" becomes "Android_12".
        String ret = "Android_"+getOsVersion();
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager getSystemOsVersion(): return value is " + ret + ".");

        return ret;
    }

    /**
     * OSバージョンの取得
     *
     * @return OSバージョン
     */
    private String getOsVersion() {
        // The user-visible release string from Build.VERSION.RELEASE, not the API level.
        String ret = Build.VERSION.RELEASE;
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager getOsVersion(): return value is " + ret + ".");

        return ret;
    }

    public String getSystemModelNumber(){
        // Build.MODEL, the device model name reported by the platform.
        String ret = Build.MODEL;
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager getSystemModelNumber(): return value is " + ret + ".");

        return ret;
    }

    /**
     * 製品フレーバー名の取得
     *
     * @return 製品フレーバー名
     */
    private String getProductFlavor() {
        MyLogger.getInstance().debugLog(10, "DataUploadManager getProductFlavor: called.");

        // No build flavor is checked; the method always returns the same constant.
        @SuppressWarnings("ConstantConditions")
        String ret = PRODUCT_FLAVOR_PANA;

        MyLogger.getInstance().debugLog(10,
                "DataUploadManager getProductFlavor: returned " + ret);
        return ret;
    }

    /**
     * アンドロイド端末のtokenを設定
     */
    public void setDeviceToken(String token) {
        // Also read by getLogJSONString as the Token field.
        datas.put(UploadDatas.device_token, new Data<>(token));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setDeviceToken(): set value is " + token + ".");
    }

    /**
     * スマートフォン言語を設定
     */
    public void setPhoneLanguage(String phoneLanguage) {
        // Stored for getJSONString; getPhoneLanguage can supply the current value.
        datas.put(UploadDatas.phone_language, new Data<>(phoneLanguage));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setPhoneLanguage(): set value is " + phoneLanguage + ".");
    }

    /**
     * スマートフォン地域を設定
     */
    public void setPhoneRegion(String phoneRegion) {
        // Stored for getJSONString; getPhoneRegion can supply the current value.
        datas.put(UploadDatas.phone_region, new Data<>(phoneRegion));
        MyLogger.getInstance().debugLog(10, "DataUploadManager setPhoneRegion(): set value is " + phoneRegion + ".");
    }

    /**
     * スマートフォン言語を取得
     *
     * @return 言語
     */
    public String getPhoneLanguage() {
        // Read from the default Locale at each call, for example "ja", and not stored in the map.
        String ret = Locale.getDefault().getLanguage();
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager getPhoneLanguage(): return value is " + ret + ".");

        return ret;
    }

    /**
     * スマートフォン地域を取得
     *
     * @return 地域
     */
    public String getPhoneRegion() {
        // Country code of the default Locale at each call, for example "JP"; empty when the locale
        // has no country.
        String ret = Locale.getDefault().getCountry();
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager getPhoneRegion(): return value is " + ret + ".");

        return ret;
    }

    /**
     *  各公開データリターン
     *
     * @return 変数
     */
    @NonNull
    public MutableLiveData<Boolean> getAllAsyncDataReceived() {
        // Returns the same instance on every call, so observers attach to the object the manager
        // posts to.
        return allAsyncDataReceived;
    }

    /**
     *  各公開データリターン
     *
     * @return 変数
     */
    @NonNull
    public MutableLiveData<Boolean> getCompleteLogUpload() {
        // Posted true by onResult on SUCCESS for the current key.
        return completeLogUpload;
    }

    /**
     *  各公開データリターン
     *
     * @return 変数
     */
    @NonNull
    public MutableLiveData<Boolean> getFailedLogUpload() {
        // Posted true for failed upload steps, failed statuses and the offline privacy policy
        // case.
        return failedLogUpload;
    }

    /**
     * 非同期取得データ受信フラグを初期化
     * 全受信済みフラグを数えるのに必要な,1ビットごとに加算
     */
    private void initReceivedFlag() {
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager initReceivedFlag():");
        // Clears received bits; maxRecvFlags is ORed onto its current value, and the constructor
        // is the only caller, where it starts at 0.
        recvFlags = 0;

        for (AsyncDataType asyncDataType: AsyncDataType.values()) {
            // Each constant adds its bit, so a new AsyncDataType constant joins the full mask
            // automatically and must then be reported through setAsyncDataReceiveFrag too.
            maxRecvFlags |= asyncDataType.getBit();
        }
    }

    /**
     * アップロードタスク
     * ※本アプリ内ではこのメソッドを直接コールしないこと。
     * ※代わりに下記のメソッドいずれかを適宜コールすべし。
     * 　startDataUpload，startEulaAgreeDataUpload，startPrivacyPolicyAgreeDataUpload
     */
    private boolean dataUploadTask(String val, UploadDataType uploadDataType) {

        // Returns false at the first failing step and true once add, force and erase were all
        // accepted; true means the upload was requested, and its outcome arrives later through
        // onResult.
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager dataUploadTask: called, argument log was " + val + ", uploadDataType was " + uploadDataType);

        // ====上り通信の準備====
        if (!initLogstorage()) {
            MyLogger.getInstance().debugLog(40,
                    "DataUploadManager dataUploadTask: failed to init LogStorage instance.");
            return false;
        }
        // Certificate and key files are copied again before every upload, overwriting the previous
        // copies.
        if (!copyCertificateAndKeyFiles()) {
            MyLogger.getInstance().debugLog(40,
                    "DataUploadManager dataUploadTask: failed to copy certificate.");
            return false;
        }

        // 保存・送信キーの生成
        // データアップロードログとEULA同意確認とプライバシーポリシー同意確認で保存先・キーをかえる
        // 論理フォルダ保存日付
        key = "";
        // The upload type picks the key builder, and so where the data is stored: device logs
        // under a date path with the device id, consents under agreement_log.
        if (uploadDataType.equals(UploadDataType.logUpload)) {
            // A log upload needs device_id set; without it the key stays empty and the task
            // returns false.
            Data deviceIdData = datas.get(UploadDatas.device_id);
            if (deviceIdData != null) {
                key = createKeyObject(deviceIdData.getString());
            }
        } else if (uploadDataType.equals(UploadDataType.eulaAgree)) {
            key = createEulaAgreeKeyObject();
        } else if (uploadDataType.equals(UploadDataType.privacyPolicyAgree)) {
            key = createPrivacyPolicyKeyObject(true);
        } else if (uploadDataType.equals(UploadDataType.privacyPolicyDisagree)) {
            key = createPrivacyPolicyKeyObject(false);
        } else {
            MyLogger.getInstance().debugLog(40,
                    "DataUploadManager dataUploadTask: argument dataUploadDataType was illegal.");
        }
        // Covers both an unknown upload type and a missing device id.
        if (key.equals("")) {
            MyLogger.getInstance().debugLog(40,
                    "DataUploadManager dataUploadTask: keyObject was empty.");
            return false;
        }

        // ====アップロード====
        if (!addLogStorage(key, val)) {
            MyLogger.getInstance().debugLog(40,
                    "DataUploadManager dataUploadTask: failed to add LogStorage.");
            return false;
        }
        // forceLogStorage also registers this object as the result listener, which is how onResult
        // learns the status.
        if (!forceLogStorage(key)) {
            MyLogger.getInstance().debugLog(40,
                    "DataUploadManager dataUploadTask: failed to upload log.");
            return false;
        }
        // Erase runs only after the forced upload was requested, keeping the order add, force,
        // erase.
        if (!eraseLogStorage(key)) {
            MyLogger.getInstance().debugLog(40,
                    "DataUploadManager dataUploadTask: failed to erase log.");
            return false;
        }
        return true;
    }


    /**
     * アップロードタスク
     */
    private boolean logUploadTask(String log, String okomariType) {

        // ====上り通信の準備====
        if (!initLogstorage()) {
            // Same sequence as dataUploadTask, but failures return false without logging.
            return false;
        }
        if (!copyCertificateAndKeyFiles()) {
            return false;
        }

        // 保存・送信キーの生成
        key = createLogKeyObject(new DataStore(mContext).getUUID(), okomariType);
        // createLogKeyObject fills in the date, so the key is only empty if the builder itself
        // yields nothing.
        if (key.equals("")) {
            return false;
        }

        // ====アップロード====
        if (!addLogStorage(key, log)) {
            return false;
        }
        if (!forceLogStorage(key)) {
            return false;
        }
        if (!eraseLogStorage(key)) {
            return false;
        }
        return true;
    }
    ////====変数私有メソッドここまで====////

    ////---- 変数公開メソッド ----////

    /**
     * アップロードタスク起動
     *
     * @param path アップロードする文字列
     */
    public void startDataUpload(String path) {
        // The argument is the JSON text itself; this overload always uses the device log upload
        // type.
        startDataUpload(path, UploadDataType.logUpload, DataType.String);
    }

    /**
     * EULA同意情報アップロードタスク起動
     */
    public void startEulaAgreeDataUpload() {
        MyLogger.getInstance().debugLog(10, "DataUploadManager startEulaAgreeDataUpload: called.");

        // Offline, the failure is recorded in DataStore and no failure is posted;
        // retryStartEulaAgreeDataUpload reads that record later.
        if (!NetworkEnableCheck.isEnableNetwork()) {
            MyLogger.getInstance().debugLog(30,
                    "DataUploadManager startEulaAgreeDataUpload: network was disable, so recorded failure upload eulaAgree.");
            new DataStore(mContext).setEulaAgreeFailed(true);
            return;
        }

        MyLogger.getInstance().debugLog(10,
                "DataUploadManager startEulaAgreeDataUpload: network was enable.");

        // アップロードタスク開始
        new DataStore(mContext).setEulaAgreeFailed(false);
        // The failure record is cleared just before the attempt starts.
        startDataUpload(getEulaAgreeJSONString(), UploadDataType.eulaAgree, DataType.String);
    }

    /**
     * EULA同意情報アップロード失敗したら、再度アップロードアクションを起動する
     */
    public void retryStartEulaAgreeDataUpload() {
        MyLogger.getInstance().debugLog(10, "DataUploadManager retryStartEulaAgreeDataUpload: called.");

        DataStore ds = new DataStore(mContext);
        boolean isFailure = ds.getEulaAgreeFailed();
        boolean isEqualEulaAgreed = ds.isAgreedEulaVersionEqualCurrent();
        // Retries only when the last attempt was recorded as failed and the agreed EULA version
        // equals the current one; either condition false means no upload.
        if (isFailure && isEqualEulaAgreed) {
            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager retryStartEulaAgreeDataUpload: isFailure and isEqualEulaAgreed were true, so retry upload eulaAgree.");
            startEulaAgreeDataUpload();

        } else {
            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager retryStartEulaAgreeDataUpload: isFailure or isEqualEulaAgreed,(contain both) was false, so not retry upload eulaAgree.");
        }
    }

    /**
     * プライバシーポリシー同意ステート情報アップロード
     */
    public void startPrivacyPolicyAgreeDataUpload(boolean isAgreed) {
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager startPrivacyPolicyAgreeDataUpload: called. argument was " + isAgreed);

        // Offline, the failure is only posted to failedLogUpload; nothing is recorded for a later
        // retry.
        if (!NetworkEnableCheck.isEnableNetwork()) {
            postFailedLogUploadNotify();
            return;
        }

        // 同意フラグによってデータ保存パスを変える
        UploadDataType udt = UploadDataType.privacyPolicyDisagree;
        // Agreement and disagreement go to different key prefixes, chosen through the upload type.
        if (isAgreed){
            udt = UploadDataType.privacyPolicyAgree;
        }

        // アップロードタスク開始
        startDataUpload(getPrivacyPolicyAgreeJSONString(), udt, DataType.String);
    }

    /**
     * アップロードタスク起動
     *
     * @param dataPath アップロードする文字列
     */
    private void startDataUpload(String dataPath, UploadDataType uploadDataType, DataType dataType) {
        MyLogger.getInstance().debugLog(10, "DataUploadManager startDataUpload():");
        MyLogger.getInstance().debugLog(10, "DataUploadManager startDataUpload(): val was " + dataPath);
        MyLogger.getInstance().debugLog(10, "DataUploadManager startDataUpload(): uploadDataType" + uploadDataType);

        // データアップロード開始
        switch (dataType) {
            // Only String data is uploaded; Path and any other type do nothing.
            case String:
                // An empty string, such as the result of a failed JSON build, is skipped with no
                // notification.
                if (!dataPath.equals("")) {
                    MyLogger.getInstance().debugLog(10,
                            "DataUploadManager startDataUpload(): upload.");
                    //非公開処理呼び出し
                    if (!dataUploadTask(dataPath, uploadDataType)) {
                        // Any failing step before the forced upload posts the failure flag here.
                        postFailedLogUploadNotify();
                    }
                } else{
                    MyLogger.getInstance().debugLog(10,
                        "DataUploadManager startDataUpload(): upload data is empty.");

                }
                break;

            case Path:
                break;

            default:
                break;
        }
    }

    /**
     * アップロードタスク起動
     */
    public void startLogUpload(String log, String okomariType) {
        MyLogger.getInstance().debugLog(10, "DataUploadManager startLogUpload():");
        MyLogger.getInstance().debugLog(10, "DataUploadManager startLogUpload(): " + log);
        // Without the stored log agreement the method returns silently, posting nothing.
        if (!new DataStore(mContext).isLogAgreed()) {
            return;
        }
        // データアップロード開始
        if (!log.equals("")) {
            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager startLogUpload(): upload.");
            //アップロード処理呼び出し
            if (!logUploadTask(log, okomariType)) {
                // Same failure path as startDataUpload: only failedLogUpload is posted.
                postFailedLogUploadNotify();
            }
        } else{
            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager startLogUpload(): upload data is empty.");
        }
    }

    /**
     * ユニット毎に本日のログアップロード日時を登録する
     */
    public void setTodayUploaded(String adrs) {
        // 現在時刻の取得
        final String todayDate = String.valueOf(System.currentTimeMillis());
        // Stores the current epoch milliseconds as text per unit address; isTodayUploaded reads it
        // back.
        DataStore dataStore = new DataStore(mContext);
        dataStore.setLastDataUploadDate(adrs, todayDate);

        MyLogger.getInstance().debugLog(10, "DataUploadManager setTodayUploaded(): " +
                "bdAddress = " + adrs + ", date = " + todayDate + ".");
    }

    /**
     * 本日のログアップロードは完了しているかを取得
     *
     * @return true：本日はログアップロードできない, false：ログアップロード
     */
    public boolean isTodayUploaded(String adrs) {
        MyLogger.getInstance().debugLog(10, "DataUploadManager isTodayUploaded(): " +
                "bdAddress = " + adrs);

        // 最後にデータアップロードした日時を取得
        DataStore dataStore = new DataStore(mContext);
        String lastAccessDate = dataStore.getLastDataUploadDate(adrs);
        // A unit with no stored time counts as not uploaded today.
        if (lastAccessDate.isEmpty()) {
            MyLogger.getInstance().debugLog(10, "DataUploadManager isTodayUploaded(): lastAccessDate no data.");
            return false;
        }
        // 現在時刻の取得
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date lastAccessDateDate;
        Date nowDate;
        try {
            // Formatting to "yyyy/MM/dd" and parsing back cuts both times to local midnight, so
            // only the calendar day is compared; an upload at 23:59 and a check at 00:01 fall on
            // different days.
            lastAccessDateDate = sdf.parse(sdf.format(new Date(Long.parseLong(lastAccessDate))));
            nowDate = sdf.parse(sdf.format(new Date()));
        } catch (ParseException e) {
            MyLogger.getInstance().debugLog(10, e.getLocalizedMessage());
            // 例外の場合は未アップロードとみなす
            return false;
        }

        // compareTo gives only the sign: 0 for the same day, 1 when today is later, -1 when the
        // stored day lies in the future.
        int elapseDays = nowDate.compareTo(lastAccessDateDate);

        // 今日と最後にアップロードした日付が同じ場合はアップロード済み
        if (elapseDays == 0) {
            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager isTodayUploaded(): Already accessing today.");
            return true;
        } else {
            MyLogger.getInstance().debugLog(10, "DataUploadManager isTodayUploaded(): elapseDays is " + elapseDays + ".");
            return false;
        }
    }

    /**
     * 全受信済み状態を返す
     */
    public synchronized boolean isAllDataReceivedNotifySent() {
        // Synchronized like setAsyncDataReceiveFrag and the timer task, so it reads the latch
        // under the same lock.
        return isAllDataReceived;
    }

    /**
     * 非同期取得データ受信フラグを設定
     * argのenumクラスで、ビットを生成して加算
     * 加算した結果とrecvFlagsと一致すれば全データ受信したとみなす
     */
    public synchronized void setAsyncDataReceiveFrag(AsyncDataType asyncDataType) {

        MyLogger.getInstance().debugLog(10,
                "DataUploadManager setAsyncDataReceiveFrag(): set value is " + asyncDataType.name() + ".");

        // Once the notification has posted, further reports are ignored.
        if (!isAllDataReceived) {
            // OR sets this type's bit; Equalizer sets 1 << 11 = 2048.
            recvFlags |= asyncDataType.getBit();

            // A full mask posts at once; otherwise, when only one battery bit is missing, a
            // one-time 60-second timer starts. With every bit but BatteryRight's (8192), recvFlags
            // is 16381 - 8192 = 8189 and the timer starts.
            if (checkAllAsyncDataReceived()) {
                postAllAsyncDataReceivedNotify();
            } else if (checkWaitingForOneBattery()) {
                // バッテリー残量のどちらか片方だけ受信待ちの状態の場合、
                // タイマーで一定期間経ったら残量の受信待ちを取りやめる。
                postDelayAllAsyncDataReceivedNotify(DATA_RECEIVED_DELAY_TIME);
            }

            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager setAsyncDataReceiveFrag(): self.recvFlags = " + recvFlags + ".");
        } else {
            MyLogger.getInstance().debugLog(10, "DataUploadManager setAsyncDataReceiveFrag(): notify is sent.");
        }
    }

    /**
     * Boolean:すべての非同期取得データが受信済みかを返す
     *
     * @return true:すべての非同期データを受信済み, false:すべての非同期データを受信していない
     */
    private boolean checkAllAsyncDataReceived() {
        // Integer.equals compares values, so boxed values from different calls still match.
        boolean ret = recvFlags.equals(maxRecvFlags);

        MyLogger.getInstance().debugLog(10,
                "DataUploadManager checkAllAsyncDataReceived(): return value is " + ret + ".");
        return ret;
    }

    /**
     * 全受信済みフラグから、バッテリー残量のどちらか一方だけが受信されていないか
     */
    private boolean checkWaitingForOneBattery() {
        boolean ret = false;

        // True only when every other bit is set and exactly one battery bit is missing; both
        // battery bits missing, or any other gap, gives false.
        if (recvFlags.equals(maxRecvFlags & ~AsyncDataType.BatteryLeft.getBit()) ||
                recvFlags.equals(maxRecvFlags & ~AsyncDataType.BatteryRight.getBit())) {
            ret = true;
        }

        MyLogger.getInstance().debugLog(10,
                "DataUploadManager checkWaitingForOneBattery(): return value is " + ret + ".");

        return ret;
    }

    /**
     * すべての非同期取得データ受信済みの通知
     */
    private void postAllAsyncDataReceivedNotify() {
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager postAllAsyncDataReceivedNotify(): post notify allAsyncDataReceived.");

        // 既に送信済みフラグまても送信する場合に備えて、
        // タイマーがある場合は必ずキャンセルしておく。
        cancelDelayTimer();

        // Set before posting so that later reports and a pending timer see the latch; callers hold
        // the manager's lock when this runs.
        isAllDataReceived = true;
        allAsyncDataReceived.postValue(true);
    }

    /**
     * ログアップロード完了の通知
     */
    private void postCompleteLogUploadNotify() {
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager postCompleteLogUploadNotify(): post notify completeLogUpload.");

        // Posts true; nothing shown posts false again after construction.
        completeLogUpload.postValue(true);
    }

    /**
     * ログアップロード失敗の通知
     * ネットワーク未接続でも判定することがあるため、通信エラーでなくても使う。
     */
    private void postFailedLogUploadNotify() {
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager postFailedLogUploadNotify(): post notify failedLogUpload.");

        // Also posted when the network is down, before any upload starts.
        failedLogUpload.postValue(true);
    }

    private void postDelayAllAsyncDataReceivedNotify(int delay) {
        // Only one timer at a time: while one is pending, later calls keep the first deadline.
        if (delayTimer == null) {
            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager postDelayAllAsyncDataReceivedNotify(): start timer delay is "
                            + delay + " .");
            delayTimer = new Timer();
            delayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Takes the manager's lock and rechecks the latch, since all data may have
                    // arrived and posted before the timer fired.
                    synchronized (DataUploadManager.this) {
                        if (!isAllDataReceived) {
                            postAllAsyncDataReceivedNotify();
                        }
                    }
                }
            }, delay);
        } else {
            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager cancelDelayTimer(): delayTimer was not null.");
        }
    }

    private void cancelDelayTimer() {
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager cancelDelayTimer():");

        if (delayTimer != null) {
            // Timer.cancel drops the scheduled task and ends the timer thread; clearing the field
            // lets a new timer start later.
            delayTimer.cancel();
            delayTimer = null;
        } else {
            MyLogger.getInstance().debugLog(10,
                    "DataUploadManager cancelDelayTimer(): delayTimer was null.");
        }
    }

    /**
     * LogStorageの初期化
     */
    private boolean initLogstorage() {
        try {
            // The work path is the app's files directory, the same place copyAssetToAppStorage
            // writes through openFileOutput, so LogStorage finds the copied certificates and key
            // there.
            mLogstorage = LogStorage.getInstance();
            String workPath = MyApplication.getAppContext().getFilesDir().getAbsolutePath();
            mLogstorage.logstorage_setWorkPath(workPath);
            mLogstorage.logstorage_setLogstorageMode(LogStorage.MODE.UPLOAD);
            return true;
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, e.getMessage());
            return false;
        }
    }

    /**
     * 証明書・鍵ファイルをアプリ領域へコピー
     */
    private boolean copyCertificateAndKeyFiles() {
        // Four copies in a fixed order; the first failure returns false and skips the rest.
        if (!copyAssetToAppStorage(MyApplication.getAppContext(), CACERT_FILE_NAME, HASHNAME_CACERT_FILE_NAME)) {
            return false;
        }
        if (!copyAssetToAppStorage(MyApplication.getAppContext(), PDP_CACERT_FILE_NAME, PDP_HASHNAME_CACERT_FILE_NAME)) {
            return false;
        }
        if (!copyAssetToAppStorage(MyApplication.getAppContext(), Azure_CACERT_FILE_NAME, Azure_HASHNAME_CACERT_FILE_NAME)) {
            return false;
        }
        if (!copyAssetToAppStorage(MyApplication.getAppContext(), CLIENT_FILE_NAME, CLIENT_FILE_NAME)) {
            return false;
        }
        return true;
    }

    /**
     * データアップロード用の保存キーを生成
     */
    private String createKeyObject(String deviceId) {
        Calendar calendar = Calendar.getInstance();
        // Builds "year=YYYY/month=MM/date=DD/AndroidLog_<id>_HHMMSS.txt" from local time; device
        // "0A1B" at 09:05:07 gives a name ending "AndroidLog_0A1B_090507.txt".
        String ret = "year=@1/month=@2/date=@3/AndroidLog_@7_@4@5@6.txt"
                .replace("@1", String.format(Locale.getDefault(), "%04d", calendar.get(Calendar.YEAR)))
                .replace("@2", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MONTH) + 1))
                .replace("@3", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.DAY_OF_MONTH)))
                .replace("@4", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.HOUR_OF_DAY)))
                .replace("@5", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE)))
                .replace("@6", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.SECOND)))
                .replace("@7", deviceId);
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager createKeyObject(): return keyObject was " + ret + ".");
        return ret;
    }

    /**
     * EULA同意情報用の保存キーを生成
     */
    private String createEulaAgreeKeyObject() {
        MyLogger.getInstance().debugLog(10, "DataUploadManager createEulaAgreeKeyObject: called.");
        Calendar calendar = Calendar.getInstance();
        // Date folders from local time with the UuidMaker id as the file name, under the
        // Terms_and_Conditions prefix.
        String ret = "agreement_log/Terms_and_Conditions/year=@1/month=@2/date=@3/agreed_@4.json"
                .replace("@1", String.format(Locale.getDefault(), "%04d", calendar.get(Calendar.YEAR)))
                .replace("@2", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MONTH) + 1))
                .replace("@3", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.DAY_OF_MONTH)))
                .replace("@4", new UuidMaker().getEulaAgreeUuid());
        MyLogger.getInstance().debugLog(10, "DataUploadManager createEulaAgreeKeyObject: returned " + ret);
        return ret;
    }

    /**
     * ログアップロード用の保存キーを生成
     */
    private String createLogKeyObject(String uuid, String okomariType) {
        Calendar calendar = Calendar.getInstance();
        // Answer type first, then HHMMSS, then the stored UUID: type "noise" at 14:03:09 gives
        // "noise_140309_<uuid>.json" under the date folders.
        String ret = "okomarigoto_answer/year=@1/month=@2/date=@3/@4_@5@6@7_@8.json"
                .replace("@1", String.format(Locale.getDefault(), "%04d", calendar.get(Calendar.YEAR)))
                .replace("@2", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MONTH) + 1))
                .replace("@3", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.DAY_OF_MONTH)))
                .replace("@5", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.HOUR_OF_DAY)))
                .replace("@4", okomariType)
                .replace("@6", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE)))
                .replace("@7", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.SECOND)))
                .replace("@8", uuid);
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager createLogKeyObject(): return keyObject was " + ret + ".");
        return ret;
    }

    /**
     * プライバシーポリシー同意情報用の保存キーを生成
     */
    private String createPrivacyPolicyKeyObject(boolean isAgreed) {
        MyLogger.getInstance().debugLog(10,
                "DataUploadManager createPrivacyPolicyKeyObject: called. arguments was " + isAgreed);
        Calendar calendar = Calendar.getInstance();
        String fmt = "agreement_log/Privacy_Policy/year=@1/month=@2/date=@3/@4_@5.json"
                .replace("@1", String.format(Locale.getDefault(), "%04d", calendar.get(Calendar.YEAR)))
                .replace("@2", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MONTH) + 1))
                .replace("@3", String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.DAY_OF_MONTH)));
        // One date path for both outcomes; the file name starts with "agreed" or "disagreed",
        // followed by the UuidMaker id.
        String ret = (isAgreed ? fmt.replace("@4", "agreed") : fmt.replace("@4", "disagreed"))
                .replace("@5", new UuidMaker().getEulaAgreeUuid());
        MyLogger.getInstance().debugLog(10, "DataUploadManager createPrivacyPolicyKeyObject: returned " + ret);
        return ret;
    }

    /**
     * LogStorageへデータを追加
     */
    private boolean addLogStorage(String keyObject, String log) {
        try {
            // Any exception from LogStorage is logged and turned into false.
            mLogstorage.logstorage_addLogDataInFreeFormat(keyObject, log);
            return true;
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, e.getMessage());
            return false;
        }
    }

    /**
     * LogStorageのデータを消去
     */
    private boolean eraseLogStorage(String keyObject) {
        try {
            // Removes the stored data for this key; failure stops the task with false.
            mLogstorage.logstorage_eraseLogData(keyObject);
            return true;
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, e.getMessage());
            return false;
        }
    }

    /**
     * LogStorageのデータを強制アップロード
     */
    private boolean forceLogStorage(String keyObject) {
        try {
            // The listener is registered before forcing, so the result of this force can reach
            // onResult.
            mLogstorage.setResultListener(this);
            mLogstorage.logstorage_storageForce(keyObject);
            return true;
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, e.getMessage());
            return false;
        }
    }

    /**
     * assetsのファイルをアプリ領域へコピー
     */
    private boolean copyAssetToAppStorage(Context context, String assetName, String fileName) {
        try (InputStream in = context.getAssets().open(assetName);
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // Copies in 1024-byte chunks until read returns -1; MODE_PRIVATE replaces any earlier
            // copy, and the streams close through the try block as well.
            byte[] buffer = new byte[1024];
            while (true) {
                int read = in.read(buffer);
                // read returns -1 only at end of stream; 0 bytes just loops again.
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            MyLogger.getInstance().debugLog(10, "Cannot copy file." + e.getMessage());
            return false;
        }
    }

    /**
     * 非同期取得データを受信フレーフ設定enum
     * num = ビット番号
     */
    public enum AsyncDataType {

        /**
         * Each number is a bit position in recvFlags; position 1 is not used by any constant.
         */
        DeviceVersion(0),
        Language(2),
        AutoPowerOff(3),
        ModelName(4),
        ConnectionMode(5),
        VoiceAssistant(6),
        NoiseCancellingLevel(7),
        AmbientSoundLevel(8),
        SoundMode(9),
        AmbientSoundControl(10),
        Equalizer(11),
        BatteryLeft(12),
        BatteryRight(13);

        private final int num;

        AsyncDataType(int num) {
            this.num = num;
        }
        private int getInt() {
            return num;
        }

        /**
         * 1 << num turns the position into a mask, so BatteryLeft (12) is 4096 and BatteryRight
         * (13) is 8192.
         */
        public Integer getBit() {
            return 1 << num;
        }

    }

    ////====変数公開メソッドここまで====////

    ////---- 以下私有クラス ----////

    /**
     * アップロードデータ定義
     */
    private class Data<T> {
        /**
         * Holds one map value of any type; the typed getters cast, so a value of the wrong type
         * throws ClassCastException when read, which getJSONString catches.
         */
        private T value;

        Data(T var) {
            this.value = var;
        }

        private T getValue() {
            return this.value;
        }

        private int getInt() {
            // Casting the stored Object to int unboxes an Integer; a null value throws on
            // unboxing.
            return (int) this.value;
        }

        private boolean getBool() {
            return (boolean) this.value;
        }

        private String getString() {
            return (String) this.value;
        }

        @SuppressWarnings("unused")
        private int[] getArrayInt() {
            return (int[]) this.value;
        }

    }
    ////====以下私有クラスここまで====////

    enum PrivacyPolicyAgreeData {
        /**
         * Constant names are written as JSON field names through name(), so renaming one changes
         * the payload.
         */
        os,
        os_version,
        app_version,
        product_flavor,
        uuid,
    }

    /**
     * Same names as PrivacyPolicyAgreeData; both payloads use the same field names.
     */
    enum EulaAgreeData {
        os,
        os_version,
        app_version,
        product_flavor,
        uuid,
    }

    ////---- 私有クラス私有 ----////

    /**
     * データ型
     */
    public enum DataType {
        /**
         * Only String leads to an upload in startDataUpload; Path is accepted and ignored.
         */
        String,     // 文字列
        Path,       // パス
    }

    /**
     * アップロードデータ型
     */
    enum UploadDataType {
        /**
         * Chooses which key builder dataUploadTask calls, and so where the data lands.
         */
        logUpload,
        eulaAgree,
        privacyPolicyAgree,
        privacyPolicyDisagree,
    }

    /**
     * アップロードデータ
     */
    enum UploadDatas {

        // フォーマットバージョン
        format_version,

        // 測定日
        date,

        // 機器バージョン
        device_version,

        // 機器ＩＤ
        device_id,

        // スマートフォンID
        smartphone_uuid,

        // 機器カラー
        color,

        // 言語設定
        language,

        // 機器電源オフ設定
        auto_power_off,

        // 機器製品名
        model_name,

        // コーデック優先モード
        connection_mode,

        // 音声アシタント
        voice_assistant,

        // ノイズキャンセリング強度
        noise_cancelling_level,

        // アンビエントサウンド強度
        ambient_sound_level,

        // サウンドモード
        sound_mode,

        // 外部音取込み
        ambient_sound_control,

        // 5バンドイコライザー
        equalizer_1,
        /**
         * equalizer_1 to equalizer_5 take indices 0 to 4 of the setEqualizer array;
         * format_version, smartphone_uuid and music_volume are named here but filled by
         * getJSONString itself, not stored in the map.
         */
        equalizer_2,
        equalizer_3,
        equalizer_4,
        equalizer_5,

        // 残量（右）
        battery_right,

        // 残量（左）
        battery_left,

        // アプリのバージョン
        app_version,

        // 登録のイヤホンユニット数
        registered_earphones_units,

        // スマートフォンのSIOSバージョン
        phone_os_version,

        // ヘッドホンを「探す」機能
        find_headphones,

        //  スマートフォンの機種名
        phone_model_number,

        // プッシュ通知ID
        device_token,

        // 言語
        phone_language,

        // 地域
        phone_region,

        // スマートフォンのメディアの音量
        music_volume,
    }
    ////====私有クラス私有定義ここまで====////

}
