/*
 * Keeps the app's persistent settings in one private SharedPreferences file: consent states and
 * the versions they were given for, permission-dialog flags, screen state, per-model firmware and
 * maintenance values, service identifiers and per-device values. Plain values sit under their own
 * keys and are read through helpers that return an empty string or false when a key is absent, or
 * true for two settings. Per-device values live in a single JSON object stored under the devices
 * key and keyed by Bluetooth address. Every write to it goes through saveDevicePreferences, which
 * rewrites the whole object and then calls setDevicesSort, so each device gets the sort number
 * that getSortedList orders by. Consent checks compare a stored integer with the number
 * getVersionName derives from a dotted version string, such as 2.8.6 becoming 20806. Every writer
 * here commits synchronously except preferenceDeleteAll.
 */
package com.zennolor.audioconnect.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zennolor.audioconnect.lorvevel.data.DeviceFotaLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SharedPreferenceを利用して、画面情報等のデータを保持するデータストア
 */
public class DataStore {
    /**
     * Name of the single preferences file that every accessor here opens in private mode; it is
     * public, so it can be referenced outside this class.
     */
    public static final String KEY_PREFERENCES = "com.zennolor.audioconnect.data";

    // キー
    private static final String KEY_AGREED_LOG_VERSION = "agreedLogVersion";
    /**
     * Holds the log-consent version for which the consent dialog was last answered; setLogAgreed
     * writes the current version here whether consent was given or refused.
     */
    private static final String KEY_AGREED_LOG_VERSION_PREVIOUS_SHOW = "agreedLogVersionPreviousShow";
    private static final String KEY_LOCATION_PERMISSION = "locationPermissionShowed";
    private static final String KEY_LOCATION_PERMISSION_FIRST_SHOWED =
            "locationPermissionFirstShowed";
    private static final String KEY_ALEXA_GUIDANCE_SHOWED = "alexaGuidanceShowed";
    private static final String KEY_AGREED_EULA_VERSION = "agreedEulaVersion";
    private static final String KEY_AGREED_ENABLE = "keyAgreedSearchEnable";
    /**
     * The firmware-promote and find-me keys are per-device fields, stored inside the devices JSON
     * as the text true or false.
     */
    private static final String KEY_SHOWED_FW_PROMOTE_DIALOG = "showedFwPromoteDialog";
    private static final String KEY_SHOWED_FIND_ME = "showedFindMe";

    private static final String KEY_VIEW_STATE = "viewState";
    /**
     * Firmware state and progress are per-device fields in the devices JSON; the update-device,
     * mode-changing and downloaded-version keys that follow are top-level keys.
     */
    private static final String KEY_FIRMWARE_STATE = "firmwareState";
    private static final String KEY_FIRMWARE_PROGRESS = "firmwareProgress";
    private static final String KEY_UPDATE_DEVICE = "updateDevice";
    private static final String KEY_MODE_CHANGING = "modeChanging";
    private static final String KEY_DOWNLOADED_FIRMWARE_VERSION_AZ70 = "downloadedFirmwareVersionAZ70";
    private static final String KEY_DOWNLOADED_FIRMWARE_VERSION_RZ30 = "downloadedFirmwareVersionRZ30";
    private static final String KEY_DOWNLOADED_FIRMWARE_VERSION_RZ50 = "downloadedFirmwareVersionRZ50";

    /**
     * Nickname, sort, model ID, color and the two last-connect keys are field names inside a
     * device's entry in the devices JSON, not top-level preference keys.
     */
    private static final String KEY_NICKNAME = "nickName";
    private static final String KEY_SORT = "sort";
    private static final String KEY_MODEL_ID = "modelID";
    private static final String KEY_COLOR = "color";
    private static final String KEY_LAST_CONNECT_POSITION = "lastConnectPosition";
    private static final String KEY_LAST_CONNECT_DATETIME = "lastConnectDatetime";
    private static final String KEY_FOTA_LAST_ACCESS_DATE_AZ70 = "keyFotaLastAccessDateAz70";
    private static final String KEY_DATA_UPLOAD_DATE = "lastDataUploadDate";
    private static final String KEY_LATEST_FW_VERSION_AZ70 = "keyLatestFwVersionAz70";
    private static final String KEY_FW_DL_PATH_AZ70 = "keyFwDLPathAz70";

    private static final String KEY_FOTA_LAST_ACCESS_DATE_RZ30 = "keyFotaLastAccessDateRz30 ";
    private static final String KEY_FOTA_LAST_ACCESS_DATE_RZ50 = "keyFotaLastAccessDateRz50 ";

    private static final String KEY_LATEST_FW_VERSION_RZ30 = "keyLatestFwVersionRz30";
    private static final String KEY_LATEST_FW_VERSION_RZ50 = "keyLatestFwVersionRz50";

    private static final String KEY_FW_DL_PATH_RZ30 = "keyFwDLPathRz30";
    private static final String KEY_FW_DL_PATH_RZ50 = "keyFwDLPathRz50";

    private static final String KEY_APP_LAST_ACCESS_DATE = "keyAppLastAccessDate";
    private static final String KEY_APP_LATEST_VERSION = "keyAppLatestVersion";

    private static final String KEY_TOAST_DISPLAY = "toastDisplay";

    private static final String keyIsRefreshDataStore = "keyIsRefreshDataStore";

    /**
     * Top-level key whose value is a JSON object mapping each Bluetooth address to that device's
     * fields, all held as strings, e.g. {"addr": {"nickName": "x", "sort": "0"}}.
     */
    private static final String KEY_DEVICES = "devices";
    private static final String KEY_DEVICE_CARE_SETTING_AZ70 = "deviceCareSettingAz70";
    private static final String KEY_DEVICE_CARE_DATE_AZ70 = "deviceCareNextDateAz70";

    private static final String KEY_DEVICE_CARE_SETTING_RZ30 = "deviceCareSettingRz30";
    private static final String KEY_DEVICE_CARE_SETTING_RZ50 = "deviceCareSettingRz50";
    private static final String KEY_DEVICE_CARE_DATE_RZ30 = "deviceCareNextDateRz30";
    private static final String KEY_DEVICE_CARE_DATE_RZ50 = "deviceCareNextDateRz50";

    private static final String KEY_TROUBLE_MENU_ALLOW = "keyTroubleMenuAllow";
    // Eula
    private static final String KEY_EULA_AGREE_UUID = "keyEulaAgreeUuid";
    private static final String KEY_EULA_AGREE_FAILED = "keyEulaAgreeFailed";

    // UserAgree
    private static final String KEY_IS_AGREED_PRIVACY_POLICY = "isAgreedPrivacyPolicy";
    private static final String KEY_PRE_PRIVACY_POLICY_VERSION = "agreedPrivacyPolicyVersion";

    // Bluetooth Permission
    private static final String KEY_BLUETOOTH_CONNECT_PERMISSION =
            "bluetoothConnectPermissionShowed";
    private static final String KEY_BLUETOOTH_CONNECT_PERMISSION_FIRST_SHOWED =
            "bluetoothConnectPermissionFirstShowed";

    // Notification Permission
    private static final String kEY_NOTIFICATION_PERMISSION_FIRST_SHOWED = "notificationPermissionFirstShowed";
    private static final String kEY_NOTIFICATION_PERMISSION_SHOWED = "notificationPermissionShowed";

    // UUID
    private static final String KEY_UUID = "uuid";
    // DeviceToken
    private static final String KEY_DEVICE_TOKEN = "deviceToken";
    // new Evaluation
    private static final String KEY_PHONE_COUNTRY = "KeyPhoneCountry";
    private static final String KEY_FILTER_POLICY = "KeyFilterPolicy";
    private static final String KEY_MOBILE_INFO = "keyMobileInfo";
    private static final String KEY_DEVICE_INFO = "keyDeviceInfo";
    private static final String KEY_APPENDPOINT_ARN = "KeyAppEndpointArn";
    private static final String KEY_SUBSCRIPTION_ARN = "KeySubscriptionArn";
    private static final String KEY_EVALUATION_INDUCTION = "KeyEvaluationInduction";
    /**
     * Prefix only: getNoticeList and setNoticeList append the trimmed notice id to it, giving one
     * key per notice.
     */
    private static final String KEY_NOTICE_LIST = "KeyNoticeList";

    /**
     * These are selectors for the switch in getVersionName, not version numbers: 1 picks the EULA
     * string, 2 the log-consent string, 3 the privacy-policy string.
     */
    private static final int LOG_VER = 2;
    private static final int EULA_VER = 1;
    private static final int PRIVACY_VER = 3;
    /**
     * Converts to 0 through versionNameToAppVersion: each part is padded to two digits and
     * concatenated as 000000. setLogAgreed stores it to record refusal.
     */
    private static final String LOG_DISAGREE_VERSION = "0.0.00";
    private static final String SEARCH_SHOW_VERSION = "0200";
    private static final String SEARCH_DISABLE_VERSION = "0.0.00";

    /**
     * Selector for getVersionName that returns the installed package's versionName converted to an
     * integer.
     */
    public static final int APP_VER = 0;

    /**
     * Supplies the preferences file, the package information and the string resources; every
     * method depends on it.
     */
    private Context context;

