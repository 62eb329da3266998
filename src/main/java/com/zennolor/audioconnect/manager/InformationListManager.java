/*
 * Keeps a per-model list of notices as a JSON array string in DataStore, and decides which of them
 * each screen shows. Entries come from two sources. noticeListRegist merges a server response into
 * the stored list. getInformationFromApp, noticeAppRegist and noticeAppDelete maintain notices the
 * app raises itself, such as the firmware update notice. Every mutating method loads the whole
 * stored string, edits it and writes the whole array back. getNoticeList and getNoticeCount read
 * it through the shared isIncludeNotice filter, and the show methods open the list screen, a
 * browser page or the firmware update dialogs.
 */
package com.zennolor.audioconnect.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.FirmwareUpdateDialogFragment;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.view.InformationListActivity;
import com.zennolor.audioconnect.ui.view.InformationListItem;
import com.zennolor.audioconnect.util.CommonUtil;
import com.zennolor.audioconnect.util.MyLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせ一覧管理
 */
public class InformationListManager {

    /**
     * Constant names are used verbatim via name() as the keys of each stored JSON object. Renaming
     * a constant changes the key that is written and read, so entries already stored under the old
     * name can no longer be read.
     */
    enum NoticeInfo {
        priority,
        readFlag,
        infoAcqSrc,
        noticeId,
        noticeTitle,
        infoUrl,
        releaseStartAt,
        releaseEndAt
    }

    /**
     * These values go into the priority key. The list sorts them ascending within the same read
     * state, so READY_UPDATE (1) appears before NOTIFICATION_SERVER (5), which every newly added
     * server notice receives.
     */
    public enum Priority {
        READY_UPDATE(1),
        WITH_UPDATE(2),
        NEW_FIRMWARE(3),
        VOICE_GUIDANCE(4),
        NOTIFICATION_SERVER(5),
        FUNCTION_SEARCH_HEADPHONE(6),
        QUESTIONNAIRE(7),
        ;

        private final int priority;

        Priority(int id) {
            priority = id;
        }

        public int getPriority() {
            return priority;
        }

    }

    /**
     * Ids the app assigns to its own notices (infoAcqSrc = 1). Server notices carry their own ids
     * in the same noticeId key, so an id is only unique together with its source.
     */
    public enum NoticeIdFromApp {
        APP_UPDATE(1),
        FW_UPDATE(2),
        VOICE_GUIDANCE(3),
        FIND_ME(4);

        private final int noticeId;

        NoticeIdFromApp(int id) {
            noticeId = id;
        }

        public int getNoticeId() {
            return noticeId;
        }

