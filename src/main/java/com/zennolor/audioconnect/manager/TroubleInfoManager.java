/*
 * Holds shared state for a troubleshooting feature and supplies its helpers: alert dialogs,
 * delayed broadcasts to TroubleAlarmReceiver, a plain HTTP text fetch and Gson parsing with field
 * checks. The allowed-model flow starts at getTroubleContentAllow, which stores the DataStore,
 * copies certificate and client files into app storage, registers this object as the LogStorage
 * listener and asks for a pre-signed URL. onResponse then downloads the list from that URL, checks
 * it and saves it. isShowTroubleMenu later reads the saved list to decide whether the connected
 * model gets the menu. Content path, content data, boot type, support URI and the review flag are
 * plain fields that every caller shares through the single instance.
 */
package com.zennolor.audioconnect.manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;
import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.trouble.AllowedModelList;
import com.zennolor.audioconnect.lorvevel.data.trouble.ContentModel;
import com.zennolor.audioconnect.lorvevel.data.trouble.LinkModel;
import com.zennolor.audioconnect.lorvevel.data.trouble.SignedURLModel;
import com.zennolor.audioconnect.lorvevel.data.trouble.TroubleContentsModel;
import com.zennolor.audioconnect.lorvevel.data.trouble.TroubleLocateInfoModel;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.receiver.TroubleAlarmReceiver;
import com.zennolor.audioconnect.util.CommonUtil;
import com.zennolor.audioconnect.util.LogStorage;
import com.zennolor.audioconnect.util.LogStorageListener;
import com.zennolor.audioconnect.util.MyLogger;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * Implements LogStorageListener so that onResponse receives the pre-signed URL requested in
 * getTroubleContentAllow.
 */
public class TroubleInfoManager implements LogStorageListener {
    /**
     * Compared with the language_region string from getLocate in selectTargetLocateInfoModel;
     * fr_CA is reached only by an exact match, because the "fr" prefix fallback maps to fr_FR.
     */
    public static String LOCATE_JA_JP = "ja_JP";                                //日本
    public static String LOCATE_de_DE = "de_DE";                                //ドイツ語
    public static String LOCATE_en_US = "en_US";                                //英語
    public static String LOCATE_es_ES = "es_ES";                                //スペイン語
    public static String LOCATE_fr_CA = "fr_CA";                                //フランス語（カナダ）
    public static String LOCATE_fr_FR = "fr_FR";                                //フランス語
    public static String LOCATE_it_IT = "it_IT";                                //イタリア語
    public static String LOCATE_pl_PL = "pl_PL";                                //ポーランド語
    public static String LOCATE_ru_RU = "ru_RU";                                //ロシア語

    private TroubleContentsModel mContentData;                                  //コンテンツデータ
    /**
     * Starts at NONE and changes only through setBootType.
     */
    private BootType mBootType = BootType.NONE;                                 //起動タイプ
    private String mSupportUri = "";                                            //サポートURI
    private String mContentPath;
    private boolean reviewFAQFlag = false;

    public final static int REQUEST_OKOMARISELECT = 100;
    /**
     * Asset and output name pairs used by initializeLogStorage: each *_CACERT_FILE_NAME asset is
     * written out under the matching HASHNAME name.
     */
    private final static String Azure_HASHNAME_CACERT_FILE_NAME = "607986c7.0";
    private final static String Azure_CACERT_FILE_NAME = "DigiCertGlobalRootG2.pem";
    private final static String PDP_HASHNAME_CACERT_FILE_NAME = "3513523f.0";
    private final static String PDP_CACERT_FILE_NAME = "DigiCertGlobalRootCA.pem";
    private final static String HASHNAME_CACERT_FILE_NAME = "653b494a.0";
    private final static String CACERT_FILE_NAME = "cacert.pem";
    private final static String CLIENT_FILE_NAME = "client.pem";
    public final static String CONTENT_PATH = "okomarigoto_contents/okomarigoto_list_ver2.json";
    /**
     * Object key passed to logstorage_requestPreSignedURL by getTroubleContentAllow; the signed
     * URL that comes back is for this allowed-model list.
     */
    public final static String CONTENT_ALLOW = "okomarigoto_display_config/allowed_model_lists.json";
    public final static String TOAST_DISPLAY ="toast_display";


