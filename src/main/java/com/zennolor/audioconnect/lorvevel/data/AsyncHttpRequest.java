/*
 * Checks a firmware info server for the newest Bluetooth firmware of the selected device model,
 * then decides whether to download it, hand an already downloaded binary over for transfer, or
 * clean up. execute starts a worker thread that runs doInBackground, an HTTPS GET with digest
 * authentication, a built User-Agent and a device ID header. The response body is then posted to
 * the main thread, where onPostExecute parses the XML and calls compareFwVersion. compareFwVersion
 * stores the server result, compares it with btVersion and sets the device's firmware state,
 * calling deleteFwBin when the device is already current. setTag and setBtVersion should run
 * before execute, since the URL, the agent and the comparison read the fields they set.
 */
package com.zennolor.audioconnect.lorvevel.data;

import android.os.Handler;
import android.os.Looper;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.NotificationManager;
import com.zennolor.audioconnect.util.HttpDigestAuth;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.SdmSslSocketFactory;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * HTTPリクエストを行うクラス.
 */
public class AsyncHttpRequest {

    /**
     * XML element and attribute names read by onPostExecute. BT is also the component label
     * written into the User-Agent.
     */
    private static final String TARGET = "Target";
    private static final String NAME = "name";
    private static final String BT = "BT";
    private static final String VER = "ver";
    private static final String URI = "URI";

    /**
     * Persistent per-model store for the last check time, the latest and downloaded firmware
     * versions, and the download path.
     */
    private DataStore dataStore = new DataStore(MyApplication.getAppContext());

    /**
     * Last server version as an int (for example "34.56" gives 3456). It stays 0 until
     * compareFwVersion runs, and while it is 0 deleteFwBin never deletes anything.
     */
    private int getLatestVersion = 0;

    /**
     * When true, deleteFwBin shows the update-complete notification before it removes the binary.
     */
    private boolean updated;

    /**
     * Firmware version currently on the device. It is used in the User-Agent and as the baseline
     * in compareFwVersion, which needs it to be non-null.
     */
    private String btVersion;

    /**
     * Tag from Constants.getFotaTagName. It is used both as a URL path segment and as the
     * User-Agent prefix, and stays empty until setTag runs.
     */
    private String modelName = "";

    /**
     * Model key for the downloaded-version entry, the bin file and the download call.
     */
    private DeviceMmiConstants model = DeviceMmiConstants.MODEL_NAME_UNSET;

    /**
     * Bluetooth FW Versionを格納する.
     *
     * @param btVersion  Bluetooth FW Version
     * @param updated FWアップデート済みかどうか
     */
    public void setBtVersion(String btVersion, boolean updated) {
        MyLogger.getInstance().debugLog(10,
                "AsyncHttpRequest setBtVersion: "
                        + "argument btVersion was " + btVersion
                        + ", updated was " + updated);
        this.btVersion = btVersion;
        this.updated = updated;
    }

    /**
     * Sets both the model key and the tag name derived from it, so the URL, the agent and the bin
     * handling all refer to the same model.
     */
    public void setTag(DeviceMmiConstants modelType) {
        MyLogger.getInstance().debugLog(10,
                "AsyncHttpRequest setTag: "
                        + "modelType was" + modelType);
        this.model = modelType;
        this.modelName = Constants.getFotaTagName(modelType);
    }

    /**
     * {@link #execute(String)} で指定したURLに、HTTPリクエストを行う.
     */
    public void execute(String urlStr) {
        MyLogger.getInstance().debugLog(10,
                "AsyncHttpRequest execute: "
                        + "url was " + urlStr + ".");
        // Each call gets its own single-thread executor. shutdown() still lets the submitted task
        // run to completion, after which the thread ends, so nothing leaks across calls.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        AsyncHttpRunnable task = new AsyncHttpRunnable();
        task.setUrl(urlStr);
        pool.submit(task);
        pool.shutdown();
    }

    /**
     * 裏で実行.
     *
     * @param strings リクエストURL
     * @return 結果
     */
    private String doInBackground(String... strings) {
        HttpsURLConnection conn = null;
        StringBuilder sb = new StringBuilder();

        try {
            MyLogger.getInstance().debugLog(10,
                    "[class] AsyncHttpRequest btVersion : " + btVersion);
            // Accepts a certificate only for one fixed host name, and only if the platform's
            // default verifier also accepts it.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    return hostname.equals("fwinfo.example") && hv.verify(hostname, session);
                }
            };
            SdmSslSocketFactory sslSocketFactory = new SdmSslSocketFactory();
            final String urlStr = strings[0];
            final String url = urlStr + "/pinfo/" + modelName + "/";

