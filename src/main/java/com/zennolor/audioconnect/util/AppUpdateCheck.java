/*
 * Asks a remote server for the newest app version and compares it with the installed version
 * stored in DataStore. The constructor loads flavor settings and the stored version. execute then
 * runs the HTTPS request on a single-thread executor and posts the response back to the main
 * looper. There onPostExecute parses it as XML and hands each Target element's version to
 * versionCheck. When the server version is higher, versionCheck either posts true to the LiveData
 * from getIsAppUpdate or shows a dialog that opens the store link.
 */
package com.zennolor.audioconnect.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fetches the latest app version on a background thread and compares it with the stored version on
 * the main thread. A newer version is posted to the LiveData when isLorvevel is set; otherwise the
 * store dialog is shown.
 */
public class AppUpdateCheck {
    private static final int ERROR = -1;
    private static final int PANASONIC = 0;
    private static final int TECHNICS = 1;

    private String element;
    /**
     * Installed version from DataStore; it stays 0 when the stored value is -1, because the
     * constructor returns before setting it, and then any positive server version counts as newer.
     */
    private int appVersion;
    private int flavor;
    /**
     * Link the dialog's positive button opens; set in getFlavor.
     */
    private Uri storeUri;
    /**
     * Tag whose elements onPostExecute reads; VER names the attribute holding the version, and APP
     * is the fixed app code placed in the User-Agent.
     */
    private String TARGET = "Target";
    private String BT = "BT";
    private String APP = "APP";
    private String NAME = "name";
    private String VER = "ver";
    private String URI = "URI";
    /**
     * Used in both the request path and the User-Agent; empty until getFlavor runs.
     */
    private String modelName = "";
    /**
     * Receives true only when isLorvevel is set and a newer version is found; nothing in this
     * class posts false.
     */
    private MutableLiveData<Boolean> isAppUpdate;
    private Context context;

    /**
     * Chooses between the LiveData and the dialog in versionCheck.
     */
    private boolean isLorvevel;

    /**
     * AppUpdateCheckの初期化を行う
     * <p>（例）
     * <ul type="disc">
     *     <li>バージョン取得失敗</li>
     *     <li>flavor取得失敗</li>
     * </ul>
     * 上記を満たす場合は値を更新せず本初期化を中断する。
     *
     * @param context
     * @param isLorvevel
     */
    public AppUpdateCheck(Context context, boolean isLorvevel) {
        this.context = context;
        isAppUpdate = new MutableLiveData<Boolean>();
        this.isLorvevel = isLorvevel;

        // getFlavor also fills modelName and storeUri, which the request and the dialog later
        // read, so it runs before the version lookup.
        MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck [method] AppUpdateCheck()");

        //flavor取得組込先に応じたflavor取得処理
        if(!getFlavor()) {
            MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck [method] AppUpdateCheck(): failed by getFlavor");
            return;
        }

        // バージョン自端末バージョン取得
        // DataStore(DB)から取得
        if(new DataStore(context).getVersionName(PANASONIC) == -1){
            // A stored value of -1 ends construction here, leaving appVersion at 0.
            MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck [method] AppUpdateCheck(): failed by getVersionName");
            return;
        }

        appVersion = new DataStore(context).getVersionName(PANASONIC);
        MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck [method] AppUpdateCheck(): appVersion = " + appVersion);
    }

    /**
     * AppUpdateServer問合せと比較処理をスレッド生成、実行
     *
     * @param url
     */
    public void execute(String url){
        MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck execute: url was " + url + ".");
        // A new executor per call; shutdown right after submit lets the queued task run to
        // completion and then releases the thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        AppUpdateCheckRunnable appUpdateCheckRunnable = new AppUpdateCheckRunnable();
        appUpdateCheckRunnable.setUrl(url);
        executorService.submit(appUpdateCheckRunnable);
        executorService.shutdown();
    }

    private class AppUpdateCheckRunnable implements Runnable{