        /**
         * Linear lookup by numeric id that returns null for any id without a constant, for example
         * 9. This int overload sits beside the String valueOf that every enum has.
         */
        public static NoticeIdFromApp valueOf(int noticeId) {
            for (NoticeIdFromApp item : values()) {
                if (item.getNoticeId() == noticeId) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Created lazily by getInstance on first use. The constructor is public too, so other
     * instances can exist beside it.
     */
    private static InformationListManager instance;
    /**
     * Intent extra keys for the list screen; showInformationList writes tranId and the model name
     * under them.
     */
    public final String TRAN_ID = "TRAN_ID";
    public final String MODEL_CD = "MODEL_CD";
    /**
     * tranId values. In isIncludeNotice, 1 selects the main screen filter and 2 the settings
     * filter; any other value lets every entry through.
     */
    public final int TRAN_ID_MAIN = 1;
    public final int TRAN_ID_SETTING = 2;
    /**
     * Stored readFlag values. Because unread is 0 and read is 1, the ascending sort in
     * noticeListSort puts unread entries first.
     */
    public final int READ_FLAG = 1;
    public final int UNREAD_FLAG = 0;
    /**
     * Stored infoAcqSrc values: 0 marks entries from the server response and 1 entries raised by
     * the app. Only server entries are checked against their release window.
     */
    public final int INFO_ACQ_SERVER = 0;
    public final int INFO_ACQ_APP = 1;

    /**
     * FW Fota
     */
    private FotaManager fotaManager;
    private static final String NEW_LINE_CHARACTER = System.getProperty("line.separator");

    /**
     * Creates the instance on the first call; later calls return the same object. The observers
     * and the fotaManager field used by showFwUpdate belong to that instance.
     */
    public static InformationListManager getInstance() {
        if (instance == null) {
            instance = new InformationListManager();
        }
        return instance;
    }

    public InformationListManager() {
    }

    /**
     * DataStoreに登録されている通知情報のリストを取得する。
     *
     * @param context   コンテキスト
     * @param tranId    起動元ID (1...メイン接続　2...設定機器接続)
     * @param modelName 接続対象のModelName
     * @return list     通知リスト
     */
    public ArrayList<InformationListItem> getNoticeList(Context context,
                                                        int tranId,
                                                        String modelName) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                + " getNoticeList"
                + " tranId = " + tranId
                + " modelCd = " + modelName);
        // Loads the stored JSON string for this model; an empty string is treated as an empty list
        // below.
        DataStore dataStore = new DataStore(context);
        String jsonStr = dataStore.getNoticeList(modelName);
        ArrayList<InformationListItem> list = new ArrayList<InformationListItem>();
        try {
            // Sorting first means the returned items are already in display order: unread before
            // read, then priority ascending. If the stored string does not parse, noticeListSort
            // returns "[]" and the list comes back empty.
            jsonStr = noticeListSort(jsonStr);
            JSONArray json = jsonStr.isEmpty() ? new JSONArray() : new JSONArray(jsonStr);
            for (int i = 0; i < json.length(); i++) {
                JSONObject data = json.getJSONObject(i);
                InformationListItem item = new InformationListItem();
                int readFlag = data.getInt(NoticeInfo.readFlag.name());
                int infoAcqSrc = data.getInt(NoticeInfo.infoAcqSrc.name());
                int noticeId = data.getInt(NoticeInfo.noticeId.name());
                String noticeTitle = data.getString(NoticeInfo.noticeTitle.name());
                String infoUrl = data.getString(NoticeInfo.infoUrl.name());
                String releaseStartAt = data.getString(NoticeInfo.releaseStartAt.name());
                String releaseEndAt = data.getString(NoticeInfo.releaseEndAt.name());
                // getNoticeCount uses the same filter, so its count matches the size of this list
                // for the same tranId and model. Items keep read flag, source, id, title and URL,
                // but not priority or the release window.
                if (isIncludeNotice(tranId, infoAcqSrc, noticeId, readFlag, releaseStartAt, releaseEndAt)) {
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                            + " getNoticeList"
                            + " Inclued"
                            + " id = " + noticeId + " title = " + noticeTitle);
                    item.setReadFlag(readFlag);
                    item.setInfoAcqSrc(infoAcqSrc);
                    item.setNoticeId(noticeId);
                    item.setNoticeTitle(noticeTitle);
                    item.setInfoUrl(infoUrl);
                    list.add(item);
                } else {
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                            + " getNoticeList"
                            + " Exclued"
                            + " id = " + noticeId + " title = " + noticeTitle);
                }
            }
        } catch (JSONException e) {
            // A missing or mistyped key in any entry ends the loop here. Items added before that
            // entry are still returned.
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                    + " getNoticeList: "
                    + e.getMessage());
        }

        return list;
    }

    /**
     * Returns a sorted copy of the stored array as a string. Example: entries (readFlag 0,
     * priority 5), (readFlag 1, priority 1) and (readFlag 0, priority 3) come out as (0, 3), (0,
     * 5), (1, 1). On a parse failure the returned string is "[]".
     */
    private String noticeListSort(String src) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeListSort"
                + " noticeList " + src);
        JSONArray ret = new JSONArray();
        try {
            List<JSONObject> list = new ArrayList<JSONObject>();
            // An empty stored string is mapped to an empty array without parsing, so a model with
            // no stored list sorts to "[]".
            JSONArray array = src.isEmpty() ? new JSONArray() : new JSONArray(src);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }

            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    int readFlg_ = 0;
                    int readFlg2 = 0;
                    int prio_ = 0;
                    int prio2 = 0;
                    try {
                        // A missing key throws JSONException, which the catch below only logs.
                        // That value and any not yet read stay at 0, so such a pair compares as
                        // unread with priority 0.
                        readFlg_ = (int) lhs.get(NoticeInfo.readFlag.name());
                        readFlg2 = (int) rhs.get(NoticeInfo.readFlag.name());
                        prio_ = (int) lhs.get(NoticeInfo.priority.name());
                        prio2 = (int) rhs.get(NoticeInfo.priority.name());
                    } catch (JSONException e) {
                        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeListSort: "
                                + e.getMessage());
                    }

                    // 未読を先に、同じ既読状態なら優先度の昇順
                    int ret;
                    // readFlag decides first. Priority is compared only when both entries share
                    // the same read state.
                    if (0 == (ret = ((Integer) readFlg_).compareTo(readFlg2))) {
                        ret = ((Integer) prio_).compareTo(prio2);
                    }

                    return ret;
                }
            });

            // list holds the same objects as array, now reordered, so the loop bound can use
            // array.length().
            for (int i = 0; i < array.length(); i++) {
                ret.put(list.get(i));
            }
        } catch (JSONException e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeListSort: "
                    + e.getMessage());
        }
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeListSort"
                + " return = " + ret.toString());

        // Returned as a string because getNoticeList parses the result back into a JSONArray.
        return ret.toString();
    }

    /**
     * DataStoreに登録されている機器ごとのお知らせのリストをチェックし、表示対象のものをカウントする。
     *
     * @param context   コンテキスト
     * @param tranId    起動元ID (1...メイン接続　2...設定機器接続)
     * @param modelName 接続対象のModelName
     * @return count    表示対象のお知らせ件数
     */
    public int getNoticeCount(Context context, int tranId, String modelName) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                + " getNoticeCount"
                + " tranId = " + tranId
                + " modelCd = " + modelName);
        // Same source and filter as getNoticeList, but without sorting, since only the number
        // matters.
        DataStore dataStore = new DataStore(context);
        String jsonStr = dataStore.getNoticeList(modelName);
        int count = 0;
        try {
            JSONArray json = jsonStr.isEmpty() ? new JSONArray() : new JSONArray(jsonStr);
            for (int i = 0; i < json.length(); i++) {
                JSONObject data = json.getJSONObject(i);
                int readFlag = data.getInt(NoticeInfo.readFlag.name());
                int infoAcqSrc = data.getInt(NoticeInfo.infoAcqSrc.name());
                int noticeId = data.getInt(NoticeInfo.noticeId.name());
                String releaseStartAt = data.getString(NoticeInfo.releaseStartAt.name());
                String releaseEndAt = data.getString(NoticeInfo.releaseEndAt.name());
                // Counting stops at the first entry with a missing key, and the count reached so
                // far is returned.
                if (isIncludeNotice(tranId, infoAcqSrc, noticeId, readFlag, releaseStartAt, releaseEndAt)) {
                    count++;
                }
            }
        } catch (JSONException e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getNoticeCount: "
                    + e.getMessage());
        }

        return count;
    }

    /**
     * Compares now with a notice's release window, both read as yyyy-MM-dd HH:mm:ss in UTC.
     * Returns -1 when the window has not started, 1 when it has ended and 0 when now is inside it.
     * Boundaries count as inside: now equal to start or to end yields 0. If any string fails to
     * parse, including the empty strings stored for app notices, the result is 0.
     */
    private int isNoticeEnabled(String releaseStartAt,
                                 String releaseEndAt) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                + " isNoticeEnabled"
                + " releaseStartAt = " + releaseStartAt
                + " releaseEndAt = " + releaseEndAt);
        // The pattern has no fraction field, so window times are compared at whole-second
        // precision.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        int ret = 0;
        try {
            // Now is formatted and parsed back with the same UTC pattern. This drops milliseconds,
            // so it compares on the same second scale as the stored strings.
            Date nowAt = sdf.parse(sdf.format(new Date()));
            Date startAt = sdf.parse(releaseStartAt);
            Date endAt = sdf.parse(releaseEndAt);
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                    + " isNoticeEnabled"
                    + " nowAt = " + nowAt.toString());
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                    + " isNoticeEnabled"
                    + " startAt = " + startAt.toString());
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                    + " isNoticeEnabled"
                    + " endAt = " + endAt.toString());
            // The start check comes first, so a window whose start is still ahead returns -1 even
            // if its end already lies in the past.
            int after = nowAt.compareTo(startAt);
            int before = endAt.compareTo(nowAt);
            if (after < 0) {
                // 表示期間が未来のため対象外
                ret = -1;
            } else if(before < 0) {
                // 表示期間が期限切れのため削除対象
                ret = 1;
            }
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                    + " isNoticeEnabled"
                    + " res = " + ret
                    + " nowAt = " + nowAt);
        } catch (ParseException e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " isNoticeEnabled: "
                    + e.getMessage());
        }
        return ret;
    }

    /**
     * Main screen (TRAN_ID_MAIN): only unread entries pass, and server entries whose window has
     * not started are dropped. Settings screen: server entries
     * outside their window are dropped and everything else passes, whether read or not. Any other
     * tranId passes everything. Every noticeId reaches include = true in both switches.
     */
    private boolean isIncludeNotice(int tranId,
                                    int infoAcqSrc,
                                    int noticeId,
                                    int readFlag,
                                    String releaseStartAt,
                                    String releaseEndAt) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                + " isIncludeNotice :"
                + " tranId = " + tranId
                + " infoAcqSrc = " + infoAcqSrc
                + " noticeId = " + noticeId
                + " readFlag = " + readFlag);
        boolean include = false;
        // Main screen: only -1 excludes a server entry here. A server notice that has expired but
        // has not yet been pruned by noticeListRegist (result 1) therefore still shows while
        // unread.
        if (tranId == getInstance().TRAN_ID_MAIN) {
            // 既読かどうかの判定
            if (readFlag == READ_FLAG
                    || (INFO_ACQ_SERVER == infoAcqSrc && -1 == isNoticeEnabled(releaseStartAt, releaseEndAt))) {
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                        + " getNoticeList"
                        + " Exclusion"
                        + " id = " + noticeId);
                include = false;
            } else {
                // お知らせIDから判定
                switch (noticeId) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    default:
                        include = true;
                        break;
                }
            }
        } else if (tranId == TRAN_ID_SETTING) {
            // Settings screen: server entries are dropped for both -1 and 1, so only those inside
            // their window remain. Read state is not checked here; for example, a read server
            // notice inside its window is listed.
            if (INFO_ACQ_SERVER == infoAcqSrc
                    && 0 != isNoticeEnabled(releaseStartAt, releaseEndAt)) {
                // 公開期間の判定
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName()
                        + " getNoticeList"
                        + " Exclusion"
                        + " id = " + noticeId);
                include = false;
            } else {
                // お知らせIDから判定
                switch (noticeId) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    default:
                        include = true;
                        break;
                }
            }
        } else {
            // Any tranId other than 1 or 2 includes every entry, regardless of read state or
            // window.
            include = true;
        }
        // Runs after either screen's decision and can only turn it to true: an app notice with id
        // 2 (FW_UPDATE) is listed even when read. Example: tranId 1, readFlag 1, infoAcqSrc 1,
        // noticeId 2 is first excluded as read, then included here.
        if (INFO_ACQ_APP == infoAcqSrc) {
            // 取得元から判定
            NoticeIdFromApp noticeIdFromApp = NoticeIdFromApp.valueOf(noticeId);
            // An unknown app id gives null from valueOf and keeps the earlier decision.
            if (noticeIdFromApp!=null) {
                switch (noticeIdFromApp) {
                    case FW_UPDATE:
                        include = true;           //アプリ内情報 除外なし
                        break;
                    default:
                        break;
                }
            }
        }

        return include;
    }

    /**
     * お知らせ情報を管理リストへ登録する（サーバから取得した際）
     * @param modelName        デバイス名
     * @param jsonString    通知一覧のJSON文字列
     */
    public void noticeListRegist(String modelName, String jsonString) {
        // Merges a server response into the stored list in three passes, each on a fresh parse of
        // savedNotice. First it updates or adds each server notice, then drops stored server
        // notices absent from the response, then drops server notices whose window has ended. App
        // notices pass through every step unchanged. The result is written only after all passes
        // succeed. Any JSONException, such as a response entry missing a key, leaves the stored
        // list unchanged.
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeListRegist"
                + " modelCd = " + modelName
                + " notice = " + jsonString);
        DataStore dataStore = new DataStore(MyApplication.getAppContext());
        String savedNotice = dataStore.getNoticeList(modelName);
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeListRegist"
                + " getNoticeList = " + savedNotice);
        JSONArray nJson = null;
        JSONArray snJson = null;
        JSONObject jsonObject;
        JSONObject saveJsonObject;
        try {
            // サーバから取得した最新の情報
            nJson = jsonString.isEmpty() ? new JSONArray() : new JSONArray(jsonString);
            // If the response is empty, this loop does nothing and snJson stays null. The later
            // passes re-parse savedNotice rather than reuse snJson, so that case still works.
            for (int i = 0; i < nJson.length(); i++) {
                boolean match = false;
                jsonObject = nJson.getJSONObject(i);
                // アプリ内に残っている現在のデータ
                snJson = savedNotice.isEmpty() ? new JSONArray() : new JSONArray(savedNotice);
                // The saved list is re-parsed from savedNotice on every outer iteration, and
                // savedNotice is rewritten at the end of it, so changes made for earlier response
                // entries are kept. A response that holds the same noticeId twice therefore adds
                // it once and then updates that entry.
                for (int j = 0; j < snJson.length(); j++) {
                    saveJsonObject = snJson.getJSONObject(j);
                    // A match needs source 0 as well as the id, so an app notice with the same
                    // number is never overwritten. Only the first match is updated. readFlag and
                    // priority keep their stored values, so a read notice stays read after a
                    // refresh.
                    if ((INFO_ACQ_SERVER == saveJsonObject.getInt(NoticeInfo.infoAcqSrc.name()))
                            &&(jsonObject.getInt(NoticeInfo.noticeId.name()) == saveJsonObject.getInt(NoticeInfo.noticeId.name()))) {
                        // サーバから取得した最新の情報がアプリ内に存在すれば、タイトル、URL、お知らせ期間を更新する
                        saveJsonObject.put(NoticeInfo.noticeTitle.name(), jsonObject.getString(NoticeInfo.noticeTitle.name()));
                        saveJsonObject.put(NoticeInfo.infoUrl.name(), jsonObject.getString(NoticeInfo.infoUrl.name()));
                        saveJsonObject.put(NoticeInfo.releaseStartAt.name(), jsonObject.getString(NoticeInfo.releaseStartAt.name()));
                        saveJsonObject.put(NoticeInfo.releaseEndAt.name(), jsonObject.getString(NoticeInfo.releaseEndAt.name()));
                        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeListRegist"
                                + " upd = " + saveJsonObject.toString());
                        match = true;
                        break;
                    }
                }

                // A new server notice starts unread with priority 5. It therefore sorts after
                // entries with a lower priority value in the same read state.
                if (match != true) {
                    // サーバから取得した最新の情報がアプリ内に存在しない場合は未読として追加する（新着と判定）
                    JSONObject newData = new JSONObject();
                    // サーバから取得したお知らせは優先度の初期値＝5とする
                    newData.put(NoticeInfo.priority.name(), Priority.NOTIFICATION_SERVER.getPriority());
                    newData.put(NoticeInfo.readFlag.name(), 0);                                                             //未読で新着扱い
                    newData.put(NoticeInfo.infoAcqSrc.name(), 0);                                                           //取得元=サーバー
                    newData.put(NoticeInfo.noticeId.name(), jsonObject.getInt(NoticeInfo.noticeId.name()));
                    newData.put(NoticeInfo.noticeTitle.name(), jsonObject.getString(NoticeInfo.noticeTitle.name()));
                    newData.put(NoticeInfo.infoUrl.name(), jsonObject.getString(NoticeInfo.infoUrl.name()));
                    newData.put(NoticeInfo.releaseStartAt.name(), jsonObject.getString(NoticeInfo.releaseStartAt.name()));
                    newData.put(NoticeInfo.releaseEndAt.name(), jsonObject.getString(NoticeInfo.releaseEndAt.name()));
                    snJson.put(newData);
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeListRegist"
                            + " add = " + newData.toString());
                }
                // Written back on each iteration so that the next response entry sees this
                // addition or update.
                savedNotice = snJson.toString();
            }

            // アプリ内のサーバ由来の情報のうち、サーバから取得した最新の情報に存在しないものはアプリ内から削除する
            if(!savedNotice.isEmpty()) {
                snJson = new JSONArray(savedNotice);
            } else {
                snJson = new JSONArray();
            }
            // App notices are kept as they are; a server notice is kept only when its id appears
            // in the response. An empty response therefore removes every stored server notice.
            JSONArray tmpJson = new JSONArray();
            for (int j = 0; j < snJson.length(); j++) {
                saveJsonObject = snJson.getJSONObject(j);
                // サーバから取得した情報
                if (INFO_ACQ_SERVER == saveJsonObject.getInt(NoticeInfo.infoAcqSrc.name())) {
                    for(int i = 0; i< nJson.length(); i++) {
                        jsonObject = nJson.getJSONObject(i);
                        if (saveJsonObject.getInt(NoticeInfo.noticeId.name()) == jsonObject.getInt(NoticeInfo.noticeId.name())) {
                            tmpJson.put(saveJsonObject);
                            break;
                        }
                    }
                } else {
                    tmpJson.put(saveJsonObject);
                }
            }
            savedNotice = tmpJson.toString();

            // お知らせ期間が終了したお知らせはアプリ内から削除する
            if(!savedNotice.isEmpty()) {
                snJson = new JSONArray(savedNotice);
            } else {
                snJson = new JSONArray();
            }
            tmpJson = new JSONArray();
            for(int i=0; i<snJson.length(); i++) {
                saveJsonObject = snJson.getJSONObject(i);
                if (INFO_ACQ_SERVER == saveJsonObject.getInt(NoticeInfo.infoAcqSrc.name())) {
                    // Only a result of 1 (window ended) removes an entry. A window not yet started
                    // (-1), or one whose strings fail to parse (0), keeps it.
                    int ret = isNoticeEnabled(saveJsonObject.getString(NoticeInfo.releaseStartAt.name()), saveJsonObject.getString(NoticeInfo.releaseEndAt.name()));
                    if (1!=ret) {
                        tmpJson.put(saveJsonObject);
                    } else {
                        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeListRegist"
                                + " delete = " + saveJsonObject.toString());
                    }
                } else {
                    tmpJson.put(saveJsonObject);
                }

            }
            savedNotice = tmpJson.toString();

            // お知らせ情報を管理リストへ登録する
            DataStore dataStore2 = new DataStore(MyApplication.getAppContext());
            // One write per call replaces the model's whole stored list with the merged result.
            dataStore2.setNoticeList(modelName, savedNotice);

            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeListRegist"
                    + " setNoticeList = " + savedNotice);

        } catch (JSONException e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeListRegist: "
                    + e.getMessage());
        }
    }

    /**
     * アプリで新着判定を行うお知らせ情報を管理リストへ追加する
     * @param modelName    デバイス名
     * @param priority     優先度
     * @param noticeId     お知らせID（for App : アプリ内で独自に採番. 取得元が"1:app"の場合のみお知らせID=1~4とする）
     * @param noticeTitle  お知らせタイトル
     */
    public void noticeAppRegist(String modelName, int priority, int noticeId, String noticeTitle) {
        // Adds or updates an app notice (source 1) for the model, matching on source and id
        // together.
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeAppRegist"
                + " modelCd = " + modelName
                + " priority = " + priority
                + " noticeId = " + noticeId
                + " noticeTitle = " + noticeTitle);
        DataStore dataStore = new DataStore(MyApplication.getAppContext());
        String noticeList = dataStore.getNoticeList(modelName);
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeAppRegist"
                + " getNoticeList = " + noticeList);
        try {
            JSONArray json = noticeList.isEmpty() ? new JSONArray() : new JSONArray(noticeList);
            boolean match = false;

            // 引数のお知らせ情報がアプリ内に登録済みかチェック
            for (int i = 0; i < json.length(); i++) {
                JSONObject saveJsonObject = json.getJSONObject(i);
                // For an existing entry, only priority and title change. readFlag is left alone,
                // so calling this again for a notice already read does not make it unread.
                if ((INFO_ACQ_APP == saveJsonObject.getInt(NoticeInfo.infoAcqSrc.name()))
                        &&(noticeId == saveJsonObject.getInt(NoticeInfo.noticeId.name()))) {
                    // 登録済みの場合、優先度、タイトルを更新する
                    saveJsonObject.put(NoticeInfo.priority.name(), priority);
                    saveJsonObject.put(NoticeInfo.noticeTitle.name(), noticeTitle);
                    match = true;
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeAppRegist upd = "
                            + saveJsonObject.toString());
                    break;
                }
            }
            // A new app notice is stored unread with empty URL and window strings. Its window is
            // never checked, because isIncludeNotice consults isNoticeEnabled only for server
            // entries.
            if (match != true) {
                // 未登録の場合、未読として登録し、新着通知をする
                JSONObject data = new JSONObject();
                data.put(NoticeInfo.priority.name(), priority);
                data.put(NoticeInfo.readFlag.name(), UNREAD_FLAG);
                data.put(NoticeInfo.infoAcqSrc.name(), INFO_ACQ_APP);       //取得元=アプリ内
                data.put(NoticeInfo.noticeId.name(), noticeId);
                data.put(NoticeInfo.noticeTitle.name(), noticeTitle);
                data.put(NoticeInfo.infoUrl.name(), "");
                data.put(NoticeInfo.releaseStartAt.name(), "");
                data.put(NoticeInfo.releaseEndAt.name(), "");
                json.put(data);
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeAppRegist add = "
                        + data.toString());
            }

            // お知らせ情報を管理リストへ登録する
            String jsonString = json.toString();
            DataStore dataStore2 = new DataStore(MyApplication.getAppContext());
            dataStore2.setNoticeList(modelName, jsonString);
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeAppRegist setNoticeList = "
                    + jsonString);

        } catch (JSONException e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeAppRegist: "
                    + e.getMessage());
        }
    }

    /**
     * お知らせ情報を既読にする
     * @param modelName  対象となるデバイス名
     * @param infoAcqSrc 取得先(0:server, 1:app)
     * @param noticeId   お知らせID
     */
    public void setNoticeRead(String modelName, int infoAcqSrc, int noticeId) {
        // Marks only the first entry matching both source and id as read; later duplicates stay
        // unread. The list is written back even when no entry matched.
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setNoticeRead"
                + " modelCd = " + modelName
                + " infoAcqSrc = " + infoAcqSrc
                + " noticeId = " + noticeId);
        DataStore dataStore = new DataStore(MyApplication.getAppContext());
        String noticeList = dataStore.getNoticeList(modelName);
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setNoticeRead"
                + " getNoticeList = " + noticeList);
        try {
            JSONArray json = noticeList.isEmpty() ? new JSONArray() : new JSONArray(noticeList);

            // お知らせ情報を既読にする
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                if ((infoAcqSrc == jsonObject.getInt(NoticeInfo.infoAcqSrc.name()))
                        &&(noticeId == jsonObject.getInt(NoticeInfo.noticeId.name()))) {
                    jsonObject.put(NoticeInfo.readFlag.name(), READ_FLAG);
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setNoticeRead"
                            + " json = " + jsonObject);
                    break;
                }
            }

            String jsonString = json.toString();
            DataStore dataStore2 = new DataStore(MyApplication.getAppContext());
            dataStore2.setNoticeList(modelName, jsonString);
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setNoticeRead"
                    + " setNoticeList = " + jsonString);
        } catch (JSONException e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setNoticeRead: "
                    + e.getMessage());
        }
    }

    /**
     * お知らせ情報を既読にする(infoUrlから)
     * @param modelName  対象となるデバイス名
     * @param infoUrl    お知らせURL
     */
    public void setNoticeRead(String modelName, String infoUrl) {
        // Matches on URL alone, across both sources, and marks only the first match as read. App
        // notices store an empty URL, so an empty infoUrl marks the first of them. A null infoUrl
        // throws NullPointerException at equals, which the JSONException handler does not catch.
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setNoticeRead"
                + " modelCd = " + modelName
                + " infoUrl = " + infoUrl);
        DataStore dataStore = new DataStore(MyApplication.getAppContext());
        String noticeList = dataStore.getNoticeList(modelName);
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setNoticeRead"
                + " getNoticeList = " + noticeList);
        try {
            JSONArray json = noticeList.isEmpty() ? new JSONArray() : new JSONArray(noticeList);

            // お知らせ情報を既読にする
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                if (infoUrl.equals(jsonObject.getString(NoticeInfo.infoUrl.name()))) {
                    jsonObject.put(NoticeInfo.readFlag.name(), READ_FLAG);
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setNoticeRead"
                            + " json = " + jsonObject);
                    break;
                }
            }

            // Written back whether or not a URL matched.
            String jsonString = json.toString();
            DataStore dataStore2 = new DataStore(MyApplication.getAppContext());
            dataStore2.setNoticeList(modelName, jsonString);
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setNoticeRead"
                    + " setNoticeList = " + jsonString);
        } catch (JSONException e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setNoticeRead: "
                    + e.getMessage());
        }
    }

    /**
     * アプリ内お知らせ情報を削除する
     * @param modelName  対象となるデバイス名
     * @param noticeId   お知らせID
     */
    public void noticeAppDelete(String modelName, int noticeId) {
        // Unlike setNoticeRead, this removes every app entry with that id, not only the first.
        // Server entries with the same number are never touched, and the filtered list is always
        // written back.
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeAppDelete"
                + " modelCd = " + modelName
                + " noticeId = " + noticeId);
        DataStore dataStore = new DataStore(MyApplication.getAppContext());
        String noticeList = dataStore.getNoticeList(modelName);
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeAppDelete"
                + " getNoticeList = " + noticeList);
        try {
            JSONArray json = noticeList.isEmpty() ? new JSONArray() : new JSONArray(noticeList);
            // お知らせ情報を削除する
            JSONArray tmpJson = new JSONArray();
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                if ((INFO_ACQ_APP == jsonObject.getInt(NoticeInfo.infoAcqSrc.name()))
                        && (noticeId == jsonObject.getInt(NoticeInfo.noticeId.name()))) {
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeAppDelete"
                            + " delete = " + jsonObject.toString());
                } else {
                    tmpJson.put(jsonObject);
                }
            }

            json = tmpJson;

            String jsonString = json.toString();
            DataStore dataStore2 = new DataStore(MyApplication.getAppContext());
            dataStore2.setNoticeList(modelName, jsonString);
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeAppDelete"
                    + " setNoticeList = " + jsonString);
        } catch (JSONException e) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " noticeAppDelete: "
                    + e.getMessage());
        }
    }

    /**
     * アプリ内の「お知らせ」情報を判定し、お知らせ管理リストに登録/削除する。
     */
    public void getInformationFromApp( Context context ) {
        // Derives the firmware update notice from the currently selected device. It registers the
        // notice when the device reports a promote string and deletes it otherwise.
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getInformationFromApp");
        // A null context returns before anything is read or written.
        if (context == null) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " getInformationFromApp"
                + " context is null");
            return;
        }

        // Firmware Update（Fota）
        String address = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        // The device is looked up by the selected Bluetooth address. Its model id picks a string
        // resource, and that text becomes the model name the stored list is kept under.
        DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi(address);
        DataStore dataStore = new DataStore( context );

        // DeviceMmi からモデル名を取得する
        DeviceMmiConstants deviceMmiConstants = deviceMmi.getModelId().getValue();
        String modelName = context.getString(Constants.getDeviceModel(deviceMmiConstants).getResourceId());

        // When the promote string is non-blank, the notice is registered with priority 3. Running
        // this again only refreshes priority and title, so the entry keeps its read state.
        // Otherwise the notice is deleted.
        if (!CommonUtil.isEmptyTrim(deviceMmi.getPromoteString())) {
            // 新ファームウェアあり
            noticeAppRegist(modelName, Priority.NEW_FIRMWARE.getPriority(),
                    NoticeIdFromApp.FW_UPDATE.getNoticeId(), context.getString(R.string.id_02139_a));
        } else {
            // 新ファームウェアなし
            noticeAppDelete(modelName, NoticeIdFromApp.FW_UPDATE.getNoticeId());
        }
    }

    /**
     * 「お知らせ」情報一覧画面を表示する。
     */
    public void showInformationList(BaseActivity currentActivity
                                    , String modelName
                                    , int tranId) {
        // Starts the list screen with tranId and model name as extras, which decide the filter and
        // the stored list it reads. The start goes through startActivityAssumedAsync on the
        // current activity.
        Intent intent = new Intent( currentActivity, InformationListActivity.class);
        intent.putExtra(getInstance().TRAN_ID, tranId);
        intent.putExtra(getInstance().MODEL_CD, modelName);
        currentActivity.startActivityAssumedAsync(intent, currentActivity);
    }

    /**
     * アプリアップデート報知画面を表示する。
     */
    public void showAppUpdate( BaseActivity currentActivity ) {
    }

    /**
     * FW アップデート報知画面を表示する。
     */
    public void showFwUpdate( BaseActivity activity ) {
        // Builds a new FotaManager for the current device on every call and keeps it in
        // fotaManager, which the tap observers below use. Calling again replaces the manager those
        // observers act on. All observers here are bound to the activity's lifecycle.
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " showFwUpdate()");
        DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();
        fotaManager = new FotaManager(activity,(DeviceMmiLorvevel) deviceMmi);
        fotaManager.getIsComplete().observe(activity, isComplete);
        fotaManager.getIsError().observe(activity, isError);

        fotaManager.createFwUpdateDialog();
        // The update dialog is shown from this callback. The first non-null low-battery result
        // removes this activity's observers from that LiveData so this runs once, then builds the
        // dialog arguments and shows the dialog.
        fotaManager.getIsLowBattery().observe(activity, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // バッ残チェック結果のコールバック
                if (aBoolean != null) {
                    fotaManager.getIsLowBattery().removeObservers(activity);
                    fotaManager.createFirmwareUpdateDialogBundle();
                    fotaManager.showFwUpdateDialog();
                }
            }
        });

        // The tap LiveData are observed on the fragment returned after createFwUpdateDialog has
        // run.
        FirmwareUpdateDialogFragment dialogFragment = fotaManager.getFirmwareUpdateDialogFragment();
        dialogFragment.getOkTaped().observe(activity, okTaped);
        dialogFragment.getLaterTaped().observe(activity, laterTaped);
        dialogFragment.getUpdateTaped().observe(activity, updateTaped);
    }

    /**
     * サーバから取得した「お知らせ」のURLを表示する。
     */
    public boolean showInformationFromServer( BaseActivity activity, String infoUrl ) {
        // Returns true only when a viewing activity was started for the URL. A null or empty URL
        // returns false without any UI. When no app can open the URL, a non-cancellable alert with
        // a single OK button is shown and false is returned.
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " showInformationFromServer()");
        boolean ret = false;
        if (null != infoUrl && !"".equals(infoUrl)) {
            // 画面表示
            try {
                Uri uri = Uri.parse(infoUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                ret = true;
            } catch (ActivityNotFoundException ex) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(R.string.text_no_browser).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setCancelable(false).show();
            }
        }
        return ret;
    }

    /**
     * FindMe通知画面を表示する。
     */
    public void showFindMe( String modelName
                            , int tranId
                            , Boolean OldRemainingBattery
                            , BaseActivity currentActivity) {
    }

    /**
     * 音声ガイダンス機能報知画面を表示する。
     */
    public void showVoiceAssistUpdate( BaseActivity currentActivity ) {
    }

    /**
     * Fota completion and error results are only logged.
     */
    private final Observer<Boolean> isComplete = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "MainFragmentZui Fota isComplete : aBoolean = " + aBoolean);
        }
    };

    private final Observer<Boolean> isError = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "MainFragmentZui Fota isError : aBoolean = " + aBoolean);
        }
    };

    /**
     * Update tap. The transfer starts only when both the low-battery and the single-use results
     * are known and both are false. A null in either, or true in either, shows the warning dialog
     * instead and returns.
     */
    private final Observer<Boolean> updateTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "InformationListManager FwUpdate updateTaped(): aBoolean = " + aBoolean);
            if (aBoolean != null) {
                if (aBoolean) {
                    DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();
                    // バッテリー残量/一人のみ使用チェック
                    if (fotaManager.getIsLowBattery().getValue() != null && fotaManager.getIsSingleUse().getValue() != null) {
                        if (fotaManager.getIsLowBattery().getValue() || fotaManager.getIsSingleUse().getValue()) {
                            // 警告ダイアログを表示
                            fotaManager.createFwWarningDialog();
                            fotaManager.showFwWaringDialog();
                            return;
                        }
                    } else {
                        fotaManager.createFwWarningDialog();
                        fotaManager.showFwWaringDialog();
                        return;
                    }
                    // The selected device's address is recorded before the transfer is started,
                    // and the modal transfer dialog is shown afterwards.
                    fotaManager.setUpdateAddress(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress());
                    deviceMmi.fotaDoTransfer();
                    fotaManager.showModalFotaTransferDialog();
                }
            }
        }
    };

    /**
     * An OK tap with true shows the warning dialog; false or null does nothing.
     */
    private final Observer<Boolean> okTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "InformationListManager FwUpdate( okTaped(): aBoolean = " + aBoolean);
            if (aBoolean != null) {
                if (aBoolean) {
                    fotaManager.createFwWarningDialog();
                    fotaManager.showFwWaringDialog();
                }
            }
        }
    };

    /**
     * The later tap is only logged; nothing is dismissed or stored here.
     */
    private final Observer<Boolean> laterTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "InformationListManager FwUpdate laterTaped(): aBoolean = " + aBoolean);
        }
    };

}