    // アプリのバージョンを取得する
    public int getVersionName(int type) {
        // Returns the integer form of the version string chosen by type: the app's own versionName
        // for APP_VER and fixed strings for the EULA, log and privacy selectors. A string that
        // cannot be converted gives -1; for example, EULA_VER yields 2.8.6, which becomes 20806.
        MyLogger.getInstance().debugLog(10,
                "DataStore getVersionName: argument was " + type);
        int result = 0;
        PackageInfo packageInfo = null;
        String versionName = null;
        try {
            // The package lookup comes before the switch, so a NameNotFoundException makes every
            // type return -1 through the catch, including the fixed-string ones.
            packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            switch(type) {
                case APP_VER:
                    versionName = packageInfo.versionName;
                    break;

                case EULA_VER:
                    versionName = "2.8.6";
                    break;

                case LOG_VER:
                    versionName = "2.8.0";
                    break;

                case PRIVACY_VER:
                    versionName = "2.8.6";
                    break;

                default:
                    // An unknown selector yields ERROR, which splits into a single part and so
                    // converts to -1.
                    versionName = "ERROR";
                    break;
            }
            MyLogger.getInstance().debugLog(10,
                    "[class] DataStore [method] getVersionName(): type is " + type
                            + ", versionName is " + versionName);
            int tmpInt = versionNameToAppVersion(versionName);
            if (tmpInt == -1) {
                result = -1;
                MyLogger.getInstance().debugLog(10,
                        "[class] DataStore [method] getVersionName(): failed :type is " + type);
            }
            else {
                result = tmpInt;
            }
        } catch (PackageManager.NameNotFoundException e) {
            MyLogger.getInstance().debugLog(10,
                    "[class] DataStore [method] getVersionName(): failed :type is " + type);
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    // version文字列からAppVersionに変換する。ただし、変換できない場合、マイナスを返す。
    private int versionNameToAppVersion(String version) {
        // Splits on a literal dot; Pattern.quote is needed because split takes a regular
        // expression, in which a bare dot matches any character.
        String tmpVersion[] = version.split(Pattern.quote("."));
        StringBuilder stringBuilder = new StringBuilder();

        int appVersion = 0;

        // The do/while(false) body runs exactly once, and break leaves it early; leaving with an
        // empty builder is what signals failure below.
        do {
            if (tmpVersion.length != 3) {
                break;
            }

            // count only flags a bad part; it does not count anything.
            int count = 0;
            for (String val : tmpVersion) {
                // Each part must be one or two characters, and a one-character part gets a leading
                // zero so every part adds two digits. Example: 2.8.6 builds 020806, parsed as
                // 20806, and 2.10.0 builds 021000, i.e. 21000, so numeric order follows the parts.
                if (val.length() > 2 || val.length() == 0) {
                    count = -1;
                    break;
                }
                if (val.length() == 1) {
                    stringBuilder.append(0);
                }

                stringBuilder.append(val);
            }

            if (count == -1) {
                // 途中まで連結した値は使わない
                stringBuilder.setLength(0);
                break;
            }

        } while (false);

        if (stringBuilder.length() == 0) {
            appVersion = -1;
            MyLogger.getInstance().debugLog(10,
                    "[class] DataStore [Method] versionNameToAppVersion() AppVersion error");
        } else {
            MyLogger.getInstance().debugLog(10,
                    "[class] DataStore [Method] versionNameToAppVersion() AppVersion is " + stringBuilder);
            // Parts are not checked for digits, so a string such as 1.a.0 passes the length checks
            // and Integer.parseInt then throws NumberFormatException, which is not caught here;
            // six digits always fit in an int.
            appVersion = Integer.parseInt(stringBuilder.toString());
        }

        return appVersion;
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public DataStore(Context context) {
        this.context = context;
    }

    /**
     * Preferenceの値を取得する
     *
     * @param tag KEY
     * @return 値があればTrue,無ければFalse
     */
    private Boolean hasPreference(String tag) {
        // Reports presence only, so a stored empty string or a stored false still counts as
        // present.
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.contains(tag);
    }

    /**
     * Preferenceの値を取得する
     *
     * @param tag KEY
     * @return Preferenceの値
     */
    private String loadPreferences(String tag) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        // An absent key reads as an empty string, which is why callers test isEmpty.
        return sharedPreferences.getString(tag, "");
    }

    /**
     * Preferenceの値を取得する
     *
     * @param tag  KEY
     * @return Preferenceの値
     */
    private Boolean loadPreferencesBoolean(String tag) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        // An absent key reads as false.
        return sharedPreferences.getBoolean(tag, false);
    }

    /**
     * Preferenceの値を取得する(初期値特殊
     *
     * @param tag  KEY
     * @return Preferenceの値
     */
    private Boolean loadPreferencesBooleanInitialTrue(String tag) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        // An absent key reads as true; isMaintenanceReminder and getEvaluationInduction use this,
        // so those settings count as on until false is stored.
        return sharedPreferences.getBoolean(tag, true);
    }