    /**
     * Charset used by getHttp to decode response bytes.
     */
    public static final String CHARACTER_CODE = "UTF-8";

    public final static String KEY_TROUBLE_IS_CONFIRM_SOLVED = "is_confirm_solved";
    public final static String KEY_TROUBLE_IS_CONFIRM_SOLVED_RELEASE = "is_confirm_solved_release";
    public final static String KEY_TROUBLE_BOOT_CONFIRM_SOLVED = "boot_confirm_solved";
    public final static String KEY_TROUBLE_CONTENT = "trouble_content";

    //サポート問い合わせ後の解消・未解消の確認アラートまでの時間(10分)
    public static final int CONFIRM_SOLVED_ALERT_WAIT_SEC_TIME = 10 * 60;
    //リリース確認アラートまでの時間(1時間)
    public static final int CONFIRM_SOLVED_RELEASE_ALERT_WAIT_SEC_TIME = 1 * 60 * 60;

    //解消・未解消の確認アラートのリクエストコード
    public static int ALARM_REQUEST_CODE_CONFIRM_SOLVED = 1001;
    //リリース確認アラートのリクエストコード
    public static int ALARM_REQUEST_CODE_CONFIRM_SOLVED_RELEASE = 1002;

    /**
     * Request codes go to PendingIntent.getBroadcast in registerAlarm. Registering again with the
     * same code and an equal intent reuses that PendingIntent: FLAG_UPDATE_CURRENT replaces its
     * extras, and AlarmManager replaces the earlier alarm instead of adding a second one.
     */
    public static int ALARM_REQUEST_CODE_NONE = 1009;

    //データストア
    private DataStore dataStore;

    //情報取得タイムアウト時間（ミリ秒）
    public final static int INFO_GET_TIMEOUT = 10000;


    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private TroubleInfoManager() {
    }

    //シングルトンパターン
    private static TroubleInfoManager instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * field set through a setter is seen by all callers.
     */
    public static TroubleInfoManager getInstance() {
        if (instance == null) {
            instance = new TroubleInfoManager();
        }
        return instance;
    }
    public String getContentPath() {
        return mContentPath;
    }

    public void setContentPath(String contentPath) {
        mContentPath = contentPath;
    }

    public TroubleContentsModel getContentData() {
        return mContentData;
    }

    public void setContentData(TroubleContentsModel contentData) {
        mContentData = contentData;
    }

    public BootType getBootType() {
        return mBootType;
    }

    public void setBootType(BootType bootType) {
        mBootType = bootType;
    }

    public boolean getReviewFAQFlag() {
        return reviewFAQFlag;
    }
    public void setReviewFAQFlag(boolean reviewFAQflag) {
        this.reviewFAQFlag = reviewFAQflag;
    }

    public String getSupportUri() {
        return mSupportUri;
    }

    public void setSupportUri(String supportUri) {
        mSupportUri = supportUri;
    }

