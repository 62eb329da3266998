/*
 * Downloads a firmware file over HTTPS into the app's private file storage on a background thread,
 * then hands the result back to the main thread to record the downloaded version and move the
 * connected device into its transfer state. setData must be called before execute, because connect
 * and onPostExecute read the URL, file, version and model it stores. connect and doInBackground
 * share the stream fields, the byte counters and the future, and each of them cancels that future
 * to signal failure. Only the single worker thread touches the streams, and only the main thread
 * runs onPostExecute.
 */
package com.zennolor.audioconnect.lorvevel.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.util.HttpDigestAuth;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.SdmSslSocketFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AsyncFileDownload {

    private final String TAG = "AsyncFileDownload";

    /**
     * Both timeouts are in milliseconds. The read timeout applies to each blocking read of the
     * response, and the connect timeout applies to opening the socket.
     */
    private final int TIMEOUT_READ = 5000;
    private final int TIMEOUT_CONNECT = 30000;

    // 読み込みバッファサイズ
    private final int BUFFER_SIZE = 1024;

    /**
     * One buffer is reused for every read, so each write must pass the count that read returned
     * rather than the buffer length.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];              //バッファー
    /**
     * totalByte comes from getContentLength, which is -1 when the server sends no length. connect
     * resets currentByte to 0, and the read loop adds each chunk's size to it.
     */
    private int totalByte = 0;                                  //総バイト
    private int currentByte = 0;                                //現在のバイト

    private URL url;
    private URLConnection urlConnection;
    private HttpsURLConnection connection;
    private InputStream inputStream;
    private BufferedInputStream bufferedInputStream;
    private FileOutputStream fileOutputStream;
    /**
     * Starts unset until setData stores the caller's model, from which modelName is derived as the
     * User-Agent prefix.
     */
    private DeviceMmiConstants model = DeviceMmiConstants.MODEL_NAME_UNSET;
    private String modelName = "";

    private String urlString;
    private File outputFile;
    private String version;

    /**
     * Serves as the cancellation flag that connect and doInBackground both set and check, so it
     * must be assigned before the task runs.
     */
    private Future<?> future;

    public AsyncFileDownload() {
    }

    /**
     * アップデートファイルがあるURLと保存するファイル及び目的のバージョン
     *
     * @param urlString アップデートファイルがあるURL
     * @param outputFile アップデートファイルを保存するファイル
     * @param version Update version
     * @param model DeviceMmiConstants device type
     */
    public void setData(String urlString, File outputFile, String version, DeviceMmiConstants model) {
        MyLogger.getInstance().debugLog(10,
                TAG + " setData: called argument rul was " + urlString + ", oFile was " + outputFile + ", version was " + version + ", model was " + model);

        // These fields are only read later on the worker thread, so they must be set before
        // execute.
        this.urlString = urlString;
        this.outputFile = outputFile;
        this.version = version;
        this.model = model;
        modelName = Constants.getFotaTagName(model);
    }

    /**
     * 実行
     */
    public void execute() {
        MyLogger.getInstance().debugLog(10, "[class] AsyncFileDownload execute:");
        // Each call creates its own single-thread executor. shutdown only stops new submissions,
        // so the queued task still runs and the thread ends afterwards.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AsyncFileDownloadRunnable runnable = new AsyncFileDownloadRunnable();
        runnable.setUrl(urlString);
        FutureTask<Void> task = new FutureTask<Void>(runnable, null);
        // future is assigned before the task is handed to the executor, so the worker never sees a
        // null future.
        future = task;
        executor.execute(task);
        executor.shutdown();
    }

    /**
     * Runs the download on the worker thread, then posts the Boolean result to the main looper so
     * onPostExecute touches application state only on the main thread.
     */
    private class AsyncFileDownloadRunnable implements Runnable {
        Handler handler = new Handler(Looper.getMainLooper());

        private String url;
        private Boolean result;

        public void setUrl(String url) {
            MyLogger.getInstance().debugLog(10,
                    "AsyncFileDownloadRunnable" + " setUrl: argument url was " + url + ".");

            this.url = url;
        }


        @Override
        public void run() {
            MyLogger.getInstance().debugLog(10, "AsyncFileDownloadRunnable run:");

            // doInBackground ignores its argument and connects using the urlString field instead.
            result = doInBackground(this.url);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyLogger.getInstance().debugLog(10, "AsyncFileDownloadRunnable Handler run:");

                    onPostExecute(result);
                }
            });
        }
    }

    /**
     * バックグランドで実行
     *
     * @param strings 文字列が渡される（未使用）
     * @return 成功したかどうかのBoolean
     */
    private Boolean doInBackground(String... strings) {
        // 接続
        try {
            // connect can also cancel the future without throwing, for a missing firmware version
            // or a non-200 status. An IOException is turned into the same cancellation, so the
            // check below covers all three cases.
            connect();
        } catch (IOException e) {
            MyLogger.getInstance().debugLog(40, TAG + " doInBackground: ConnectError:" + e.toString());
            future.cancel(true);
        }

        if (future.isCancelled()) {
            MyLogger.getInstance().debugLog(30, TAG + " doInBackground isCancelled:");
            closeSilently();
            return false;
        }

        // ストリームからの取込できなかったときにエラーを出す
        if (bufferedInputStream != null) {
            // 受信サイズ分だけFileOutputStreamへ書き込む
            int readByte;
            try {

                // read returns -1 at the end of the stream. Otherwise it returns up to 1024 bytes,
                // which are written unchanged.
                while (!((readByte = bufferedInputStream.read(buffer)) == -1)) {

                    fileOutputStream.write(buffer, 0, readByte);
                    currentByte = currentByte + readByte;

                    // Cancellation is checked after each chunk. Leaving the loop here still falls
                    // through to close() and returns true.
                    if (future.isCancelled()) {
                        break;
                    }
                }
            } catch (IOException e) {
                MyLogger.getInstance().debugLog(40,
                        TAG + " doInBackground: catch IOException message was " + e.getMessage()

                );
                // A read or write failure closes everything and returns false, so onPostExecute
                // does nothing.
                closeSilently();
                return false;
            }
        } else {
            MyLogger.getInstance().debugLog(10, TAG + " doInBackground: bufferedInputStream == null");
        }
        // A failure while closing is only logged, and the result stays true.
        try {
            close();
        } catch (IOException e) {
            MyLogger.getInstance().debugLog(40, TAG + " doInBackground: CloseError:" + e.toString());
        }
        return true;
    }

    /**
     * バックグランドで実行完了時
     *
     * @param isSuccess doInBackgroundの戻り値（成功したかどうかのBoolean）
     */
    private void onPostExecute(Boolean isSuccess) {
        MyLogger.getInstance().debugLog(10, "onPostExecute()" + " result: " + isSuccess);

        if (isSuccess) {
            //ファームアップ実行
            {
                //Application Context の取得
                Context context = MyApplication.getAppContext();

                //ダウンロードされたFWバージョンの保存
                new DataStore(context).setDownloadedFirmwareVersion(version, model);

                // The downloaded version has already been saved at this point, so it stays
                // recorded even if the checks below stop the flow.
                DeviceManager deviceManager = DeviceManager.getInstance();

                // The flow stops when the selected Bluetooth address differs from the DeviceMmi's
                // address.
                if(!deviceManager.iSelectDeviceAddressEqualDeviceMmiAddress()){
                    MyLogger.getInstance().debugLog(30, "onPostExecute(): deviceMmi bdAddress was not equal connecting bdAddress.");
                    return;
                }
                
                //DeviceMmiのAiroha用を取得
                DeviceMmiLorvevel deviceMmiLorvevel = (DeviceMmiLorvevel) deviceManager.getDeviceMmi();

                // The cast above throws ClassCastException if the DeviceMmi is a different
                // subtype. This check only covers the case where there is no DeviceMmi at all.
                if (deviceMmiLorvevel == null) {
                    MyLogger.getInstance().debugLog(10, "onPostExecute()" + " result: deviceMmiLorvevel was null.");
                    return;
                }

                // fwState を "DO_TRANSER"にセットする。
                deviceMmiLorvevel.setFwState(DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DO_TRANSFER.getId());
                
                // The firmware state is set first, so fotaInfo runs with the transfer state
                // already in place.
                deviceMmiLorvevel.fotaInfo();
            }
        }
    }

    /**
     * Opens the connection, runs digest authentication, sets the ID and agent headers, checks the
     * status, and then opens the response stream and the output file. The steps must run in this
     * order because the headers go on the connection that tryAuth returns.
     */
    private void connect() throws IOException {
        SdmSslSocketFactory sdmSslSocketFactory = new SdmSslSocketFactory();
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv =
                        HttpsURLConnection.getDefaultHostnameVerifier();
                MyLogger.getInstance().debugLog(10, "[class] AsyncFileDownload hostname : " + hostname);
                // Accepts only this exact hostname, and only when the platform's default verifier
                // also accepts the session.
                return hostname.equals("firmware-download.example") && hv.verify(hostname, session);
            }
        };

        url = new URL(urlString);
        // The cast throws ClassCastException for a URL that is not https.
        connection = (HttpsURLConnection) url.openConnection();

        // タイムアウトを設定する
        connection.setReadTimeout(TIMEOUT_READ);
        //URLの接続
        connection.setConnectTimeout(TIMEOUT_CONNECT);
        connection.setHostnameVerifier(hostnameVerifier);
        connection.setSSLSocketFactory(sdmSslSocketFactory.makeSSLSocketFactoryEnableVerify());
        connection.connect();

        HttpDigestAuth httpDigestAuth = new HttpDigestAuth();
        // tryAuth returns the connection to use from here on, which is why the verifier and socket
        // factory are set again on it.
        connection = httpDigestAuth.tryAuth(connection, HttpDigestAuth.USER_ID, HttpDigestAuth.PASSWORD);
        connection.setHostnameVerifier(hostnameVerifier);
        connection.setSSLSocketFactory(sdmSslSocketFactory.makeSSLSocketFactoryEnableVerify());

        String macaddrWithColon = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        // For example, "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", which is sent as the x-ID
        // header.
        String macaddrWithoutColon = macaddrWithColon.replaceAll(":", "");
        MyLogger.getInstance().debugLog(10, "[class] AsyncFileDownload macaddrWithoutColon : " + macaddrWithoutColon);
        connection.setRequestProperty("x-ID", macaddrWithoutColon);

        DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();
        // Returns before opening any streams, so doInBackground finds the future cancelled and
        // returns false.
        if(deviceMmi == null || deviceMmi.getFwVersion().getValue() == null){
            MyLogger.getInstance().debugLog(30, "[class] AsyncFileDownload: tried to makeAgent by using fwVersion, but object was null.");
            future.cancel(true);
            return;
        }
        String agent = makeAgent(deviceMmi.getFwVersion().getValue());
        MyLogger.getInstance().debugLog(10, "[class] AsyncFileDownload agent : " + agent);
        connection.setRequestProperty("User-Agent", agent);

        // HTTPステータスコードの取得
        int statusCode = connection.getResponseCode();
        MyLogger.getInstance().debugLog(10,"[class] AsyncFileDownload [method] connect() http status code : " + statusCode);

        // A status other than 200 disconnects the connection and cancels the future, which
        // doInBackground sees after connect returns.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            // no HTTP_OK
            connection.disconnect();
            future.cancel(true);
        }

        // ストリームの受け取り準備
        inputStream = connection.getInputStream();
        // The buffer size matches the read buffer, so each read can fill at most one buffered
        // block.
        bufferedInputStream = new BufferedInputStream(inputStream,
                BUFFER_SIZE);

        // ストレージへの書き込み準備
        fileOutputStream = MyApplication.getAppContext()
                .openFileOutput(outputFile.getName(), Context.MODE_PRIVATE);
        // Only the file name is used, so the file lands in the app's private files directory, and
        // MODE_PRIVATE replaces any existing file with that name.
        totalByte = connection.getContentLength();
        currentByte = 0;
    }

    /**
     * The file is flushed and closed before the network side, and a null check on each field lets
     * this run after a partial connect.
     */
    private void close() throws IOException {
        // Flush and close the file first, then the network stream and connection.
        if (fileOutputStream != null) {
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        if (bufferedInputStream != null) {
            bufferedInputStream.close();
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Lets failure paths release resources without throwing a second exception.
     */
    private void closeSilently() {
        try {
            close();
        } catch (IOException e) {
            MyLogger.getInstance().debugLog(40, TAG + " doInBackground: CloseError:" + e.toString());
        }
    }

    /**
     * Builds the User-Agent as modelName, a space, "BT_00", four version digits and "00". For
     * example, "1.02.03" keeps its last five characters "02.03", drops the dot to get "0203", and
     * yields "<modelName> BT_00020300".
     */
    private String makeAgent(String target_version) {
        MyLogger.getInstance().debugLog(10,
                TAG + " makeAgent: called argument target_version was " + target_version);

        StringBuilder userAgent = new StringBuilder();
        userAgent.append(modelName); // 機種プレフィックス
        userAgent.append(" ");
        userAgent.append("BT"); // 機器区別
        userAgent.append("_");
        userAgent.append("00"); // DEVICEID
        String currentVersion;
        // A version shorter than five characters gets the placeholder "0000".
        if (5 <= target_version.length()) {
            currentVersion = target_version.substring(target_version.length() - 5).replace(".", "");
            // The pattern also matches an empty string, so five dots would append nothing.
            if (!Pattern.matches("^[0-9]*$", currentVersion)) {
                userAgent.append("0000"); // VERSION:適当な値
            } else {
                userAgent.append(currentVersion);
            }
        } else {
            userAgent.append("0000"); // VERSION:適当な値
        }

        userAgent.append("00"); // UNUSED_MM22_ID:適当な値

        return userAgent.toString();
    }

}