            // URLを指定して接続を開く
            conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");

            conn.setHostnameVerifier(hostnameVerifier);
            conn.setSSLSocketFactory(sslSocketFactory.makeSSLSocketFactoryEnableVerify());
            conn.connect();

            //認証を含むHeaderを作り直す
            HttpDigestAuth auth = new HttpDigestAuth();
            // tryAuth returns the connection to use from here on. The verifier and socket factory
            // are set again because the returned object may differ from the one configured above.
            conn = auth.tryAuth(conn, HttpDigestAuth.USER_ID, HttpDigestAuth.PASSWORD);
            conn.setHostnameVerifier(hostnameVerifier);
            conn.setSSLSocketFactory(sslSocketFactory.makeSSLSocketFactoryEnableVerify());

            String agent = makeAgent(btVersion);
            MyLogger.getInstance().debugLog(10,
                    "[class] AsyncHttpRequest agent : " + agent);
            conn.setRequestProperty("User-Agent", agent);
            // The selected device address with colons removed, for example "AA:BB:CC:DD:EE:FF"
            // becomes "AABBCCDDEEFF", is sent as the x-ID header.
            String macaddrWithoutColon
                    = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress().replaceAll(":", "");
            MyLogger.getInstance().debugLog(10,
                    "[class] AsyncHttpRequest macaddrWithoutColon : " + macaddrWithoutColon);
            conn.setRequestProperty("x-ID", macaddrWithoutColon);

            int requestCode = conn.getResponseCode();
            MyLogger.getInstance().debugLog(10,
                    "[class] AsyncHttpRequest [method] doInBackground() http status code : "
                            + requestCode);