    /**
     * ログストレージの初期化
     */
    public void initializeLogStorage() {
        //copy information files from "assets/" folder to "files/" folder.
        copyAssetToAppStorage(MyApplication.getAppContext(), CACERT_FILE_NAME, HASHNAME_CACERT_FILE_NAME);                   //653b494a.0,cacert.pem
        copyAssetToAppStorage(MyApplication.getAppContext(), PDP_CACERT_FILE_NAME, PDP_HASHNAME_CACERT_FILE_NAME);          //3513523f.0,DigiCertGlobalRootCA.pem
        copyAssetToAppStorage(MyApplication.getAppContext(), Azure_CACERT_FILE_NAME, Azure_HASHNAME_CACERT_FILE_NAME);       //607986c7.0,DigiCertGlobalRootG2.pem
        // client.pem keeps its own name, unlike the certificate files, which are renamed on copy.
        copyAssetToAppStorage(MyApplication.getAppContext(), CLIENT_FILE_NAME, CLIENT_FILE_NAME);                            //client.pem,client.pem

        //set the work path of the log storage to the app's files folder.
        String logPath = MyApplication.getAppContext().getFilesDir().getAbsolutePath();
        // This is the same folder that openFileOutput wrote the copies into.
        LogStorage.getInstance().logstorage_setWorkPath(logPath);

    }
    /**
     * isShowTroubleMenu uses dataStore without creating one, so this method or
     * getTroubleContentAllow must run first. showEvaluationInductionDialog creates its own
     * DataStore if none is set.
     */
    public void setDataStore(DataStore dataStore) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setDataStore()");
        this.dataStore = dataStore;
    }

    /**
     * 解消・未解消の確認アラート
     *
     * @param context
     * @param onClickListener1
     * @param onClickListener2
     */
    public void showConfirmSolvedDialog(Context context,
                                        DialogInterface.OnClickListener onClickListener1,
                                        DialogInterface.OnClickListener onClickListener2) {
        // With a null context nothing is shown, and neither listener ever runs.
        if (context != null) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + ":showConfirmSolvedDialog");
            // Not cancelable, so only the solved or unsolved button closes it.
            new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage(context.getString(R.string.okomari_dialog_question_solved))
                    .setPositiveButton(context.getString(R.string.okomari_button_solved), onClickListener1)
                    .setNegativeButton(context.getString(R.string.okomari_button_unsolved), onClickListener2)
                    .setCancelable(false)
                    .show();
        }
    }


    /**
     * 対応する情報が見つからなかった
     *
     * @param context
     * @param onClickListener1
     * @param onClickListener2
     */
    public void showApologyDialog(Context context,
                                  DialogInterface.OnClickListener onClickListener1,
                                  DialogInterface.OnClickListener onClickListener2) {
        if (context != null) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + ":showApologyDialog");
            // The two apology strings are shown as one message, joined by a line break.
            new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage(context.getString(R.string.okomari_dialog_apology_message_1) + "\n" + context.getString(R.string.okomari_dialog_apology_message_2))
                    .setPositiveButton(context.getString(R.string.okomari_button_support_information), onClickListener1)
                    .setNegativeButton(context.getString(R.string.okomari_button_cancel), onClickListener2)
                    .setCancelable(false)
                    .show();
        }
    }

    public void showNetworkDialog(Context context,
                                  DialogInterface.OnClickListener onClickListener1) {
        if (context != null) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + ":showNetworkDialog");
            // The dialog has a single OK button and cannot be cancelled, so onClickListener1 is
            // the only way out.
            new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage(context.getString(R.string.okomari_dialog_faild_to_connect_network))
                    .setPositiveButton(context.getString(R.string.button_ok), onClickListener1)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * おこまりごとアラート
     *
     * @param onClickListener1
     * @param onClickListener2
     * @param onClickListener3
     */
    public void showOkomariConfirmDialog(Context context,
                                         DialogInterface.OnClickListener onClickListener1,
                                         DialogInterface.OnClickListener onClickListener2,
                                         DialogInterface.OnClickListener onClickListener3,
                                         DialogInterface.OnCancelListener onCancelListener) {
        if (context != null) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + ":showOkomariConfirmDialog");

            // Cancelable, so Back or an outside tap runs onCancelListener rather than any button
            // listener. The neutral button carries the cancel label.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage(context.getString(R.string.okomari_dialog_thanks_always_1) + "\n" + context.getString(R.string.okomari_dialog_thanks_always_2))
                    .setPositiveButton(context.getString(R.string.okomari_button_yes), onClickListener1)
                    .setNegativeButton(context.getString(R.string.okomari_button_no), onClickListener2)
                    .setNeutralButton(context.getString(R.string.okomari_button_cancel), onClickListener3)
                    .setOnCancelListener(onCancelListener)
                    .setCancelable(true);
            builder.show();
        }
    }

    /**
     * try-with-resources closes both streams. MODE_PRIVATE replaces any existing output file, so
     * each call rewrites the copy in full.
     */
    private void copyAssetToAppStorage(Context context,String inputFileName,String outputFileName) {
        // Loading the file from "assets/" folder
        // Coping to data area of the application
        try (InputStream is = context.getAssets().open(inputFileName);
             FileOutputStream os = context.openFileOutput(outputFileName, Context.MODE_PRIVATE)) {
            // The file is copied in 1024-byte chunks.
            byte[] buffer = new byte[1024];
            for (;;) {
                int readsize = is.read(buffer);
                // read returns -1 at end of stream, which ends the loop.
                if (readsize < 0) {
                    break;
                }
                // Only readsize bytes are written, so a short final chunk, for example 300 bytes,
                // does not carry stale buffer contents.
                os.write(buffer, 0, readsize);
            }
        } catch (IOException e) {
            // The failure is logged and not rethrown, so initializeLogStorage goes on to the next
            // file.
            MyLogger.getInstance().debugLog(40, getClass().getSimpleName() + " copyAssetToAppStorage: Cannot copy file.:" + e.getMessage());
        }
    }

    /**
     * アプリ評価誘導アラート
     *
     * @param onClickListener1
     * @param onClickListener2
     */
    public void showEvaluationInductionDialog(Context context,
                                              DialogInterface.OnClickListener onClickListener1,
                                              DialogInterface.OnClickListener onClickListener2) {
        if (context != null) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " showEvaluationDialog():");
            //アプリ評価誘導メッセージ
            String message = context.getString(R.string.id_01506);
            // Creates a DataStore here when setDataStore or getTroubleContentAllow has not
            // supplied one.
            if(dataStore == null) {
                dataStore = new DataStore(context);
            }

            //誘導可否リセット
            dataStore.setEvaluationInduction(false);
            // The induction setting is cleared before the dialog appears, so it stays cleared
            // whichever button is chosen or if Back is pressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.id_01488), onClickListener1)
                    .setNegativeButton(context.getString(R.string.id_01489), onClickListener2)
                    .setCancelable(false)
                    //キーバックリスナ
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                            MyLogger.getInstance().debugLog(10, "showEvaluationInductionDialog keyEvent.getAction() -> " + keyEvent.getAction());
                            MyLogger.getInstance().debugLog(10, "showEvaluationInductionDialog keyCode -> " + keyCode);
                            // Back arrives as both a down and an up event; acting only on
                            // ACTION_UP shows the toast once. The dialog is not cancelable, so
                            // this listener is how Back closes it, and it calls neither button
                            // listener.
                            if(keyEvent.getAction() == KeyEvent.ACTION_UP
                                    && KeyEvent.KEYCODE_BACK == keyCode){
                                dialog.dismiss();
                                showThanksToast(context);
                            }
                            // Returning false leaves the key event unconsumed for any other
                            // handler.
                            return false;
                        }
                    });
                //ダイアログ表示
                builder.show();
        }
    }

    /**
     * Returns the response body with line breaks removed, because readLine strips terminators and
     * nothing is appended in their place: "a\nb" becomes "ab". On IOException the text read so far
     * is returned, which is an empty string if the connection failed.
     */
    public String getHttp(String trgURL) {
        StringBuilder ret = new StringBuilder();
        BufferedReader reader = null;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(trgURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Read and connect each time out after 10000 ms.
            urlConnection.setReadTimeout(INFO_GET_TIMEOUT);
            urlConnection.setConnectTimeout(INFO_GET_TIMEOUT);
            inputStream = urlConnection.getInputStream();

            reader = new BufferedReader(new InputStreamReader(inputStream, CHARACTER_CODE));
            String line = reader.readLine();
            while (line != null) {
                ret.append(line);
                line = reader.readLine();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Disconnects whether or not the read succeeded.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return new String(ret);
    }

    /**
     * サーバーレスポンスの解析
     */
    public TroubleContentsModel parseOkomariContentsModel(String okomariJson, Context context) throws Exception {
        //JSONデータの解析
        TroubleContentsModel cContentsModel
                = new Gson().fromJson(okomariJson, TroubleContentsModel.class);

        //ロケールにより適切なロケール情報のみにする
        TroubleLocateInfoModel cInfo = selectTargetLocateInfoModel(cContentsModel, getLocate(context));

        //取得情報が正しいかどうかをチェック（項目チェックのみ）
        if (cInfo.title == null || cInfo.title.isEmpty()) {
            // A missing required field ends in a bare IOException. If the selected locale block is
            // itself null, reading cInfo.title throws NullPointerException instead; either way the
            // caller gets an exception.
            throw new IOException();
        }

        // Each content item needs a non-empty number and question and a non-null isTextInput. An
        // empty content list passes this check.
        for(ContentModel cContent : cInfo.content){
            if(cContent.number == null || cContent.number.isEmpty()) {
                throw new IOException();
            }
            if(cContent.isTextInput == null) {
                throw new IOException();
            }
            if(cContent.question == null || cContent.question.isEmpty()) {
                throw new IOException();
            }

            // Each link needs a non-empty modelCode and csUri.
            for(LinkModel cLink : cContent.link) {
                if(cLink.modelCode == null || cLink.modelCode.isEmpty()) {
                    throw new IOException();
                }
                if(cLink.csUri == null|| cLink.csUri.isEmpty()) {
                    throw new IOException();
                }
            }
        }

        if (cInfo.supportUri == null || cInfo.supportUri.isEmpty()) {
            throw new IOException();
        }
        // Returns the whole model with every locale block; the locale selection above is used only
        // to decide which block gets checked.
        return cContentsModel;
    }

    /**
     * No fields are checked here, and Gson returns null for an empty string.
     */
    public SignedURLModel parseSignedURLModel(String SignedURLJson) throws Exception {
        //JSONデータの解析
        return new Gson().fromJson(SignedURLJson, SignedURLModel.class);
    }


    /**
     * Toast表示
     */
    public void showThanksToast(Context context) {
        //スレッドを考慮しない場合
        Toast toast = Toast.makeText(context, context.getString(R.string.okomari_toast_thanks), Toast.LENGTH_LONG);
        // Centred with a long duration. The toast is built on the calling thread, which therefore
        // needs a Looper.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * ロケールを取得
     */
    public String getLocate(Context context) {
        DataUploadManager cDataUpload = new DataUploadManager(context);
        // Joins DataUploadManager's language and region with an underscore: "ja" and "JP" give
        // "ja_JP".
        return cDataUpload.getPhoneLanguage() + "_" + cDataUpload.getPhoneRegion();
    }

    public void registerAlarm(Context context, int alarmCode, int waitSeconds, Bundle extras) {
        // The trigger time is the current wall-clock time plus waitSeconds; 600 seconds fires ten
        // minutes from now.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, waitSeconds);

        Intent intent = new Intent(context, TroubleAlarmReceiver.class);
        //Bundleの指定があるときはIntentに追加する
        if (extras != null) {
            // Extras reach TroubleAlarmReceiver through the broadcast intent.
            intent.putExtras(extras);
        }
        // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE is added
        // only there.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmCode, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        // Without an AlarmManager nothing is scheduled and no error is reported.
        if(manager != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setAndAllowWhileIdle lets the alarm fire during Doze, with inexact timing.
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    /**
     * ロケールにより適切なロケール情報を返す
     */
    public TroubleLocateInfoModel selectTargetLocateInfoModel(TroubleContentsModel cModel, String locate) {
        // en_US is the fallback when the locale matches neither an exact code nor a known language
        // prefix. The returned block is null if the JSON does not contain it.
        TroubleLocateInfoModel cInfo = cModel.en_US;

        //ロケールで情報を選択する。初期設定はen_US
        if (LOCATE_JA_JP.equals(locate)) {
            cInfo = cModel.ja_JP;
        }else if (LOCATE_en_US.equals(locate)) {
            cInfo = cModel.en_US;
        }else if (LOCATE_de_DE.equals(locate)) {
            cInfo = cModel.de_DE;
        }else if (LOCATE_fr_FR.equals(locate)) {
            cInfo = cModel.fr_FR;
        }else if (LOCATE_fr_CA.equals(locate)) {
            cInfo = cModel.fr_CA;
        }else if (LOCATE_es_ES.equals(locate)) {
            cInfo = cModel.es_ES;
        }else if (LOCATE_it_IT.equals(locate)) {
            cInfo = cModel.it_IT;
        }else if (LOCATE_pl_PL.equals(locate)) {
            cInfo = cModel.pl_PL;
        }else if (LOCATE_ru_RU.equals(locate)) {
            cInfo = cModel.ru_RU;
        }else if (locate.startsWith("ja")) {
            cInfo = cModel.ja_JP;
        }else if (locate.startsWith("en")) {
            cInfo = cModel.en_US;
        }else if (locate.startsWith("de")) {
            cInfo = cModel.de_DE;
        }else if (locate.startsWith("fr")) {
            cInfo = cModel.fr_FR;
        }else if (locate.startsWith("es")) {
            cInfo = cModel.es_ES;
        }else if (locate.startsWith("it")) {
            cInfo = cModel.it_IT;
        }else if (locate.startsWith("pl")) {
            cInfo = cModel.pl_PL;
        }else if (locate.startsWith("ru")) {
            cInfo = cModel.ru_RU;
        }

        return cInfo;
    }

    public boolean isShowTroubleMenu() {
        boolean menuShow = false;

        // Reads the list JSON saved by onResponse; this is blank until a download has succeeded.
        String strJson = dataStore.getTroubleContentAllow();
        // The model lookup runs outside the try block, so any exception from it reaches the
        // caller.
        Constants.DeviceModel device = Constants.getDeviceModel(DeviceManager.getInstance().getDeviceMmi().getModelId().getValue());

        String modelName = MyApplication.getAppContext().getString(device.getResourceId());
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " isShowTroubleMenu: current modelName -> " + modelName);
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " isShowTroubleMenu: strJson (DataSotre) -> " + strJson);

        try {
            //JSONから変換
            if(!CommonUtil.isEmptyTrim(strJson)) {
                AllowedModelList allow = (new Gson()).fromJson(strJson, AllowedModelList.class);

                // contains matches the localized model name exactly. A null allowedModelLists
                // throws here, which the catch turns into false.
                menuShow = allow.allowedModelLists.contains(modelName);
            }
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " isShowTroubleMenu: Exception -> " + e.getMessage());
        }
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " isShowTroubleMenu: menuShow -> " + menuShow);

        return menuShow;
    }

    public void getTroubleContentAllow(DataStore dataStore) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " getTroubleContentAllow()");

        // Replaces any DataStore set earlier; onResponse saves into this one.
        this.dataStore = dataStore;

        // Copies the certificate and client files again and sets the LogStorage work path before
        // the request is made.
        TroubleInfoManager.getInstance().initializeLogStorage();
        // The listener is registered before the request, so a response delivered right away is not
        // missed.
        LogStorage.getInstance().setListener(this);//レスポンス用リスナ登録
        LogStorage.getInstance().logstorage_requestPreSignedURL(LogStorage.REQUEST_CODE.REQUEST_OKOMARIGOTO, CONTENT_ALLOW);
    }

    //署名付きURLから許可モデルリストを取得し、データストアに保存する
    @Override
    public void onResponse(LogStorage.REQUEST_CODE requestCode, int purposeType, String url) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResponse:" + requestCode.toString() + ":" + purposeType);
        // Responses for other request codes are ignored, and the listener stays registered for the
        // REQUEST_OKOMARIGOTO one.
        if (!LogStorage.REQUEST_CODE.REQUEST_OKOMARIGOTO.equals(requestCode)) {
            return;
        }
        String strJson;
        try {
            //コンテンツ用URLデータの取得
            strJson = getInstance().getHttp(url);
            AllowedModelList allow = new Gson().fromJson(strJson, AllowedModelList.class);
            if (allow == null || allow.allowedModelLists == null) {
                throw new IOException();
            }
        }catch (Exception e) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResponse: failed parseSignedURLModel");
            // Emptied so that the previously stored list is left untouched.
            strJson = "";
        }
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResponse: strJson -> " + strJson);
        if (!CommonUtil.isEmptyTrim(strJson)) {
            dataStore.setTroubleContentAllow(strJson);
        }
        // The listener is removed after any REQUEST_OKOMARIGOTO response, successful or not.
        LogStorage.getInstance().removeListener(this);

    }

    /**
     * アプリ評価（Play のアプリ内レビュー）
     * Asks Play for a review flow, then launches it on the activity.
     */
    public void appReviewFlow(Activity activity){
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " appReviewFlow()");
        ReviewManager manager = ReviewManagerFactory.create(activity);
        // Runs asynchronously; the review flow is launched only if Play returns a request, and the
        // launch outcome is not observed.
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                manager.launchReviewFlow(activity, task.getResult());
            } else {
                MyLogger.getInstance().debugLog(40, getClass().getSimpleName() + " appReviewFlow: " + task.getException());
            }
        });
    }

    /**
     * 起動タイプ
     */
    public enum BootType {
        /**
         * The default value of mBootType.
         */
        NONE,                       //なし
        TROUBLE_SELECT,             //おこまりごとの選択画面から起動
        CONFIRM_SOLVED,             //解消・未解消の確認アラートから起動
        NOTICE                     //アプリから起動（通知など）
    }
}