        private String url;
        private String result;
        /**
         * Bound to the main looper, so onPostExecute, which may show a dialog, runs on the UI
         * thread while the network call runs on the executor thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        public void setUrl(final String url) {
            MyLogger.getInstance().debugLog(10, "AppUpdateCheckRunnable setUrl: argument url was " + url + ".");
            this.url = url;
        }

        @Override
        public void run() {
            MyLogger.getInstance().debugLog(10, "AppUpdateCheckRunnable run:");
            // バックグラウンドにて行う処理
            result = doInBackground(url);
            handler.post(new Runnable(){
                @Override
                public void run() {
                    // メインスレッドにて行う処理
                    MyLogger.getInstance().debugLog(10, "AppUpdateCheckRunnable Handler run:");
                    onPostExecute(result);
                }
            });
        }
    }

    /**
     * スペックチェックサーバーより最新アプリバージョン取得のバックグランド処理
     *
     * @param params
     * @return 処理結果文字列
     */
    private String doInBackground(String... params) {
        MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck [method] doInBackground() ");
        // Returned unchanged when the request throws, so onPostExecute then receives an empty
        // string.
        String str = "";

        try {
            // スペックチェックサーバーにアクセス
            str = accessTwsServer(params[0]);
        } catch( IOException e ) {
            MyLogger.getInstance().debugLog(40, e.getMessage());
            MyLogger.getInstance().debugLog(40,
                    "AppUpdateCheck failed to get inputStream. If android OS version was 9.0 or over 9.0, you must add domain of " + params[0] + " to res/xml/network_security_config.xml <domain> tag.");
        }

        return str;
    }

    /**
     * 最新アプリバージョン比較処理
     *
     * @param string
     */
    private void onPostExecute(String string) {
        MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck [Method] onPostExecute() string " + string);

        String versionLatest = "";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;

        try {
            builder = factory.newDocumentBuilder();
            // An empty response fails to parse and lands in the SAXException catch, so a failed
            // request ends here without a version check.
            Document document = builder.parse(new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8)));
            NodeList listTarget = document.getElementsByTagName(TARGET);