    /**
     * Preferenceの設定
     *
     * @param tag KEY
     * @param str Preferenceに設定する値
     */
    private void savePreferences(String tag, String str) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tag, str);
        // commit blocks until the disk write finishes; its boolean result is ignored, so a failed
        // write goes unreported.
        editor.commit();
    }

    /**
     * Preferenceの設定
     *
     * @param tag KEY
     * @param tf  Preferenceに設定する値
     */
    private void savePreferences(String tag, Boolean tf) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(tag, tf);
        editor.commit();
    }

    /**
     * Preferenceの削除
     *
     * @param tag KEY
     */
    private void deletePreference(String tag) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removing the key makes hasPreference false again, which storing an empty value would not
        // do.
        editor.remove(tag);
        editor.commit();
    }

    /**
     * Preference設定値をバイスごとに取得する
     *
     * @param strBdAddress Bluetoohアドレス
     * @param strKey       Key
     * @return バイスの設定値を返す
     */
    private String loadDevicePreferences(String strBdAddress, String strKey) {

        // An absent devices key reads as an empty string, which is replaced with an empty object
        // so that parsing succeeds.
        String strInfo = loadPreferences(KEY_DEVICES);
        if (strInfo.isEmpty()) {
            strInfo = "{}";
        }
        try {
            JSONObject json = new JSONObject(strInfo);
            // Returns an empty string when the address has no entry. When the entry lacks the
            // field, getString throws JSONException and the catch below also gives an empty
            // string, as does stored JSON that fails to parse.
            return json.isNull(strBdAddress) ? "" : json.getJSONObject(strBdAddress).getString(strKey);
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * Preference設定値をバイスごとに設定する
     *
     * @param strBdAddress Bluetoohアドレス
     * @param strKey       Key
     * @param strValue     設定値
     */
    private void saveDevicePreferences(String strBdAddress, String strKey, String strValue) {

        // Read-modify-write of the whole devices object: the stored JSON is parsed, the device's
        // entry is fetched or created, the one field is set, and the full object is written back.
        String strInfo = loadPreferences(KEY_DEVICES);
        if (strInfo.isEmpty()) {
            strInfo = "{}";
        }
        try {
            JSONObject json = new JSONObject(strInfo);
            // A new address starts with an empty entry, so the first field saved for a device also
            // adds that address to the devices list.
            JSONObject info = new JSONObject("{}");
            if (!json.isNull(strBdAddress)) {
                info = json.getJSONObject(strBdAddress);
            }
            info.put(strKey, strValue);
            json.put(strBdAddress, info);
            savePreferences(KEY_DEVICES, json.toString());

            // Runs after the save because setDevicesSort reads the stored JSON back and numbers
            // any entry still lacking a sort field, such as one just created; any exception along
            // the way discards the change without a log line.
            setDevicesSort();

        } catch (Exception ignored) {
        }
    }

    /**
     * Preferenceに登録されたデバイスリスト一覧を取得する
     *
     * @return JSONから変換したバイスリスト
     */
    private List<String> getDeviceBdAddressList() {
        // Returns the top-level keys of the devices object, i.e. each address with at least one
        // saved field; the list is empty when there are none or when parsing fails.
        List<String> deviceIds = new ArrayList<>();

        String strInfo = loadPreferences(KEY_DEVICES);
        if (strInfo.isEmpty()) {
            strInfo = "{}";
        }

        try {
            JSONObject json = new JSONObject(strInfo);
            JSONArray keyArray = json.names();
            // names() returns null for an object without keys, hence the check.
            if (keyArray != null) {
                for (int i = 0; i < keyArray.length(); ++i) {
                    deviceIds.add(keyArray.getString(i));
                }
            }
        } catch (Exception ignored) {
        }

        return deviceIds;
    }

    /**
     * Eulaが同意されてるか確認する
     *
     * @return Eula同意していればTrue
     */
    public Boolean isEulaAgreed() {
        // Agreed when the stored EULA version is at least the current one: stored 20806 against
        // current 20806 is true, and an empty value reads as 0 and is false. If getVersionName
        // fails with -1, any stored value, even 0, passes.
        String strAgreedVersion = loadPreferences(KEY_AGREED_EULA_VERSION);
        Integer agreedVersion = strAgreedVersion.isEmpty() ? 0 : Integer.valueOf(strAgreedVersion);
        return agreedVersion >= this.getVersionName(EULA_VER);
    }

    /**
     * 利用規約に同意した際に利用規約のバージョンをDataStoreに保存する。
     * @param isAgreed trueのとき、同意する
     */
    public void setEulaAgreed(Boolean isAgreed) {
        // Only true stores anything; false leaves the earlier value in place, so this method
        // cannot withdraw consent.
        if (isAgreed){
            savePreferences(KEY_AGREED_EULA_VERSION,
                    String.valueOf(this.getVersionName(EULA_VER)));
        }
    }

    /**
     * 利用規約変更通知ダイアログを表示するか判定する。
     * @return trueのとき表示する
     */
    public boolean isShowEulaChangeNoticeDialog(){
        MyLogger.getInstance().debugLog(10, "DataStore isShowEulaChangeNoticeDialog: called");
        // The dialog goes only to users who agreed to an older version: with nothing stored the
        // result stays false, while 20800 stored against the current 20806 makes isEulaAgreed
        // false and the result true.
        boolean result = false;

        // 既に同意しているかチェック
        String strAgreedVersion = loadPreferences(KEY_AGREED_EULA_VERSION);

        if (strAgreedVersion != null && strAgreedVersion.isEmpty() == false) {
            MyLogger.getInstance().debugLog(10, "DataStore isShowEulaChangeNoticeDialog: eula already agree.");
            //　同意済みの場合は、現在のバージョンに未同意であれば表示
            result = !this.isEulaAgreed();
        }
        else {
            MyLogger.getInstance().debugLog(10, "DataStore isShowEulaChangeNoticeDialog: eula not agree yet.");
            // 同意したことが無い場合は表示しない。
            // 実際に同意したときにバージョンを保存するので、次回の起動判定で通知ダイアログは表示されない。
            result = false;
        }

        MyLogger.getInstance().debugLog(10, "DataStore isShowEulaChangeNoticeDialog: returned " + result);

        return result;
    }

    /**
     * 同意したEulaのバージョンと現在のEulaバージョンが同一かを返却する
     * @return 同一であればtrue。異なればfalse。
     **/
    public boolean isAgreedEulaVersionEqualCurrent(){
        MyLogger.getInstance().debugLog(10, "DataStore isAgreedEulaVersionEqualCurrent: called");

        // 同意したEulaのバージョンを取得
        String strAgreedVersion = loadPreferences(KEY_AGREED_EULA_VERSION);
        // Unlike isEulaAgreed, this needs exact equality, so a stored value above the current one
        // returns false here while isEulaAgreed returns true.
        Integer eulaAgreedVersion = strAgreedVersion.isEmpty() ? 0 : Integer.valueOf(strAgreedVersion);
        int currentEulaVersion = this.getVersionName(EULA_VER);

        MyLogger.getInstance().debugLog(10,
                "DataStore isAgreedEulaVersionEqualCurrent: eulaAgreedVersion was " + eulaAgreedVersion);
        MyLogger.getInstance().debugLog(10,
                "DataStore isAgreedEulaVersionEqualCurrent: currentEulaVersion was " + currentEulaVersion);

        boolean result = false;
        // eulaAgreedVersion is an Integer and currentEulaVersion an int, so == unboxes and
        // compares numbers, not references.
        if (eulaAgreedVersion == currentEulaVersion){
            result = true;
        }

        MyLogger.getInstance().debugLog(10,
                "DataStore isAgreedEulaVersionEqualCurrent: returned " + result);

        return result;
    }

    /** Log同意されているかを確認する
     * @return Log同意していればTrue
    **/
    public Boolean isLogAgreed() {
        // When Constants.isSupportForChinaSpecific is true, every call forces consent to refused.
        // setLogAgreed(false) also records the current version as shown, so
        // isShowLatestLogAgreeDialog returns false afterwards.
        if (Constants.isSupportForChinaSpecific(context)) {
            setLogAgreed(false);
            return false;
        }

        String strAgreedVersion = loadPreferences(KEY_AGREED_LOG_VERSION);
        // A stored 20800 or more counts as agreed against the current 2.8.0, while the refusal
        // value 0 and an absent key both fail.
        Integer logAgreedVersion = strAgreedVersion.isEmpty() ? 0 : Integer.valueOf(strAgreedVersion);
        MyLogger.getInstance().debugLog(10,
                "DataStore isLogAgreed is : " + (logAgreedVersion >= this.getVersionName(LOG_VER)));
        return logAgreedVersion >= this.getVersionName(LOG_VER);
    }

    /**
     * Log同意Keyがあるかを確認する
     * PreferenceからKeyが存在するかを確認する
     * @return あればTrue
     **/
    public Boolean hasLogAgreedKey(){
        // True for a stored refusal (0) as well as for consent, so this separates a dialog never
        // answered from one answered either way.
        return this.hasPreference(KEY_AGREED_LOG_VERSION);
    }

    /**
     * LogのPreferenceを削除する
     */
    public void deleteLogAgreeKey(){
        MyLogger.getInstance().debugLog(10, "DataStore deleteLogAgreeKey: called.");
        // Only the consent value is removed; the shown-version key stays, so
        // isShowLatestLogAgreeDialog gives the same answer as before.
        this.deletePreference(KEY_AGREED_LOG_VERSION);
    }

    /**
     * ロガー同意ダイアログを表示するかどうかを返す。
     * 既に最新のバージョンを表示済みの場合にはfalseを返す。
     * @return 最新のバージョンが存在する場合にtrueを返す。
     */
    public boolean isShowLatestLogAgreeDialog(){

        MyLogger.getInstance().debugLog(10, "DataStore isShowLatestLogAgreeDialog: called.");
        boolean result = false;

        // The dialog is due when the current log version, 20800, exceeds the version recorded when
        // the dialog was last answered. An empty record counts as 0, so a first run returns true.
        String previousLogAgreeVersionStr = loadPreferences(KEY_AGREED_LOG_VERSION_PREVIOUS_SHOW);
        MyLogger.getInstance().debugLog(10, "DataStore isShowLatestLogAgreeDialog: previousLogAgreeVersion was "
                + previousLogAgreeVersionStr);

        int previousLogAgreeVersionInt = 0;
        if (!previousLogAgreeVersionStr.isEmpty()) {
            previousLogAgreeVersionInt = Integer.valueOf(previousLogAgreeVersionStr);
        }else{
            MyLogger.getInstance().debugLog(10, "DataStore isShowLatestLogAgreeDialog: previousLogAgreeVersion was empty, so version was 0.");
        }

        int currentLogAgreeVersion = this.getVersionName(LOG_VER);
        MyLogger.getInstance().debugLog(10, "DataStore isShowLatestLogAgreeDialog: currentLogAgreeVersion was " + currentLogAgreeVersion);


        if(currentLogAgreeVersion > previousLogAgreeVersionInt){
            result = true;
        }else{
            result = false;
        }

        MyLogger.getInstance().debugLog(10, "DataStore isShowLatestLogAgreeDialog: returned " + result);

        return result;

    }

    /** Logが同意されたかを設定する。
     * 表示済みのLog同意バージョンも併せて保存する。
     * @param isLogAgreed : Logが同意されたか否か
     * */
    public void setLogAgreed(Boolean isLogAgreed) {
        // Consent stores the current version, 20800, and refusal stores 0 from
        // LOG_DISAGREE_VERSION. Either way the current version is then recorded as shown, which is
        // the value isShowLatestLogAgreeDialog compares against.
        if (isLogAgreed){
            savePreferences(KEY_AGREED_LOG_VERSION,
                    String.valueOf(this.getVersionName(LOG_VER)));
        }
        else{
            savePreferences(KEY_AGREED_LOG_VERSION,
                    String.valueOf(this.versionNameToAppVersion(LOG_DISAGREE_VERSION)));
        }
        savePreferences(KEY_AGREED_LOG_VERSION_PREVIOUS_SHOW, String.valueOf(this.getVersionName(LOG_VER)));
    }

    /**
     * 位置情報許可が表示されたかの判別を返す
     *
     * @return True：位置情報許可ダイアログを表示済み False：位置情報許可ダイアログは未表示
     */
    public Boolean isLocationPermissionShowed() {
        MyLogger.getInstance().debugLog(10,
                "DataStore isLocationPermissionShowed is : "
                        + loadPreferencesBoolean(KEY_LOCATION_PERMISSION));
        return loadPreferencesBoolean(KEY_LOCATION_PERMISSION);
    }

    /**
     * 位置情報許可が表示されたかの判別を設定する
     *
     * @param showed True：表示した False：未表示
     */
    public void setLocationPermissionShowed(boolean showed) {
        MyLogger.getInstance().debugLog(10,
                "DataStore setLocationPermissionShowed is : " + showed);
        savePreferences(KEY_LOCATION_PERMISSION, showed);
    }

    /**
     * 位置情報許可が初めてアプリ内で表示されたかの判別を返す
     *
     * @return True：位置情報許可ダイアログを初めて表示済み False：位置情報許可ダイアログは初めて未表示
     */
    public Boolean isLocationPermissionFirstShowed() {
        MyLogger.getInstance().debugLog(10,
                "DataStore isLocationPermissionFirstShowed is : "
                        + loadPreferencesBoolean(KEY_LOCATION_PERMISSION_FIRST_SHOWED));
        return loadPreferencesBoolean((KEY_LOCATION_PERMISSION_FIRST_SHOWED));
    }

    /**
     * 位置情報許可が初めてアプリ内で表示されたかの判別を保存する
     */
    public void setLocationPermissionFirstShowed() {
        MyLogger.getInstance().debugLog(10,
                "DataStore setLocationPermissionFirstShowed()");
        // Write-once: after the first true, later calls do nothing, and nothing in this class sets
        // the flag back to false except preferenceDeleteAll clearing the file.
        if (!this.isLocationPermissionFirstShowed()) {
            savePreferences(KEY_LOCATION_PERMISSION_FIRST_SHOWED, true);
        }
    }

    /**
     * Alexa案内が表示されたかの判別を返す
     *
     * @return True：Alexa案内を表示済み False：Alexa案内は未表示
     */
    public Boolean isAlexaGuideShowed() {
        MyLogger.getInstance().debugLog(10,
                "DataStore isLogEverAgreed is : "
                        + loadPreferencesBoolean(KEY_ALEXA_GUIDANCE_SHOWED));
        return loadPreferencesBoolean(KEY_ALEXA_GUIDANCE_SHOWED);
    }

    /**
     * Alexa案内が表示されたかの判別を設定する
     *
     * @param showed True：表示した False：未表示
     */
    public void setAlexaGuideShowed(Boolean showed) {
        if (showed) {
            savePreferences(KEY_ALEXA_GUIDANCE_SHOWED, showed);
        } else {
            savePreferences(KEY_ALEXA_GUIDANCE_SHOWED, showed);
        }
    }

    /**
     * バイスの機種/デバイス型番を取得する
     *
     * @param address Bluetoohアドレス
     * @return バイスの設定値を返す
     */
    public String getmodelID(String address) {
        // Returns the model ID as the decimal string setmodelID stored, or an empty string when
        // none is saved.
        return loadDevicePreferences(address, KEY_MODEL_ID);
    }

    /**
     * Settingに設定したバイスの機種/デバイス型番を保存する
     *
     * @param address Bluetoohアドレス
     * @param value   設定値
     */
    public void setmodelID(String address, Integer value) {
        // Stores the Integer as its decimal string because device fields are kept as strings;
        // existsRegisteredDevice and getLastRegistrationModelId parse it back.
        saveDevicePreferences(address, KEY_MODEL_ID, value.toString());
    }

    /**
     * 新しい機器を追加ボタンの表示の判別を返す
     *
     * @return True：新しい機器を追加ボタンを表示判定 False：新しい機器を追加ボタンを非表示人定
     */
    public Boolean isSerachEnabled() {
        // An absent key reads as false, so the add-device button stays hidden until
        // setSerachEnabled(true) has been called.
        Boolean enable = loadPreferencesBoolean(KEY_AGREED_ENABLE);
        MyLogger.getInstance().debugLog(10,
                "DataStore isSerachEnabled is : " + enable);
        return enable;
    }

    /**
     * 新しい機器を追加ボタンの表示の判別を設定する
     *
     * @param enableFlag True：表示した False：未表示
     */
    public void setSerachEnabled(Boolean enableFlag) {
        savePreferences(KEY_AGREED_ENABLE, enableFlag);
    }

    /**
     * ニックネームを取得(設定
     *
     * @param address Bluetoohアドレス
     * @return ニックネームを返す
     */
    public String getNickname(String address) {
        MyLogger.getInstance().debugLog(10,
                "DataStore getNickname : " + loadDevicePreferences(address, KEY_NICKNAME) );
        return loadDevicePreferences(address, KEY_NICKNAME);
    }

    /**
     * ニックネーム設定
     *
     * @param address  Bluetoohアドレス
     * @param nickName 設定値
     */
    public void setNickname(String address, String nickName) {
        saveDevicePreferences(address, KEY_NICKNAME, nickName);
    }

    /**
     * カラー設定を取得
     *
     * @param address Bluetoohアドレス
     * @return バイスのカラーを返す
     */
    public Constants.DeviceColor getColor(String address) {
        MyLogger.getInstance().debugLog(10,
                "DataStore getColor : " + loadDevicePreferences(address, KEY_COLOR));
        // Constants.getColor turns the stored color name back into a DeviceColor; it is passed an
        // empty string when no color is saved.
        return Constants.getColor(loadDevicePreferences(address, KEY_COLOR));
    }

    /**
     * カラーを設定
     *
     * @param address Bluetoohアドレス
     * @param color   設定値
     */
    public void setColor(String address, Constants.DeviceColor color) {
        saveDevicePreferences(address, KEY_COLOR, color.getColorName());
    }

    /**
     * GPS位置情報を取得
     *
     * @param address Bluetoohアドレス
     * @return GPS位置情報を配列を返す
     */
    public String[] getGpsPosition(String address) {
        // split with limit -1 keeps trailing empty strings, so a stored 35.1,139.2,, yields four
        // elements, the last two empty. Nothing stored yields one empty element.
        String strInfo =loadDevicePreferences(address, KEY_LAST_CONNECT_POSITION);
        String[] gpsArray = strInfo.split(",", -1);
        MyLogger.getInstance().debugLog(10,
                "DataStore getGpsPosition : " + gpsArray );
        return gpsArray;
    }

    /**
     * 保存されたGPS緯度経度情報を確認する
     * @param address Bluetoothアドレス
     * @return 緯度経度が共にある場合は０、緯度のみの場合は１、経度のみの場合は2、なしの場合は-1
     */
    public Integer isGpsDataExists(String address){
        // Reads the value as two pairs, elements 0 and 1 and elements 2 and 3. Example:
        // 35.1,139.2,, has only the first pair filled and returns 1, ,,35.2,139.3 returns 2, and
        // an absent value returns -1.
        String[] gpsArray = this.getGpsPosition(address);

        // A single element, including the one empty string from an absent value, returns -1 before
        // element 1 is read, which would otherwise be out of range.
        if(gpsArray.length == 1){
            MyLogger.getInstance().debugLog(10,
                    "DataStore isGpsDataExists: lenght of gpsArray" +
                            " got from preference was 1, so return no gps location.");
            return -1;
        }

        boolean hasLatPosition = false;
        if (gpsArray[0].equals("") ||gpsArray[1].equals("")) {
            hasLatPosition = false;
        }
        else{
            hasLatPosition = true;
        }
        boolean hasLonPosition = false;
        // The second pair counts only when there are exactly four elements, so a two- or
        // three-element value returns 1 at most.
        if (gpsArray.length == 4 && gpsArray[2].equals("") ==false && gpsArray[3].equals("") ==false){
            hasLonPosition = true;
        }

        if(hasLatPosition == true && hasLonPosition == true){
            return 0;
        }else if(hasLatPosition == true && hasLonPosition == false){
            return 1;
        }else if(hasLatPosition == false && hasLonPosition == true){
            return 2;
        }

    return -1;
    }

    /**
     * GPS位置情報を設定
     *
     * @param address  Bluetoohアドレス
     * @param position 設定値
     */
    public void setGpsPosition(String address, String[] position) {
        MyLogger.getInstance().debugLog(10,
                "DataStore setGpsPosition : " + position );
        // Elements are joined with commas, so an element that itself contains a comma would shift
        // the pairs when getGpsPosition splits the string again.
        String strInfo = TextUtils.join(",", position);
        saveDevicePreferences(address, KEY_LAST_CONNECT_POSITION, strInfo);
    }

    /**
     * GPS接続時間情報を取得
     *
     * @param address Bluetoohアドレス
     * @return GPS接続時間情報を返す
     */
    public String[] getGpsDatetime(String address) {

        String strInfo = loadDevicePreferences(address, KEY_LAST_CONNECT_DATETIME);
        // Split with limit -1 as in getGpsPosition, keeping empty trailing elements; an absent
        // value yields a single empty string.
        String[] datetimeArray = strInfo.split(",", -1);

        return datetimeArray;
    }

    /**
     * GPS接続時間情報を設定
     *
     * @param address  Bluetoohアドレス
     * @param datetime 設定値
     */
    public void setGpsDatetime(String address, String[] datetime) {
        MyLogger.getInstance().debugLog(10,
                "DataStore setGpsDatetime : " + datetime );
        String strInfo = TextUtils.join(",", datetime);
        saveDevicePreferences(address, KEY_LAST_CONNECT_DATETIME, strInfo);
    }

    /**
     * アプリ最前画面状態を設定
     *
     * @param state 状態
     */
    public void setViewState(ViewState.ViewStateEnum state) {
        // The previous state is read only so the change can be logged.
        int before = this.getViewState();
        // Stored as the enum's numeric id in string form, which getViewState parses back.
        savePreferences(KEY_VIEW_STATE, String.valueOf(state.getId()));
        MyLogger.getInstance().debugLog(10,
                "DataStore setViewState is : " + before + " -> " + state.getId());
    }

    /**
     * アプリ最前画面状態を取得
     *
     * @return アプリ最前画面状態を返す
     */
    public int getViewState() {
        String strInfo = loadPreferences(KEY_VIEW_STATE);
        int viewState;
        try {
            // An absent value is an empty string, which fails to parse and falls back to the
            // STATE_NONE id; the stack trace is printed each time.
            viewState = Integer.parseInt(strInfo);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            viewState = ViewState.ViewStateEnum.STATE_NONE.getId();
        }
        MyLogger.getInstance().debugLog(10,
                "DataStore getViewState is : " + viewState);
        return viewState;
    }

    /**
     * ダウンロード済みファームウェアのバージョンを返す
     *
     * @param type 製品タイプ
     * @return ダウンロード済みファームウェアのバージョンを返す
     */
    public String getDownloadedFirmwareVersion(DeviceMmiConstants type) {
        String key;
        String defaultValue = "00.00";

        // Only EAH_AZ70, RZ_S50 and RZ_S30 have their own keys, and any other model returns 00.00
        // without reading preferences; the per-model getters and setters below use the same
        // three-way key choice.
        if (Constants.getModelType(type) == Constants.ModelType.EAH_AZ70) {
            key = KEY_DOWNLOADED_FIRMWARE_VERSION_AZ70;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S50) {
            key = KEY_DOWNLOADED_FIRMWARE_VERSION_RZ50;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S30) {
            key = KEY_DOWNLOADED_FIRMWARE_VERSION_RZ30;
        }
        else {
            return defaultValue;
        }

        String result = loadPreferences(key);

        // A supported model that never stored a version also reads as 00.00.
        if (result.equals("")) {
            result = defaultValue;
        }

        MyLogger.getInstance().debugLog(10,
                "DataStore Downloaded Firmware is : " + result);
        return result;
    }

    /**
     * ダウンロード済みファームウェアのバージョンを設定
     *
     * @param version ダウンロードしたファームウェアのバージョン
     * @param type    製品タイプ
     */
    public void setDownloadedFirmwareVersion(String version, DeviceMmiConstants type) {
        MyLogger.getInstance().debugLog(10,
                "DataStore setDownloadedFirmwareVersion: called "
                + "argument version was " + version + ", model was " + type);
        String key;
        if (Constants.getModelType(type) == Constants.ModelType.EAH_AZ70) {
            key = KEY_DOWNLOADED_FIRMWARE_VERSION_AZ70;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S50) {
            key = KEY_DOWNLOADED_FIRMWARE_VERSION_RZ50;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S30) {
            key = KEY_DOWNLOADED_FIRMWARE_VERSION_RZ30;
        }
        else {
            // Versions for any other model are dropped without writing.
            return;
        }

            MyLogger.getInstance().debugLog(10,
                    "DataStore Downloaded Firmware set : " + version );
            savePreferences(key, version);
    }

    /**
     * ファームウェア状態を取得
     *
     * @param address Bluetoohアドレス
     * @return ファームウェア状態を返す
     */
    public int getFirmwareState(String address) {
        // With no state stored the lookup returns the empty literal. The state is then saved as
        // FIRM_STATE_LATEST, creating the device entry if needed, and the parse below fails on the
        // empty string, so the returned value is that same LATEST id.
        String strInfo = loadDevicePreferences(address, KEY_FIRMWARE_STATE);
        if (strInfo == "") {
            MyLogger.getInstance().debugLog(10,
                    "DataStore Firmware State is '', setting FIRM_STATE_LATEST" );
            setFirmwareState(address, DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_LATEST);
        }

        int state;
        try {
            state = Integer.parseInt(strInfo);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            state = DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_LATEST.getId();
        }

        MyLogger.getInstance().debugLog(10,
                "DataStore Firmware State is : " + state);

        return state;
    }

    /**
     * ファームウェア状態を設定
     *
     * @param address Bluetoohアドレス
     * @param state   ファームウェア状態
     */
    public void setFirmwareState(String address, DeviceFotaLorvevel.FirmwareStateEnum state) {
        MyLogger.getInstance().debugLog(10,
                "DataStore Firmware State set : " + state );
        // Stored as the enum id so getFirmwareState can parse it back into an int.
        saveDevicePreferences(address, KEY_FIRMWARE_STATE, String.valueOf(state.getId()));
    }

    /**
     * ファームウェアプログレス値を取得
     *
     * @param address Bluetoohアドレス
     * @return ファームウェアプログレス値を返す
     */
    public int getFirmwareProgress(String address) {
        String strInfo = loadDevicePreferences(address, KEY_FIRMWARE_PROGRESS);
        int progress;
        try {
            // An absent or non-numeric progress reads as -1.
            progress = Integer.parseInt(strInfo);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            progress = -1;
        }

        MyLogger.getInstance().debugLog(10,
                "DataStore Firmware Progress is : " + progress);

        return progress;
    }

    /**
     * ファームウェアプログレス値を設定
     *
     * @param address  Bluetoohアドレス
     * @param progress ファームウェアプログレス値
     */
    public void setFirmwareProgress(String address, int progress) {
        MyLogger.getInstance().debugLog(10,
                "DataStore Firmware Progress set : " + progress );
        saveDevicePreferences(address, KEY_FIRMWARE_PROGRESS, String.valueOf(progress));
    }

    /**
     * ファームウェアアップデートのデバイスを設定
     *
     * @param address Bluetoohアドレス
     */
    public void setCurrentUpdateDevice(String address) {
        MyLogger.getInstance().debugLog(10,
                "DataStore setCurrentUpdateDevice : " + address );
        // A single top-level value, so only one device address is held as the update target at a
        // time.
        savePreferences(KEY_UPDATE_DEVICE, address);
    }

    /**
     * ファームウェアアップデートのデバイスを取得
     *
     * @return Bluetoohアドレスを返す
     */
    public String getCurrentUpdateDevice() {
        String address = loadPreferences(KEY_UPDATE_DEVICE);
        MyLogger.getInstance().debugLog(10,
                "DataStore getCurrentUpdateDevice : " + address );
        return address;
    }

    /**
     * モードが設定中の判別を返す
     *
     * @return True：設定中 False：未設定
     */
    public Boolean isModeChanging() {
        MyLogger.getInstance().debugLog(10,
                "DataStore isModeChanging is : "
                        + loadPreferencesBoolean(KEY_MODE_CHANGING));
        return loadPreferencesBoolean(KEY_MODE_CHANGING);
    }

    /**
     * モードが設定中かの判別を設定する
     *
     * @param changing True：設定中 False：未設定
     */
    public void setModeChanging(Boolean changing) {
        if (changing) {
            savePreferences(KEY_MODE_CHANGING, changing);
        } else {
            savePreferences(KEY_MODE_CHANGING, changing);
        }
    }

    /**
     * 製品クラウド情報アップロード日を取得する
     *
     * @param address Bluetoohアドレス
     * @return バイスアップロード日を返す
     */
    public String getLastDataUploadDate(String address) {
        MyLogger.getInstance().debugLog(10,
                "DataStore getLastDataUploadDate : " + loadDevicePreferences(address, KEY_DATA_UPLOAD_DATE) );
        return loadDevicePreferences(address, KEY_DATA_UPLOAD_DATE);
    }

    /**
     * 製品クラウド情報アップロード日を設定する
     *
     * @param address Bluetoohアドレス
     * @param date    設定値
     */
    public void setLastDataUploadDate(String address, String date) {
        saveDevicePreferences(address, KEY_DATA_UPLOAD_DATE, date);
    }

    /**
     * FOTA確認日を取得する
     *
     * @param type 製品タイプ
     * @return FOTA確認日を返す
     */
    public String getFotaLastAccessDate(DeviceMmiConstants type) {
        // Returns an empty string both for models without a key and for supported models that
        // never stored a date.
        String key;
        String fotaLastAccessDate = "";

        if (Constants.getModelType(type) == Constants.ModelType.EAH_AZ70) {
            key = KEY_FOTA_LAST_ACCESS_DATE_AZ70;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S50) {
            key = KEY_FOTA_LAST_ACCESS_DATE_RZ50;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S30) {
            key = KEY_FOTA_LAST_ACCESS_DATE_RZ30;
        }
        else {
            return fotaLastAccessDate;
        }

        fotaLastAccessDate = loadPreferences(key);

        MyLogger.getInstance().debugLog(10,
                "DataStore getFotaLastAccessDate() key:" + key + ",date:" + fotaLastAccessDate);

        return fotaLastAccessDate;
    }

    /**
     * FOTA確認日を設定
     *
     * @param type 製品タイプ
     * @param date 設定値
     */
    public void setFotaLastAccessDate(DeviceMmiConstants type, String date) {
        // Dates for any other model are dropped without writing.
        String key;

        if (Constants.getModelType(type) == Constants.ModelType.EAH_AZ70) {
            key = KEY_FOTA_LAST_ACCESS_DATE_AZ70;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S50) {
            key = KEY_FOTA_LAST_ACCESS_DATE_RZ50;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S30) {
            key = KEY_FOTA_LAST_ACCESS_DATE_RZ30;
        }
        else {
            return;
        }

        MyLogger.getInstance().debugLog(10,
                "DataStore setFotaLastAccessDate() key:" + key + ",date:" + date);
        savePreferences(key, date);
    }

    /**
     * 製品の最新ファームウェアバージョンを取得
     *
     * @param type 製品タイプ
     * @return 製品の最新ファームウェアバージョン
     */
    public String getLatestFwVersion(DeviceMmiConstants type) {
        String key;
        String fwVersion = "";

        if (Constants.getModelType(type) == Constants.ModelType.EAH_AZ70) {
            key = KEY_LATEST_FW_VERSION_AZ70;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S50) {
            key = KEY_LATEST_FW_VERSION_RZ50;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S30) {
            key = KEY_LATEST_FW_VERSION_RZ30;
        }
        else {
            return fwVersion;
        }

        fwVersion = loadPreferences(key);

        MyLogger.getInstance().debugLog(10,
                "DataStore getLatestFwVersion() key:" + key + ",latestFwVersion:" + fwVersion);

        return fwVersion;
    }

    /**
     * 製品の最新ファームウェアバージョンを設定
     *
     * @param type    製品タイプ
     * @param version 設定値
     */
    public void setLatestFwVersion(DeviceMmiConstants type, String version) {
        String key;

        if (Constants.getModelType(type) == Constants.ModelType.EAH_AZ70) {
            key = KEY_LATEST_FW_VERSION_AZ70;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S50) {
            key = KEY_LATEST_FW_VERSION_RZ50;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S30) {
            key = KEY_LATEST_FW_VERSION_RZ30;
        }
        else {
            return;
        }

        MyLogger.getInstance().debugLog(10,
                "DataStore setLatestFwVersion() key:" + key + ",latestFwVersion:" + version);
        savePreferences(key, version);
    }

    /**
     * FW配置パスを取得
     *
     * @param type 製品タイプ
     * @return FW配置パス
     */
    public String getDLPath(DeviceMmiConstants type) {
        String key;
        // Unsupported models read as an empty path, as do supported models with nothing stored.
        String path = "";

        if (Constants.getModelType(type) == Constants.ModelType.EAH_AZ70) {
            key = KEY_FW_DL_PATH_AZ70;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S50) {
            key = KEY_FW_DL_PATH_RZ50;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S30) {
            key = KEY_FW_DL_PATH_RZ30;
        }
        else {
            return path;
        }

        path = loadPreferences(key);

        MyLogger.getInstance().debugLog(10,
                "DataStore getDLPath() key:" + key + ",path:" + path);

        return path;
    }

    /**
     * FW配置パスを設定
     *
     * @param type 製品タイプ
     * @param path 設定値
     */
    public void setDLPath(DeviceMmiConstants type, String path) {
        String key;

        if (Constants.getModelType(type) == Constants.ModelType.EAH_AZ70) {
            key = KEY_FW_DL_PATH_AZ70;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S50) {
            key = KEY_FW_DL_PATH_RZ50;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S30) {
            key = KEY_FW_DL_PATH_RZ30;
        }
        else {
            return;
        }

        MyLogger.getInstance().debugLog(10,
                "DataStore setLatestFwVersion() key:" + key + ",path:" + path);
        savePreferences(key, path);
    }

    /**
     * アプリのバージョン確認日を取得
     *
     * @return アプリのバージョン確認日を返す
     */
    public String getAppLastAccessDate() {
        return loadPreferences(KEY_APP_LAST_ACCESS_DATE);
    }

    /**
     * アプリのバージョン確認日を設定
     *
     * @param date 設定値
     */
    public void setAppLastAccessDate(String date) {
        savePreferences(KEY_APP_LAST_ACCESS_DATE, date);
    }

    /**
     * アプリの最新バージョンを取得
     *
     * @return アプリの最新バージョンを返す
     */
    public String getAppLatestVersion() {
        return loadPreferences(KEY_APP_LATEST_VERSION);
    }

    /**
     * アプリの最新バージョンを設定
     *
     * @param version 設定値
     */
    public void setAppLatestVersion(String version) {
        savePreferences(KEY_APP_LATEST_VERSION, version);
    }

    /**
     * Trueだった際はPreferenceをすべて削除してください。
     * @return Preference全削除フラグ
     */
    public boolean getDeleteAllDataStoreFlg(){
       // Returns false again after preferenceDeleteAll, since clearing removes this flag along
       // with every other key.
       return this.loadPreferencesBoolean(keyIsRefreshDataStore);
    }

    /**
     * Preference全削除フラグを設定する
     */
    public void setDeleteAllDataStoreFlg(){
        // Nothing here stores false; the flag disappears only when the whole file is cleared.
        savePreferences(keyIsRefreshDataStore, true);
    }

    /**
     * 次回メンテナンス実施時期を取得
     *
     * @param type 製品タイプ
     * @return 次回メンテナンス実施時期を返す
     */
    public String getMaintenanceDate(DeviceMmiConstants type) {
        String key;
        String date = "";

        if (Constants.getModelType(type) == Constants.ModelType.EAH_AZ70) {
            key = KEY_DEVICE_CARE_DATE_AZ70;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S50) {
            key = KEY_DEVICE_CARE_DATE_RZ50;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S30) {
            key = KEY_DEVICE_CARE_DATE_RZ30;
        }
        else {
            return date;
        }

        date = loadPreferences(key);

        MyLogger.getInstance().debugLog(10,
                "DataStore getMaintenanceDate() key:" + key + ",date:" + date);

        return date;
    }

    /**
     * 次回メンテナンス実施時期を設定
     *
     * @param type 製品タイプ
     * @param date 設定値
     */
    public void setMaintenanceDate(DeviceMmiConstants type, String date) {
        String key;

        if (Constants.getModelType(type) == Constants.ModelType.EAH_AZ70) {
            key = KEY_DEVICE_CARE_DATE_AZ70;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S50) {
            key = KEY_DEVICE_CARE_DATE_RZ50;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S30) {
            key = KEY_DEVICE_CARE_DATE_RZ30;
        }
        else {
            return;
        }

        MyLogger.getInstance().debugLog(10,
                "DataStore setMaintenanceDate() key:" + key + ",date:" + date);
        savePreferences(key, date);
    }

    /**
     * メンテナンスリマインドの判別を返す
     *
     * @param type 製品タイプ
     * @return True：メンテナンスリマインド表示 False：未表示
     */
    public Boolean isMaintenanceReminder(DeviceMmiConstants type) {

        String key;

        if (Constants.getModelType(type) == Constants.ModelType.EAH_AZ70) {
            key = KEY_DEVICE_CARE_SETTING_AZ70;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S50) {
            key = KEY_DEVICE_CARE_SETTING_RZ50;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S30) {
            key = KEY_DEVICE_CARE_SETTING_RZ30;
        }
        else {
            return false;
        }

        // Unlike the other per-model getters, an unsupported model returns false here, while a
        // supported model with nothing saved returns true.
        Boolean isremind = loadPreferencesBooleanInitialTrue(key);
        MyLogger.getInstance().debugLog(10,
                "DataStore isMaintenanceRemind is : " + isremind);
        return isremind;
    }

    /**
     * メンテナンスリマインドの判別を設定する
     *
     * @param type     製品タイプ
     * @param remindOn False：メンテナンスリマインド表示しない True：メンテナンスリマインド表示する
     */
    public void setMaintenanceReminder(DeviceMmiConstants type, Boolean remindOn) {

        String key;

        if (Constants.getModelType(type) == Constants.ModelType.EAH_AZ70) {
            key = KEY_DEVICE_CARE_SETTING_AZ70;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S50) {
            key = KEY_DEVICE_CARE_SETTING_RZ50;
        }
        else if (Constants.getModelType(type) == Constants.ModelType.RZ_S30) {
            key = KEY_DEVICE_CARE_SETTING_RZ30;
        }
        else {
            return;
        }

        savePreferences(key, remindOn);
    }

    /**
     * FW促進ダイアログが表示されたかの判別を返す
     *
     * @param address Bluetoohアドレス
     * @return true：表示済み false：未表示
     */
    public boolean getShowedFwPromoteDialog(String address) {
        String shown = loadDevicePreferences(address, KEY_SHOWED_FW_PROMOTE_DIALOG);
        // Device fields are strings, so the flag is stored as the text true or false; anything
        // else, including an absent value, reads as not shown.
        return Boolean.TRUE.toString().equals(shown);
    }

    /**
     * FW促進ダイアログ表示済みを設定する
     *
     * @param address Bluetoohアドレス
     */
    public void setShowedFwPromoteDialog(String address) {
        saveDevicePreferences(address, KEY_SHOWED_FW_PROMOTE_DIALOG, Boolean.TRUE.toString());
    }

    /**
     * FW促進ダイアログ非表示を設定する
     *
     * @param address Bluetoohアドレス
     */
    public void setNotShownFwPromoteDialog(String address) {
        saveDevicePreferences(address, KEY_SHOWED_FW_PROMOTE_DIALOG, Boolean.FALSE.toString());
    }

    /**
     * Find Meダイアログが表示されたかの判別を返す
     *
     * @param address Bluetoohアドレス
     * @return true：表示済み false：未表示
     */
    public boolean isFindMeShowed(String address) {
        String shown = loadDevicePreferences(address, KEY_SHOWED_FIND_ME);
        return Boolean.TRUE.toString().equals(shown);
    }

    /**
     * Find Meダイアログが表示されたかの判別を設定する
     *
     * @param address Bluetoohアドレス
     * @param shown   True：表示した False：未表示
     */
    public void setFindMeShowed(String address, boolean shown) {
        saveDevicePreferences(address, KEY_SHOWED_FIND_ME, Boolean.valueOf(shown).toString());
    }


    /**
     * Preference値を全て削除する
     */
    public void preferenceDeleteAll() {
        SharedPreferences settings = context.
                getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        // clear removes every key in the file, the devices JSON and consent records included.
        // apply updates the in-memory values at once and writes to disk in the background, unlike
        // the commit used by the other writers.
        settings.edit()
                .clear()
                .apply();
    }


    /**
     * sortを設定。sort未設定のデバイスには、現在の最大sort値を起点とした連番を設定する
     **/
    public void setDevicesSort() {
        // The stored devices value must be non-empty, because JSONObject rejects the empty string
        // an absent key reads as, and that exception is only logged; saveDevicePreferences calls
        // this after it has written the object.
        String strInfo = loadPreferences(KEY_DEVICES);
        try {
            JSONObject json = new JSONObject(strInfo);
            // The first pass finds the largest existing sort value, parsed as an integer and
            // starting from 0; entries holding 0 and 3 give a maximum of 3.
            int sort = 0;

            Iterator<String> deviceids = json.keys();

            while (deviceids.hasNext()) {
                JSONObject deviceinfo = json.getJSONObject(deviceids.next());
                // A sort field that does not parse as an integer throws, which ends the whole
                // method before anything is saved.
                if (deviceinfo.has(KEY_SORT) && sort < Integer.parseInt(deviceinfo.getString(KEY_SORT))) {
                    sort = Integer.parseInt(deviceinfo.getString(KEY_SORT));
                }
            }
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +
                    " setDevicesSort() sort max -> " + sort);

            // The second pass visits the keys again. The counter starts at the maximum and
            // advances once per device visited, whether or not that device already had a value,
            // and a device without one takes the counter's current value. Example: A with 0 and B
            // without, visited in that order, give a maximum of 0; A moves the counter to 1, and B
            // gets 1.
            deviceids = json.keys();
            while (deviceids.hasNext()) {
                String deviceid = deviceids.next();
                JSONObject deviceinfo = json.getJSONObject(deviceid);
                if (!deviceinfo.has(KEY_SORT)) {
                    // put returns the same JSONObject, so the entry is updated in place and put
                    // back under the same address.
                    json.put(deviceid, deviceinfo.put(KEY_SORT, String.valueOf(sort)));
                }
                ++sort;
            }
            // The whole object is written back even when no entry changed.
            savePreferences(KEY_DEVICES, json.toString());
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +
                    " setDevicesSort devices -> " + json.toString());
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +
                    " setDevicesSort Exception -> " + e.getMessage());
        }
    }

    /* 最新登録デバイス */
    public enum DEVICES_SORT {
        /**
         * Order for getSortedList: DESC puts the largest sort value first, ASC the smallest.
         */
        DESC,
        ASC
    }

    /**
     * Returns each device's field object, without its address, ordered by the numeric sort field.
     * If parsing fails the list is empty; if reading an entry fails, the entries collected so far
     * are returned unsorted.
     */
    private List<JSONObject> getSortedList(final DEVICES_SORT sort) {
        List<JSONObject> list = new ArrayList<JSONObject>();

        String strInfo = loadPreferences(KEY_DEVICES);
        try {
            JSONObject json = new JSONObject(strInfo);

            Iterator<String> deviceids = json.keys();
            while (deviceids.hasNext()) {
                JSONObject deviceinfo = json.getJSONObject(deviceids.next());
                list.add(deviceinfo);
            }
            // Collections.sort is stable, so entries that compare equal keep the order in which
            // the keys were visited.
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        // sort値は数値として比較する
                        switch (sort) {
                            case ASC:
                                return Integer.compare(Integer.parseInt(o1.getString(KEY_SORT)),
                                        Integer.parseInt(o2.getString(KEY_SORT)));
                            case DESC:
                                return Integer.compare(Integer.parseInt(o2.getString(KEY_SORT)),
                                        Integer.parseInt(o1.getString(KEY_SORT)));
                            default:
                                return Integer.compare(Integer.parseInt(o2.getString(KEY_SORT)),
                                        Integer.parseInt(o1.getString(KEY_SORT)));
                        }
                    } catch (Exception e) {
                        // An entry lacking a sort field, or holding a non-number, is reported as
                        // equal to whatever it is compared with instead of failing the sort.
                        return 0;
                    }
                }
            });
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +
                    " getSortedList Exception -> " + e.getMessage());
        }
        return list;
    }


    /**
     * 最新登録デバイスの機種名を取得
     **/
    public String getLastRegistrationModelId() {
        // Walks the devices from the highest sort value down and returns the display name of the
        // first one with a model ID, found through the Constants lookups and a string resource.
        // Any failure, such as a non-numeric model ID, returns an empty string.
        String strMessage = "";
        try {
            List<JSONObject> deviceinfoList = getSortedList(DEVICES_SORT.DESC);
            // Entries without a model ID are skipped, so a device saved with only a nickname does
            // not stop the search.
            for (int i = 0; i < deviceinfoList.size(); i++) {
                if (deviceinfoList.get(i).has(KEY_MODEL_ID)) {
                    DeviceMmiConstants deviceMmiConstants = Constants.convertModelIDtoConstants(Integer.parseInt(deviceinfoList.get(i).getString(KEY_MODEL_ID)));
                    return context.getString(Constants.getDeviceModel(deviceMmiConstants).getResourceId());
                }
            }
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +
                    " getLastRegistrationModelId Exception -> " + e.getMessage());
        }
        return strMessage;
    }

    /**
     * トラブルメニュー表示許可の情報を保持
     * trueの場合は表示、falseの場合は非表示
     **/
    public void setTroubleContentAllow(String value) {
        // Stored as a string, not a boolean, and an absent value reads as empty, so readers
        // compare against the text that was saved.
        savePreferences(KEY_TROUBLE_MENU_ALLOW, value);
    }

    /**
     * トラブルメニュー表示許可の情報の取得
     * trueの場合は表示、falseの場合は非表示
     *
     * @return data
     */
    public String getTroubleContentAllow() {
        return loadPreferences(KEY_TROUBLE_MENU_ALLOW);
    }

    /**
     * UUID の情報を保持
     **/
    public void setUUID(String value) {
        savePreferences(KEY_UUID, value);
    }

    /**
     * UUID の情報を取得
     *
     * @return data
     */
    public String getUUID() {
        return loadPreferences(KEY_UUID);
    }

    /**
     * デバイストークン の情報を保持
     *
     * @param value
     */
    public void setDeviceToken(String value) {
        savePreferences(KEY_DEVICE_TOKEN, value);
    }

    /**
     * デバイストークン の情報を取得
     *
     * @return data
     */
    public String getDeviceToken() {
        return loadPreferences(KEY_DEVICE_TOKEN);
    }

    /**
     * トーストの表示状態を保持
     * true:すでに出したので表示しない false:これから表示する。
     */
    public void setToastDisplay(boolean value) {
        savePreferences(KEY_TOAST_DISPLAY, value);
    }

    /**
     * トーストの表示状態を取得
     * true:すでに出したので表示しない false:これから表示する。
     *
     * @return data
     */
    public boolean getToastDisplay() {
        return loadPreferencesBoolean(KEY_TOAST_DISPLAY);
    }

    /**
     * EulaUuidを取得する
     * @return 保存したUUID。未保存の際は空のStringを返す。
     */
    public String getEulaAgreeUuid() {
        MyLogger.getInstance().debugLog(10, "DataStore getEulaAgreeUuid: called");

        String uuid = loadPreferences(KEY_EULA_AGREE_UUID);

        MyLogger.getInstance().debugLog(10,
                "DataStore getEulaAgreeUuid: returned uuid " + uuid);

        return uuid;
    }

    /**
     * EulaUuidを保存する。既に保存済みの場合は上書きしない。
     * @param uuid 保存するUUID。
     */
    public void setEulaAgreeUuid(String uuid) {
        MyLogger.getInstance().debugLog(10,
                "DataStore setEulaAgreeUuid: called argument was " + uuid);

        // 既にUUIDがある場合は、常に元のUUIDを保持しておく。
        String savedUuid = this.getEulaAgreeUuid();

        // If the first call stores an empty argument, the value stays empty, so a later call can
        // still replace it.
        if (savedUuid.isEmpty()) {
            savePreferences(KEY_EULA_AGREE_UUID, uuid);
        }
        else{
            MyLogger.getInstance().debugLog(30,
                    "DataStore setEulaAgreeUuid: uid was already set.");
        }

    }

    /**
     * Eulaの同意にて失敗をしたかを取得する
     * @return 失敗していたらtrue。失敗していなければfalse。
     */
    public boolean getEulaAgreeFailed() {
        MyLogger.getInstance().debugLog(10, "DataStore getEulaAgreeFailed: called.");

        boolean isFailed = loadPreferencesBoolean(KEY_EULA_AGREE_FAILED);
        MyLogger.getInstance().debugLog(10,
                "DataStore getEulaAgreeFailed: returned isFailed " + isFailed);

        return isFailed;
    }

    /**
     * Eulaの同意時の失敗をPreferenceに保存する
     * @param isFailed 失敗した場合はtrue。成功した場合はfalse。
     */
    public void setEulaAgreeFailed(boolean isFailed) {
        MyLogger.getInstance().debugLog(10,
                "DataStore setEulaAgreeUuid: called argument was " + isFailed);

        savePreferences(KEY_EULA_AGREE_FAILED, isFailed);

    }

    /**
     * Preferenceに設定された、プライバシーポリシーの同意状態を返す。
     * @return 同意されていればtrue。同意されていなければfalse。
     */
    public boolean isPrivacyPolicyAgreed(){
        MyLogger.getInstance().debugLog(10, "DataStore isPrivacyPolicyAgreed:");
        boolean isPpAgreed = loadPreferencesBoolean(KEY_IS_AGREED_PRIVACY_POLICY);
        MyLogger.getInstance().debugLog(10,
                "DataStore isPrivacyPolicyAgreed: returned was " + isPpAgreed);
        return isPpAgreed;
    }

    /**
     * プライバシーポリシーを同意した際に同意ステータスをDataStoreに保存する。
     * @param isAgreed 同意した際はtrue。
     */
    public void setPrivacyPolicyAgree(boolean isAgreed){

        MyLogger.getInstance().debugLog(10,
                "DataStore setPrivacyPolicyAgree: " + "argument was  " + isAgreed);

        // The current privacy version, 2.8.6 or 20806, is recorded whether isAgreed is true or
        // false, so isHigherNowPrivacyPolicyVersion then returns false until that fixed string
        // changes.
        savePreferences(KEY_IS_AGREED_PRIVACY_POLICY, isAgreed);
        savePreferences(KEY_PRE_PRIVACY_POLICY_VERSION, String.valueOf(this.getVersionName(PRIVACY_VER)));
    }

    /**
     * プライバシーポリシーの同意を保持しているKeyがPrefeneceに存在しているかを確認する。
     * @return Keyが存在していればtrue。
     */
    public boolean hasPrivacyPolicyAgreeKey(){
        MyLogger.getInstance().debugLog(10, "DataStore hasPrivacyPolicyAgreeKey:");
        // setPrivacyPolicyAgree writes the flag and the version together, so a true result here
        // also means isHigherNowPrivacyPolicyVersion will find a stored version.
        boolean existsKey = hasPreference(KEY_IS_AGREED_PRIVACY_POLICY);
        MyLogger.getInstance().debugLog(10,
                "DataStore hasPrivacyPolicyAgreeKey: returned " + existsKey);
        return existsKey;
    }

    /**
     * 新規評価開始　電話番号
     *
     * @param value
     */
    public void setPhoneCountry(String value) {
        savePreferences(KEY_PHONE_COUNTRY, value);
    }

    /**
     * 新規評価開始　電話番号を取得
     *
     * @return data
     */
    public String getPhoneCountry() {
        return loadPreferences(KEY_PHONE_COUNTRY);
    }

    /**
     * 新規評価開始　Filterポリシー
     *
     * @param value
     */
    public void setFilterPolicy(String value) {
        savePreferences(KEY_FILTER_POLICY, value);
    }

    /**
     * 新規評価開始　Filterポリシーを取得
     *
     * @return data
     */
    public String getFilterPolicy() {
        return loadPreferences(KEY_FILTER_POLICY);
    }

    /**
     * 新規評価開始　モバイル情報
     *
     * @param value
     */
    public void setMobileInfo(String value) {
        savePreferences(KEY_MOBILE_INFO, value);
    }

    /**
     * 新規評価開始　モバイル情報を取得
     *
     * @return data
     */
    public String getMobileInfo() {
        return loadPreferences(KEY_MOBILE_INFO);
    }

    /**
     * 新規評価開始　デバイス情報
     *
     * @param value
     */
    public void setDeviceInfo(String value) {
        savePreferences(KEY_DEVICE_INFO, value);
    }

    /**
     * 新規評価開始　デバイス情報を取得
     *
     * @return data
     */
    public String getDeviceInfo() {
        return loadPreferences(KEY_DEVICE_INFO);
    }

    /**
     * 新規評価開始　AppEndpointArn
     *
     * @param value
     */
    public void setAppEndpointArn(String value) {
        savePreferences(KEY_APPENDPOINT_ARN, value);
    }

    /**
     * 新規評価開始　AppEndpointArnを取得
     *
     * @return data
     */
    public String getAppEndpointArn() {
        return loadPreferences(KEY_APPENDPOINT_ARN);
    }

    /**
     * 新規評価開始　Subscription
     *
     * @param value
     */
    public void setSubscriptionArn(String value) {
        savePreferences(KEY_SUBSCRIPTION_ARN, value);
    }

    /**
     * 新規評価開始　Subscriptionを取得
     *
     * @return data
     */
    public String getSubscriptionArn() {
        return loadPreferences(KEY_SUBSCRIPTION_ARN);
    }

    /**
     * 新規評価開始　評価誘導データ
     *
     * @param value
     */
    public void setEvaluationInduction(boolean value) {
        savePreferences(KEY_EVALUATION_INDUCTION, value);
    }

    /**
     * 新規評価開始　評価誘導データを取得
     *
     * @return data
     */
    public boolean getEvaluationInduction() {
        // An absent value reads as true, so evaluation induction counts as on until false is
        // saved.
        return loadPreferencesBooleanInitialTrue((KEY_EVALUATION_INDUCTION));
    }

    /**
     * お知らせ既読情報保存
     * @param value
     */
    public void setNoticeList(String noticeId, String value) {
        //最後のスペースを消して、余計なデータを削除
        savePreferences(KEY_NOTICE_LIST + noticeId.trim(), value);
    }

    /**
     * お知らせ既読情報取得
     */
    public String getNoticeList(String noticeId) {
        // Uses the same prefix-plus-trimmed-id key as setNoticeList, so " 12 " and "12" both map
        // to KeyNoticeList12; an id never saved reads as empty.
        return loadPreferences(KEY_NOTICE_LIST + noticeId.trim());
    }

    /**
     * 保存されたプライバシーポリシーのバージョンよりも現バージョンが高いか否かを返す。
     * @return 高ければtrue。低いor同値ならばfalse。
     */
    public boolean isHigherNowPrivacyPolicyVersion(){

        MyLogger.getInstance().debugLog(10,
                "DataStore isHigherNowPrivacyPolicyVersion:");
        // An empty stored version, meaning setPrivacyPolicyAgree never ran, makes Integer.valueOf
        // throw NumberFormatException, which reaches the caller; hasPrivacyPolicyAgreeKey tells
        // whether a version is stored.
        Integer prevPrivacyPolicyVersion = Integer.valueOf(
                loadPreferences(KEY_PRE_PRIVACY_POLICY_VERSION));
        // The int goes to a string and back only to obtain an Integer.
        Integer nowPrivacyPolicyVersion = Integer.valueOf(
                String.valueOf(this.getVersionName(PRIVACY_VER)));
        MyLogger.getInstance().debugLog(10,
                "DataStore isHigherNowPrivacyPolicyVersion:　prevPrivacyPolicyVersion was "
                        + prevPrivacyPolicyVersion);
        MyLogger.getInstance().debugLog(10,
                "DataStore isHigherNowPrivacyPolicyVersion:　nowPrivacyPolicyVersion was "
                        + nowPrivacyPolicyVersion );

        // Comparing two Integers with < unboxes them, so stored 20800 against current 20806 gives
        // true and equal values give false.
        return prevPrivacyPolicyVersion < nowPrivacyPolicyVersion;
    }

    /**
     * 登録済みデバイスが存在するかを確認する。
     * @return trueの場合は存在する。falseの場合は存在しない。
     */
    public boolean existsRegisteredDevice(){

        MyLogger.getInstance().debugLog(10,
                this.getClass().getSimpleName() + "existsRegisteredDevice:");

        boolean result = false;

        // A device counts as registered only when it has a non-empty nickname, and the first such
        // device ends the loop.
        List<String> savedDeviceBdAddressList = this.getDeviceBdAddressList();
        for(String bdAddress : savedDeviceBdAddressList){
            String savedNickName = this.getNickname(bdAddress);
            if (savedNickName.isEmpty() == false){
                // The model ID of that device is parsed and converted before true is returned; a
                // missing or non-numeric ID throws NumberFormatException out of this method.
                int deviceModelId = Integer.parseInt(this.getmodelID(bdAddress));
                Constants.convertModelIDtoConstants(deviceModelId);
                 result = true;
                 break;
            }
        }

        MyLogger.getInstance().debugLog(10,
                this.getClass().getSimpleName() + "existsRegisteredDevice: return " + result);
        return result;
    }

    /**
     * Bluetooth接続パーミッションが表示されたかの判別を返す
     *
     * @return True：Bluetooth接続パーミッションダイアログを表示済み False：Bluetooth接続パーミッションダイアログは未表示
     */
    public boolean isBluetoothConnectPermissionShowed() {
        MyLogger.getInstance().debugLog(10,
                "DataStore isBluetoothConnectPermissionShowed is : "
                        + loadPreferencesBoolean(KEY_BLUETOOTH_CONNECT_PERMISSION));
        return loadPreferencesBoolean(KEY_BLUETOOTH_CONNECT_PERMISSION);
    }

    /**
     * Bluetooth接続パーミッションが表示されたかの判別を設定する
     *
     * @param showed True：表示した False：未表示
     */
    public void setBluetoothConnectPermissionShowed(boolean showed) {
        MyLogger.getInstance().debugLog(10,
                "DataStore setBluetoothConnectPermissionShowed is : " + showed);
        savePreferences(KEY_BLUETOOTH_CONNECT_PERMISSION, showed);
    }

    /**
     * Bluetooth接続パーミッションが初めてアプリ内で表示されたかの判別を返す
     *
     * @return True：Bluetooth接続パーミッションダイアログが初めて表示された False：Bluetooth接続パーミッションダイアログは初めて表示されていない
     */
    public boolean isBluetoothConnectPermissionFirstShowed() {
        MyLogger.getInstance().debugLog(10,
                "DataStore isBluetoothConnectPermissionFirstShowed is : "
                        + loadPreferencesBoolean(KEY_BLUETOOTH_CONNECT_PERMISSION_FIRST_SHOWED));
        return loadPreferencesBoolean((KEY_BLUETOOTH_CONNECT_PERMISSION_FIRST_SHOWED));
    }

    /**
     * Bluetooth接続パーミッションが初めてアプリ内で表示されたかの判別を保存する
     */
    public void setBluetoothConnectPermissionFirstShowed() {
        MyLogger.getInstance().debugLog(10,
                "DataStore setBluetoothConnectPermissionFirstShowed()");
        // Write-once in the same way as setLocationPermissionFirstShowed.
        if (!this.isBluetoothConnectPermissionFirstShowed()) {
            savePreferences(KEY_BLUETOOTH_CONNECT_PERMISSION_FIRST_SHOWED, true);
        }
    }


    /**
     * 通知許可が初めてアプリ内で表示されたかの判別を返す
     *
     * @return True：通知許可ダイアログが初めて表示された False：通知許可ダイアログは初めて表示されていない
     */
    public boolean isNotificationPermissionFirstShowed() {
        MyLogger.getInstance().debugLog(10,
                "DataStore isNotificationPermissionFirstShowed is : "
                        + loadPreferencesBoolean(kEY_NOTIFICATION_PERMISSION_FIRST_SHOWED));
        return loadPreferencesBoolean((kEY_NOTIFICATION_PERMISSION_FIRST_SHOWED));
    }

    /**
     * 通知許可が初めてアプリ内で表示されたかの判別を保存する
     */
    public void setNotificationPermissionFirstShowed(boolean value) {
        MyLogger.getInstance().debugLog(10,
                "DataStore setNotificationPermissionFirstShowed()");
        // Unlike the location and Bluetooth first-shown setters, this stores whatever value it is
        // given, so the flag can be set back to false.
        savePreferences(kEY_NOTIFICATION_PERMISSION_FIRST_SHOWED, value);
    }

    /**
     * 通知許可が表示されたかの判別を返す
     *
     * @return True：通知許可ダイアログを表示済み False：通知許可ダイアログは未表示
     */
    public boolean isNotificationPermissionShowed() {
        MyLogger.getInstance().debugLog(10,
                "DataStore isNotificationPermissionShowed is : "
                        + loadPreferencesBoolean(kEY_NOTIFICATION_PERMISSION_SHOWED));
        return loadPreferencesBoolean((kEY_NOTIFICATION_PERMISSION_SHOWED));
    }

    /**
     * 通知許可が表示されたかの判別を保存する
     */
    public void setNotificationPermissionShowed(boolean value) {
        MyLogger.getInstance().debugLog(10,
                "DataStore setNotificationPermissionShowed()");
        savePreferences(kEY_NOTIFICATION_PERMISSION_SHOWED, value);
    }

}