            if (requestCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();

                BufferedReader br =
                        new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String str;
                // Lines are joined without separators. The XML parser does not need them.
                while ((str = br.readLine()) != null) {
                    sb.append(str);
                }
                in.close();
            } else {
                // A non-200 status yields an empty body. The finally block still disconnects
                // before this value is returned.
                return "";
            }
        } catch (IOException e) {
            // On an I/O failure, whatever was read so far is returned, which may be empty.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return sb.toString();
    }

    /**
     * 後処理.
     *
     * @param string 前処理の結果データ
     */
    private void onPostExecute(String string) {

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            byte[] byteString = string.getBytes(StandardCharsets.UTF_8);
            InputStream is = new ByteArrayInputStream(byteString);
            // An empty or malformed body throws SAXException here. It is caught below, so no
            // firmware state changes.
            Document doc = db.parse(is);
            NodeList nodeList = doc.getElementsByTagName(TARGET);

            for (int i = 0; i < nodeList.getLength(); i++) {
                Node item = nodeList.item(i);
                String name = ((Element) item).getAttribute(NAME);
                String ver = ((Element) item).getAttribute(VER);
                // Only Target elements whose name is BT are used. Within each one, only the first
                // URI child is taken, because of the break below. More than one BT target would
                // call compareFwVersion once per target.
                if (name.equals(BT)) {
                    NodeList twsNodeList = item.getChildNodes();
                    for (int j = 0; j < twsNodeList.getLength(); j++) {
                        Node twsNode = twsNodeList.item(j);
                        if (twsNode.getNodeName().equals(URI)) {
                            String binurl = twsNode.getTextContent();
                            MyLogger.getInstance().debugLog(10,
                                    "[class] AsyncHttpRequest [Method] onPostExecute() ver:" + ver);
                            MyLogger.getInstance().debugLog(10,
                                    "[class] AsyncHttpRequest [Method] onPostExecute() binurl:" + binurl);
                            // The raw ver attribute is reduced to the XX.YY form before it is
                            // compared.
                            ver = parseVersionFromServer(ver);

                            compareFwVersion(ver, binurl, false);
                            break;
                        }
                    }
                }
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
        MyLogger.getInstance().debugLog(10,
                "[class] AsyncHttpRequest [Method] onPostExecute() "
                        + "string" + string);
    }

    /**
     * 最新Bluetooth FW Versionをセットする.
     *
     * @param getVersion       Bluetooth FW Version
     * @param url              バイナリの取得先URL
     * @param alreadyAccess サーバ取得を行ったかどうかを格納する変数.  true:行わない  false:行う
     */
    public boolean compareFwVersion(String getVersion, String url, boolean alreadyAccess) {
        MyLogger.getInstance().debugLog(10,
                "[class] AsyncHttpRequest [Method] compareFwVersion(): "
                        + "argument was getVersion was" + getVersion
                        + ", url was " + url
                        + ", alreadyAccess was " + alreadyAccess);
        DeviceManager deviceManager = DeviceManager.getInstance();
        int serverVersion;
        // The first lookup only checks that some DeviceMmi exists. If it belongs to the selected
        // address, it is replaced by the instance fetched for that address.
        DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();
        if (null == deviceMmi) {
            MyLogger.getInstance().debugLog(10,
                    "[class] AsyncHttpRequest [Method] compareFwVersion(): deviceMmi was null, so returned false.");
            return false;
        }

        if (DeviceManager.getInstance().isExistDeviceMmi()
                && (DeviceManager.getInstance().iSelectDeviceAddressEqualDeviceMmiAddress())) {
            MyLogger.getInstance().debugLog(10,
                    "[class] AsyncHttpRequest [Method] compareFwVersion() deviceMmi existed.");
            String bdAddress = deviceManager.getSelectBluetoothDeviceBDAddress();
            deviceMmi = deviceManager.getDeviceMmi(bdAddress);
        }

        //チェックを行った日時の保存
        if (!alreadyAccess) {
            // Check results are saved under the device's own model ID, while the download and the
            // bin check below use this.model from setTag.
            DeviceMmiConstants modelId
                    = deviceMmi.getModelId().getValue();
            if (modelId == null) {
                MyLogger.getInstance().debugLog(40,
                        "[class] AsyncHttpRequest [Method] compareFwVersion(): modelId was null,"
                                + " so failed to save checkDate, latestFeVersion and DLPath to preference.");
            } else {
                // Saves the check time in epoch milliseconds as a string, together with the server
                // version and binary URL. This is skipped when alreadyAccess is true.
                dataStore.setFotaLastAccessDate(modelId, String.valueOf(System.currentTimeMillis()));
                dataStore.setLatestFwVersion(modelId, getVersion);
                dataStore.setDLPath(modelId, url);
            }
        }

        serverVersion = parseVersionStringToInt(getVersion);
        // Kept for deleteFwBin, which compares both earbuds against it.
        getLatestVersion = serverVersion;

        // Example: server "34.56" gives 3456 and btVersion "V01.20" gives 120, so an update is
        // needed. An unparsable value counts as 0.
        if (serverVersion > parseVersionStringToInt(btVersion)) {
            MyLogger.getInstance().debugLog(10,
                    "[class] AsyncHttpRequest [Method] compareFwVersion() with downloadedVersion");
            String downloadedFirmwareVersion = dataStore.getDownloadedFirmwareVersion(this.model);
            // "00.00" marks "nothing downloaded". A binary is reused only if it exists on disk and
            // its version equals the server's.
            if (!downloadedFirmwareVersion.equals("00.00")) {
                MyLogger.getInstance().debugLog(10,
                        "[class] AsyncHttpRequest [Method] compareFwVersion(): app had firmware.");
                if (deviceManager.isBinExists(this.model)) {
                    MyLogger.getInstance().debugLog(10,
                            "[class] AsyncHttpRequest [Method] compareFwVersion(): app had bin.");
                    int downloadedVersion = parseVersionStringToInt(downloadedFirmwareVersion);
                    if (serverVersion == downloadedVersion) {
                        MyLogger.getInstance().debugLog(10,
                                "[class] AsyncHttpRequest [Method] compareFwVersion(): "
                                        + "downloaded firm version was equal to had firm version.");
                        if (deviceMmi == null) {
                            MyLogger.getInstance().debugLog(30,
                                    "[class] AsyncHttpRequest [Method] compareFwVersion(): deviceMmi was null.");
                            return false;
                        }
                        // Returns true only here, when a matching binary is already in the
                        // transfer state and the notification is reloaded. Every other path
                        // returns false.
                        if (DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DO_TRANSFER.getId()
                                .equals(deviceMmi.getFwState()
                                        .getValue())) {
                            deviceMmi.reloadFwNotification(true);
                            MyLogger.getInstance().debugLog(10,
                                    "[class] AsyncHttpRequest [Method] compareFwVersion()"
                                            + " firmware state was already FIRM_STATE_DO_TRANSFER");
                            return true;
                        } else {
                            deviceMmi.setFwState(
                                    DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DO_TRANSFER.getId());
                            MyLogger.getInstance().debugLog(10,
                                    "[class] AsyncHttpRequest [Method] compareFwVersion()"
                                            + " firmware state set: FIRM_STATE_DO_TRANSFER");
                            return false;
                        }
                    }
                }
            }
            if (deviceMmi == null) {
                MyLogger.getInstance().debugLog(30,
                        "[class] AsyncHttpRequest [Method] compareFwVersion(): deviceMmi was null.");
                return false;
            }
            // The state becomes DOWNLOADING before the download starts. The download gets the raw
            // version string and this.model.
            deviceMmi.setFwState(DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DOWNLOADING.getId());
            MyLogger.getInstance().debugLog(10,
                    "[class] AsyncHttpRequest [Method] compareFwVersion() [call] DeviceManager.getInstance().downloadLorvevelBin(url)");
            deviceManager.downloadLorvevelBin(url, getVersion, this.model);
        } else {
            MyLogger.getInstance().debugLog(10,
                    "[class] AsyncHttpRequest [method] compareFwVersion   tws firmware version is latest");
            // If the device is not behind the server, the stored binary may be cleaned up first,
            // and then the state is set to LATEST.
            deleteFwBin(this.model);
            if (deviceMmi == null) {
                MyLogger.getInstance().debugLog(30,
                        "[class] AsyncHttpRequest [Method] compareFwVersion(): deviceMmi was null.");
                return false;
            }
            deviceMmi.setFwState(DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_LATEST.getId());
        }
        return false;
    }

    /**
     * バージョン文字列の末尾5文字からピリオドを抜いて数値に直す.
     *
     * @param version バージョン
     * @return 変換した数値、変換できない場合は0
     */
    public int parseVersionStringToInt(String version) {
        // Inputs shorter than 5 characters give 0. Only the last 5 characters count, so "Ver
        // 01.23" and "01.23" both become "0123", which is 123.
        if (version.length() < 5) {
            return 0;
        }
        String strSub = version.substring(version.length() - 5);
        int returnInt = 0;
        try {
            strSub = strSub.replace(".", "");
            returnInt = Integer.parseInt(strSub);
        } catch (NumberFormatException e) {
            MyLogger.getInstance().debugLog(40,
                    e.getLocalizedMessage());
        }
        MyLogger.getInstance().debugLog(10,
                "[class] AsyncHttpRequest [method] parseVersionStringToInt() [return]"
                        + returnInt);
        return returnInt;
    }

    /**
     * サーバから取得したバージョン情報を加工する.
     *
     * @param version サーバから取得したバージョン情報
     * @return 8桁の数字ならXX.YY形式、それ以外は00.00
     */
    private String parseVersionFromServer(String version) {
        String fw = version;
        // Only an 8-digit string is accepted. Example: "12345678" loses its first two digits
        // ("345678"), then positions 4–5 ("3456"), and gets a period at index 2, giving "34.56".
        if (8 != fw.length()) {
            return "00.00";
        }

        if (!Pattern.matches("^[0-9]*$", fw)) {
            return "00.00";
        }

        StringBuilder sb = new StringBuilder(fw);
        sb.delete(0, 2);
        sb.delete(4, 6);
        sb.insert(2, ".");
        return sb.toString();
    }

    /**
     * bin削除の実行.
     *
     * @param modelId: modelId
     */
    public void deleteFwBin(DeviceMmiConstants modelId) {
        MyLogger.getInstance().debugLog(10,
                "[class] AsyncHttpRequest [method] deleteFwBin()");
        String bluetoothAddress = null;
        DeviceMmi deviceMmi = null;
        DeviceManager deviceManager = DeviceManager.getInstance();
        bluetoothAddress = deviceManager.getSelectBluetoothDeviceBDAddress();

        // DeviceMmi is used only when it belongs to the selected address. Otherwise it stays null
        // and the method returns without deleting.
        if (deviceManager.isExistDeviceMmi()
                && deviceManager.iSelectDeviceAddressEqualDeviceMmiAddress()) {
            MyLogger.getInstance().debugLog(10,
                    "[class] AsyncHttpRequest [method] deleteFwBin() : deviceMmi existed.");
            deviceMmi = deviceManager.getDeviceMmi(bluetoothAddress);
        }
        String downloadedFirmwareVersion = dataStore.getDownloadedFirmwareVersion(modelId);
        if (!downloadedFirmwareVersion.equals("00.00")) {
            MyLogger.getInstance().debugLog(10,
                    "[class] AsyncHttpRequest [method] deleteFwBin() "
                            + ": dataStore bin version is not 00.00"
            );
            if (deviceMmi == null) {
                MyLogger.getInstance().debugLog(10,
                        "[class] AsyncHttpRequest [method] deleteFwBin() : deviceMmi was null.");
                return;
            }
            int rightFwVer = parseVersionStringToInt(deviceMmi.getRightFwVersion());
            int leftFwVer = parseVersionStringToInt(deviceMmi.getLeftFwVersion());
            MyLogger.getInstance().debugLog(10,
                    "[class] AsyncHttpRequest [method] deleteFwBin() : "
                            + "right tws fw version is " + rightFwVer
                            + ", left tws fw version is " + leftFwVer
                            + "getLatestFwVersion is " + getLatestVersion
            );

            // Deletion requires both earbud versions to be non-zero, equal to each other, and
            // equal to the last server version. Example: right 3456, left 3456 and latest 3456
            // deletes, while left 3455 keeps the binary.
            if (((0 != rightFwVer) && (0 != leftFwVer))
                    && (0 != getLatestVersion)
                    && (rightFwVer == leftFwVer)
                    && (rightFwVer == getLatestVersion)) {
                MyLogger.getInstance().debugLog(10,
                        "[class] AsyncHttpRequest [method] deleteFwBin()"
                                + " : try bin delete");
                if (updated) {
                    MyLogger.getInstance().debugLog(10,
                            "[class] AsyncHttpRequest [method] deleteFwBin() "
                                    + ": firmwareState was FIRM_STATE_UPDATING,"
                                    + " so displayed updated notification.");
                    NotificationManager nMgr = new NotificationManager();

                    nMgr.dispNotificationUpdateComplete();
                }
                // The new-firmware notification is removed in either case. The downloaded version
                // is then cleared to an empty string, and the bin file for modelId is deleted.
                NotificationManager nMgr = new NotificationManager();
                int ID = Constants.NotificationId.NEW_FW_NOTIFICATION_ID.getNotificationId();
                nMgr.deleteNotification(ID);
                dataStore.setDownloadedFirmwareVersion("", modelId);
                deviceManager.deleteLorvevelBin(modelId);
            }
        }
    }

    /**
     * エージェントの作成.
     *
     * @param maxFwVer: maxFwVer
     */
    private String makeAgent(String maxFwVer) {

        StringBuilder agentSb = new StringBuilder();
        // Format: tag, space, "BT_00", four version digits, "00". Example: tag "X1" with "V01.20"
        // gives "X1 BT_00012000".
        agentSb.append(modelName);
        agentSb.append(" ");
        agentSb.append(BT);
        agentSb.append("_");
        agentSb.append("00");
        String editVersion;

        // Only strings longer than 5 characters are parsed, so a bare "01.20" falls back to
        // "0000", unlike parseVersionStringToInt. The value must not be null.
        if (5 < maxFwVer.length()) {
            editVersion = maxFwVer.substring(maxFwVer.length() - 5);
            editVersion = editVersion.replace(".", "");
            // A 5-character tail without a period stays 5 digits. For example "123456" appends
            // "23456".
            if (!Pattern.matches("^[0-9]*$", editVersion)
            ) {
                agentSb.append("0000");
            } else {
                agentSb.append(editVersion);
            }
        } else {
            agentSb.append("0000");
        }
        agentSb.append("00");
        return agentSb.toString();
    }


    /**
     * 非同期通信のためのクラス.
     */
    private class AsyncHttpRunnable implements Runnable {
        private String result;
        private String urlStr;
        /**
         * Bound to the main looper, so onPostExecute always runs on the UI thread, after the
         * network work has finished on the worker thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());

        /**
         * URLを設定する.
         */
        public void setUrl(String url) {
            MyLogger.getInstance().debugLog(10,
                    "AsyncHttpRunnable setUrl: "
                            + "argument url was " + url + ".");
            urlStr = url;
        }

        @Override
        public void run() {
            MyLogger.getInstance().debugLog(10,
                    "AsyncHttpRunnable run:");
            // The result field carries the body from the worker thread to the posted main-thread
            // callback.
            result = doInBackground(urlStr);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyLogger.getInstance().debugLog(10,
                            "AsyncHttpRunnable Handler run:");
                    onPostExecute(result);
                }
            });
        }
    }
}
