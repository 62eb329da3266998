/*
 * Downloads a firmware update XML off the main thread and extracts the update messages that apply
 * to the connected device. The constructor reads the model tag and firmware version once from
 * DeviceManager's DeviceMmi. execute hands a worker to a background thread, which downloads and
 * parses in doInBackground and then posts the result to the main looper. There onPostExecute
 * stores the message and latest version back into DeviceMmi and informs the listener. The worker
 * writes updatePromoteString and latestFwVersion, which onPostExecute reads afterwards, and the
 * listener must be set before that callback runs.
 */
package com.zennolor.audioconnect.util;

import android.os.Handler;
import android.os.Looper;

import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.manager.DeviceManager;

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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FwUpdatePromoteXmlParser {

    private static final String MODEL = "Model";
    private static final String MODEL_TYPE = "ModelType";
    private static final String VERSION_INFO = "VersionInfo";
    private static final String VER = "ver";
    private static final String STR = "str";
    /**
     * Required length of a ver attribute in the XML; VER_STR_LENGTH - 3 also gives the minimum
     * length of the device version string.
     */
    private static final int VER_STR_LENGTH = 8;

    private String modelType;
    /**
     * Stays null when no DeviceMmi, model id or version was available, and is 0 when the version
     * string could not be parsed; doInBackground refuses both cases.
     */
    private Integer deviceFwVersion;
    /**
     * Version of the first VersionInfo under the matched model, or 0 if no model has matched yet.
     */
    private int latestFwVersion;
    /**
     * Newline-joined str texts, empty when no entry applies.
     */
    private String updatePromoteString;
    private XmlParserListener xmlParserListener = null;

    /**
     * コンストラクタ。
     * DeviceMmiからモデル識別コードを参照してmodelTypeに格納<br>
     * DeviceMmiからデバイスのFwVersionを参照してdeviceFwVersionに格納<br>
     */
    public FwUpdatePromoteXmlParser() {

        MyLogger.getInstance().debugLog(10, "FwUpdatePromoteXmlParser created");

        // Read once here, so later changes to DeviceMmi do not affect the check in doInBackground.
        DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();

        if (deviceMmi != null) {

            // ModelType取得
            if (deviceMmi.getModelId() != null) {
                DeviceMmiConstants deviceMmiConstants = deviceMmi.getModelId().getValue();
                if (deviceMmiConstants != null) {
                    this.modelType = Constants.getFotaTagName(deviceMmiConstants);
                }
            }

            // デバイスのFwVersion取得
            if (deviceMmi.getFwVersion() != null) {
                String fwVersionStr = deviceMmi.getFwVersion().getValue();
                if (fwVersionStr != null) {
                    this.deviceFwVersion = parseVersionStringToInt(fwVersionStr);
                }
            }
        } else {
            MyLogger.getInstance().debugLog(10, "FwUpdatePromoteXmlParser created: deviceMmi was null.");
        }
    }

    /**
     * XML更新促進リクエスト実行。<br>
     * 引数のXMLのURLにバックグラウンドでリクエストをかける。
     */
    public void execute (String url) {

        MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser execute: url was " + url + ".");

        // Creates a new single-thread executor on each call. Calling shutdown right after submit
        // still lets the queued task run, and the thread then ends.
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        FwUpdatePromoteXmlParserRunnable fwUpdatePromoteXmlParserRunnable = new FwUpdatePromoteXmlParserRunnable();
        fwUpdatePromoteXmlParserRunnable.setUrl(url);
        executorService.submit(fwUpdatePromoteXmlParserRunnable);
        executorService.shutdown();
    }

    /**
     * XML更新促進リクエスト実行。<br>
     * 引数のXMLのURLにリクエストをかけて、XMLを解析。
     *
     * @return リクエスト成功時にtrue
     */
    private Boolean doInBackground(String ... url) {

        MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] doInBackground()");

        // ModelType or FwVersionが取得できていない場合
        if (deviceFwVersion == null || modelType == null) {
            MyLogger.getInstance().debugLog(30, "[class] FwUpdatePromoteXmlParser [Method] doInBackground(): modelType or fwVersion was null.");
            return false;
        }
        // FwVersionが0の場合（FwVersion取得できていなかった場合）
        else if (deviceFwVersion.intValue() == 0){
            MyLogger.getInstance().debugLog(30, "[class] FwUpdatePromoteXmlParser [Method] doInBackground(): fwVersion was 0. parse error.");
            return false;
        }

        // XML取得処理

        StringBuilder xmlSb = new StringBuilder();

        // URLを元にURLConnectionを準備
        HttpURLConnection connection = null;
        try {
            // Only the first URL argument is used.
            URL getUrl = new URL(url[0]);
            MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] doInBackground() : " + getUrl);
            connection = (HttpURLConnection)getUrl.openConnection();

            // 接続先からXMLを取得
            InputStream is = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            String line;
            // readLine drops line breaks, so lines are joined without separators, and text inside
            // a str element that spans lines loses its line breaks.
            while ((line = reader.readLine()) != null) {
                xmlSb.append(line);
            }
            is.close();

        } catch (Exception e) {
            MyLogger.getInstance().debugLog(40, "FwUpdatePromoteXmlParser doInBackground() :" + e.getMessage());
            return false;
        } finally {
            MyLogger.getInstance().debugLog(10, "FwUpdatePromoteXmlParser doInBackground() :connection close");
            if (connection != null) {
                connection.disconnect();
            }
        }

        MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] doInBackground() : 取得XML\n" + xmlSb.toString());

        // XML解析
        updatePromoteString = xmlParse(xmlSb.toString());

        MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] doInBackground() : 解析後\n" + updatePromoteString);

        if (updatePromoteString.isEmpty()) {
            MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] doInBackground() : return false, because xmlString not existed.");
            return false;
        }

        MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] doInBackground() : return true, because xmlString existed.");
        return true;
    }

    /**
     * doInBackgroundの結果を受け、DeviceMmiを更新してリスナーに通知。
     *
     * @param xmlResult doInBackground()の結果。
     */
    private void onPostExecute(Boolean xmlResult) {

        MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] onPostExecute()");

        // 更新成否フラグ
        boolean xmlParseSuccess = xmlResult;

        if (xmlResult) {

            // Fetched again on the main thread, so the values go to whichever DeviceMmi is current
            // at this moment.
            DeviceMmi deviceMmi =  DeviceManager.getInstance().getDeviceMmi();

            if (deviceMmi != null) {

                // 促進メッセージと最新バージョンをデバイスMMIにセット
                deviceMmi.setPromoteString(updatePromoteString);
                deviceMmi.setLatestVersionFromPromoteXml(latestFwVersion);

            } else {
                // 促進メッセージをセットせずにfalseにする
                MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] onPostExecute(): deviceMmi was null on this timing, so postValue false.");
                xmlParseSuccess = false;
            }
        }

        // This runs on the main thread through the Handler; without a listener the outcome is only
        // logged.
        if (xmlParserListener != null) {
            MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] onPostExecute(): xmlParserListener was not null.");
            xmlParserListener.OnXmlParseSuccess(xmlParseSuccess);
        } else {
            MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] onPostExecute(): xmlParserListener was null.");
        }
    }

    /**
     * xmlのパースを行う
     * 成功時にはそのリクエストの結果のxmlファイルから、そのFW更新リクエストに必要な情報を抜き出したものを、失敗時には空文字列を返す
     *
     * @param xmlString xmlそのもの
     */
    private String xmlParse(String xmlString) {

        MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] xmlParse() : called argument xmlString was " + xmlString);

        // 返り値
        StringBuilder sb = new StringBuilder();

        try {
            // DocumentBuilderFactoryクラスのインスタンスを取得
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // エンティティ参照を展開しない
            factory.setExpandEntityReferences(false);
            // DocumentBuilderクラスのインスタンスを取得
            DocumentBuilder builder = factory.newDocumentBuilder();
            // パースを実行してDocumentオブジェクトを取得
            Document doc = builder.parse(new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8)));
            // ModelNodeを取得
            NodeList modelNodeList = doc.getElementsByTagName(MODEL);

            // modelに一致するのModelNodeを探す的なやつ
            for (int j = 0; j < modelNodeList.getLength(); j++) {

                MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] xmlParse() : ModelNode一覧取得");

                Node node = modelNodeList.item(j);
                Element element = (Element)node;

                // Only the first Model whose ModelType attribute equals modelType is used, and the
                // break after the inner loop ends the search there. If no model matches, the
                // result stays empty and latestFwVersion keeps its earlier value.
                if (element.getAttribute(MODEL_TYPE).equals(this.modelType)) {

                    // 配下のversionInfoノードのリストを取得
                    NodeList versionInfoNodeList = element.getElementsByTagName(VERSION_INFO);

                    // 配下のVersionInfoを、最新のバージョンのものから参照
                    for (int k = 0; k < versionInfoNodeList.getLength(); k++) {

                        MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] xmlParse() : got VersionInfo list.");

                        Node versionInfoNode = versionInfoNodeList.item(k);
                        element = (Element)versionInfoNode;

                        // A malformed ver attribute yields 0, which is not greater than a positive
                        // device version and so ends the loop.
                        int currentFwVersion = ParseVersionStr(element.getAttribute(VER));

                        // 最新バージョン
                        if (k == 0) {
                            this.latestFwVersion = currentFwVersion;
                        }

                        if (deviceFwVersion.intValue() != 0) {
                            if (deviceFwVersion < currentFwVersion) {
                                MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] xmlParse() : compared device fwVersion with XML latest fwVersion.");
                                // 配下のstrタグの中身を取得
                                NodeList strNodeList = element.getElementsByTagName(STR);

                                MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] xmlParse() : node count was " + strNodeList.getLength());

                                // Each str element under this VersionInfo adds its text plus "\n",
                                // so a non-empty result always ends with a newline.
                                for (int m = 0; m < strNodeList.getLength(); m++) {
                                    sb.append(strNodeList.item(m).getTextContent());
                                    sb.append("\n");
                                }
                            } else {
                                MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] xmlParse() : version was older version to deviceFwVersion. ");
                                break;  // 現バージョンより古いバージョンに達したらbreak
                            }
                        } else {
                            MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [Method] xmlParse() : deviceFwVersion was 0.");
                            break;  // エラー時の処理
                        }
                    }
                    // modelTypeを見つけたらそこで終了
                    break;
                }
            }

        } catch (ParserConfigurationException e) {
            MyLogger.getInstance().debugLog(30, "[class] FwUpdatePromoteXmlParser [Method] xmlParse() : catch ParserConfigurationException, message was " + e.getLocalizedMessage());
            // Clearing sb makes any parse failure indistinguishable from finding no applicable
            // entry, because both return "".
            sb.setLength(0);
        } catch (UnsupportedEncodingException e) {
            MyLogger.getInstance().debugLog(30, "[class] FwUpdatePromoteXmlParser [Method] xmlParse() : catch UnsupportedEncodingException, message was " + e.getLocalizedMessage());
            sb.setLength(0);
        } catch (IOException e) {
            MyLogger.getInstance().debugLog(30, "[class] FwUpdatePromoteXmlParser [Method] xmlParse() : catch IOException, message was " + e.getLocalizedMessage());
            sb.setLength(0);
        } catch (SAXException e) {
            MyLogger.getInstance().debugLog(30, "[class] FwUpdatePromoteXmlParser [Method] xmlParse() : catch SAXException, message was " + e.getLocalizedMessage());
            sb.setLength(0);
        }

        // リクエストは成功したけど、xmlの中身にここまでになるようなものが何もなかったら空文字列を返す
        // 返り値
        return sb.toString();

    }

    /**
     * xmlの中のバージョン表記をintにパースする
     *
     * @param versionStr 8桁のバージョン表記
     * @return パース成功時にはversionStrの3～6文字目をintに変換したもの。失敗時には0。
     */
    private int ParseVersionStr(String versionStr) {

        MyLogger.getInstance().debugLog(10, "FwUpdatePromoteXmlParser ParseVersionStr: called argument versionStr was " + versionStr);

        // バージョン表記が8桁でないものは処理に通さないのでエラー出てるだけ
        if (versionStr.length() != VER_STR_LENGTH) {
            MyLogger.getInstance().debugLog(30, "FwUpdatePromoteXmlParser ParseVersionStr: argument versionStr length was " + versionStr.length() + ", this was under 8, so returned 0.");
            return 0;
        }

        // Keeps characters 3 to 6: "ab0124cd" gives "0124", which parses to 124. A non-numeric
        // slice leaves 0.
        String versionStrNumberOnly = versionStr.substring(2, 6);

        int versionInt = 0;
        try {
            versionInt = Integer.parseInt(versionStrNumberOnly);
        } catch (NumberFormatException e) {
            MyLogger.getInstance().debugLog(30, "FwUpdatePromoteXmlParser ParseVersionStr: catch NumberFormatException, message was " + e.getLocalizedMessage());
        }

        MyLogger.getInstance().debugLog(10, "FwUpdatePromoteXmlParser ParseVersionStr: returned " + versionInt);
        return versionInt;
    }

    /**
     * fwバージョンを表す文字列の末尾5文字からドットを除去して数値化
     * @param source 文字列
     * @return 数値化した文字列
     */
    private int parseVersionStringToInt(String source) {

        MyLogger.getInstance().debugLog(30, "[class] FwUpdatePromoteXmlParser [method] parseVersionStringToInt(): argument was " + source);

        int fwVersion = 0;

        // バージョン表記が5文字はあるはず
        if (source.length() < VER_STR_LENGTH - 3) {
            MyLogger.getInstance().debugLog(30, "[class] FwUpdatePromoteXmlParser [method] parseVersionStringToInt(): argument length was under 5, so return version 0;");
            return 0;
        }

        // Only the last five characters count: "v1.2.3" gives "1.2.3", which becomes "123" without
        // dots and parses to 123. That value is compared with the four-digit slice from
        // ParseVersionStr.
        String replaceTarget = source.substring(source.length() - 5);   // 後ろの5文字だけ解析対象に

        replaceTarget = replaceTarget.replace(".", "");
        try {
            // A remainder that is still not numeric after the dots are removed leaves 0, which
            // doInBackground treats as an unknown version.
            fwVersion = Integer.parseInt(replaceTarget);
        } catch (NumberFormatException e) {
            MyLogger.getInstance().debugLog(40, e.getLocalizedMessage());
        }

        MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [method] parseVersionStringToInt() [return]" + fwVersion);
        return fwVersion;
    }

    /**
     * Must be called before the posted onPostExecute runs, or that result is only logged.
     */
    public void setXmlParserListener(XmlParserListener listener) {
        MyLogger.getInstance().debugLog(10, "[class] FwUpdatePromoteXmlParser [method] setXmlParserListener()");

        this.xmlParserListener = listener;
    }

    /**
     * Receives one boolean per execute on the main thread: true only when a message was found and
     * stored in DeviceMmi.
     */
    public interface XmlParserListener {
        public void OnXmlParseSuccess(boolean isSuccess);
    }

    private class FwUpdatePromoteXmlParserRunnable implements Runnable {

        /**
         * Created together with the runnable and bound to the main looper, so onPostExecute runs
         * on the main thread whichever thread called execute.
         */
        Handler handler = new Handler(Looper.getMainLooper());

        private String url;
        /**
         * Holds the worker's result until the posted runnable reads it on the main thread.
         */
        private Boolean result;

        public void setUrl (String url) {
            MyLogger.getInstance().debugLog(10, "FwUpdatePromoteXmlParserRunnable setUrl: argument url was " + url + ".");
            this.url = url;
        }

        @Override
        public void run() {
            MyLogger.getInstance().debugLog(10, "FwUpdatePromoteXmlParserRunnable run:");
            // Runs the network request and parsing on the executor thread; only the outcome is
            // posted to the main thread.
            result = doInBackground(url);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyLogger.getInstance().debugLog(10, "FwUpdatePromoteXmlParserRunnable Handler run:");
                    onPostExecute(result);
                }
            });
        }
    }
}