            for (int i = 0; i < listTarget.getLength(); i++) {
                Element elementBT = (Element) listTarget.item(i);
                // Characters 1 to 6 of the ver attribute are taken, so the attribute must be at
                // least seven characters long; for example x0102030 gives 010203.
                versionLatest = elementBT.getAttribute(VER).substring(1, 7);
                // versionCheck runs once per Target element, so each element with a higher version
                // triggers its own notification.
                versionCheck(versionLatest, false);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * アプリバージョン確認処理
     * @param lastVersion
     * @param lorvevelEntryPoint
     */
    public void versionCheck(String lastVersion, boolean lorvevelEntryPoint){
        MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck [Method] versionCheck() appVersion " + appVersion);

        int iVersion;

        // 確認日時更新
        // 現在システム時間（Unix時刻）
        if(!lorvevelEntryPoint) {
            // Only when lorvevelEntryPoint is false, as on the server path here, are the current
            // time in milliseconds and the received version saved; callers passing true only
            // compare.
            DataStore datastore = new DataStore(MyApplication.getAppContext());
            String now = String.valueOf(System.currentTimeMillis());
            datastore.setAppLastAccessDate(now);

            // 最終アクセスバージョン情報を保持
            datastore.setAppLatestVersion(lastVersion);
        }
        // lastVersion must be a plain decimal string; 010203 parses to 10203, and 10300 against an
        // installed 10203 counts as newer.
        iVersion = Integer.parseInt(lastVersion);

        MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck [Method] versionCheck() iVersion " + iVersion);
        // Equal versions count as latest; only a strictly higher server value notifies.
        if (iVersion > appVersion) {
            if (isLorvevel) {
                // postValue accepts calls from any thread, unlike setValue.
                isAppUpdate.postValue(true);
            } else {
                showAppUpdateDialog(context);
            }
        } else {
            MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck [Method] versionCheck() appVersion is latest");
        }
    }

    /**
     * 要アプリアップデートステータス取得
     * @return true: 要アプリアップデート
     */
    public MutableLiveData<Boolean> getIsAppUpdate(){
        return isAppUpdate;
    }

    /**
     * アプリアップデートダイアログ表示処理
     */
    public void showAppUpdateDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.setMessage(R.string.text_dialog_app_updatable).
                setPositiveButton(R.string.text_button_to_store, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // If no app can open storeUri, the exception is only logged and the
                            // dialog closes as usual.
                            Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
                            context.startActivity(intent);
                        }catch (ActivityNotFoundException e){
                            MyLogger.getInstance().debugLog(10, "AppUpdateCheck: ActivityNotFoundException happened on going to Google Play.");
                        }
                    }
                }).
                setNegativeButton(R.string.text_button_dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        dialog.show();
    }

    /**
     * HTTPヘッダのUser-Agentを示す文字列を作成。User-Agentは下記の構造。<br>
     * ”機種名(Pana社:And-Pana)”+” “+アプリ区分+”_”+補助機種識別番号(0固定)+アプリバージョン(6桁)+補助アプリバージョン(0固定)
     *
     * @param version : アプリバージョン
     * @return User-Agent文字列
     */
    private String makeAgent(int version) {
        StringBuilder userAgent = new StringBuilder();
        userAgent.append(modelName);
        userAgent.append(" ");
        userAgent.append(APP);
        userAgent.append("_");
        userAgent.append("0"); // 補助機種識別番号(0固定)
        // Pads to six digits, so version 10203 gives 010203 and the full agent reads modelName, a
        // space, then APP_00102030.
        String appVersion = String.format("%06d", version);
        // A negative version formats with a minus sign (-5 gives -00005), fails the digits-only
        // pattern and is sent as 000000; values over six digits pass unpadded.
        if (!Pattern.matches("^[0-9]*$", appVersion)) {
            userAgent.append("000000"); // 都度表記(未更新)
        } else {
            userAgent.append(appVersion); // 都度表記(更新)
        }
        userAgent.append("0"); // 補助アプリバージョン(0固定)

        return userAgent.toString();
    }

    private String accessTwsServer(String urlStr) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStream inputStream = null;
        HttpsURLConnection httpsUrl = null;
        URL url = null;
        SdmSslSocketFactory factory;
        HostnameVerifier hostnameVerifier = null;

        try {
            // 接続先ホスト名が一致する場合のみ許可
            hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // The host must pass the platform's default check and also equal one fixed
                    // host name.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                            && hostname.equals("update-check.example");
                }
            };
            factory = new SdmSslSocketFactory();

            // The path appends /pinfo/ and the model name to the given base URL.
            url = new URL(urlStr + "/pinfo/" + modelName + "/");
            MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck url : " + urlStr + "/pinfo/" + modelName + "/");

            httpsUrl = (HttpsURLConnection)url.openConnection();
            httpsUrl.setRequestMethod("GET");
            httpsUrl.setHostnameVerifier(hostnameVerifier);
            httpsUrl.setSSLSocketFactory(factory.makeSSLSocketFactoryEnableVerify());
            httpsUrl.connect();

            HttpDigestAuth httpDigestAuth = new HttpDigestAuth(); // In case of using DigestAuthentication
            // tryAuth's return value replaces httpsUrl, so the verifier and socket factory are set
            // again on whichever connection it returns.
            httpsUrl = httpDigestAuth.tryAuth(httpsUrl, HttpDigestAuth.USER_ID_FOR_APP, HttpDigestAuth.PASSWORD_FOR_APP);
            httpsUrl.setHostnameVerifier(hostnameVerifier);
            httpsUrl.setSSLSocketFactory(factory.makeSSLSocketFactoryEnableVerify());

            String agent = makeAgent(appVersion);
            MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck agent : " + agent);
            httpsUrl.setRequestProperty("User-Agent", agent);

            // HTTPヘッダにデバイスのANDROID_IDを付与
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck androidId : " + androidId);

            // The device's ANDROID_ID travels in an x-ID header alongside the User-Agent.
            httpsUrl.setRequestProperty("x-ID", androidId);

            int status = httpsUrl.getResponseCode();
            MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck [method] doInBackground() http status code : " + status);

            // Any status other than 200 returns an empty string; the finally block still
            // disconnects.
            if (status == HttpsURLConnection.HTTP_OK) {
                inputStream = httpsUrl.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
            } else { // In case of cannot get data
                return "";
            }
        } catch (IOException e) {
            // IOExceptions are wrapped and rethrown; doInBackground catches them and returns an
            // empty string.
            throw new IOException(e);
        } finally {
            if (httpsUrl != null) {
                httpsUrl.disconnect();
            }
        }

        return sb.toString();
    }

    private String accessGaiaServer(String urlStr) throws IOException {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection con = null;
        URL url = null;

        try {
            url = new URL(urlStr);
            con = (HttpURLConnection)url.openConnection();
            InputStream inputStream = con.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            inputStream.close();
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            con.disconnect();
        }

        return sb.toString();
    }

    /**
     * flavorのprivate変数に組み込み先を設定
     * @return bool
     */
    private boolean getFlavor() {
        MyLogger.getInstance().debugLog(10, "[class] AppUpdateCheck [method] getFlavor(): flavor is PANASONIC");
        // Version element, store link and model name all come from the settings for flavor index
        // 0.
        element = Constants.VERSION_ELEMENT.PANA_VERSION_ELEMENT.getVersionElement();
        flavor = PANASONIC;
        storeUri = Uri.parse(Constants.STORE_URL.AUDIOCONNECT_STORE_URL.getStoreUrl());
        modelName = "And-Pana";
        // flavor was just set to 0, so this returns true.
        return flavor != ERROR ? true : false;
    }
}
