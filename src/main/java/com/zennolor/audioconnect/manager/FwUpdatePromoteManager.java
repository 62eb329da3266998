/*
 * Fetches a locale-specific firmware update promotion document and reports through
 * PromoteManagerListener whether an update should be promoted. startGetFwUpdatePromote asks
 * LogStorage for a pre-signed URL for change_log/<locale>.xml. The shared logStorageListener
 * receives the URL and hands it to FwUpdatePromoteXmlParser, and a successful parse triggers
 * checkNewFwBinary and a true callback. Each network stage arms one 5-second fail-safe on the
 * main-thread handler, and each failure exit, including the fail-safe firing, reports false and
 * then releases the timer and the LogStorage listener. The constructor sets LogStorage's work path
 * and copies certificate and key assets into app-private storage before any request.
 */
package com.zennolor.audioconnect.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.util.FwUpdatePromoteXmlParser;
import com.zennolor.audioconnect.util.LogStorage;
import com.zennolor.audioconnect.util.LogStorageListener;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.NetworkEnableCheck;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FwUpdatePromoteManager {
    /**
     * Folder prefix for the requested object key; getLocaleXmlName appends a file such as en.xml
     * to form change_log/en.xml.
     */
    private final String SDM_SERVER_ADDRESS = "change_log/";
    /**
     * Each certificate asset below is paired with the storage name that copyCertificateAndKeyFiles
     * writes it under; the client file keeps its own name.
     */
    private final String CACERT_FILE_NAME = "cacert.pem";
    private final String Azure_CACERT_FILE_NAME = "DigiCertGlobalRootG2.pem";
    private final String PDP_CACERT_FILE_NAME = "DigiCertGlobalRootCA.pem";
    private final String HASHNAME_CACERT_FILE_NAME = "653b494a.0";
    private final String Azure_HASHNAME_CACERT_FILE_NAME = "607986c7.0";
    private final String PDP_HASHNAME_CACERT_FILE_NAME = "3513523f.0";
    private final String CLIENT_FILE_NAME = "client.pem";

    /**
     * Passed unchanged to confirmLorvevelFwVersion; set it through setIsAfterFirmwareUpdate before
     * starting a run.
     */
    private boolean isAfterFirmwareUpdate;
    /**
     * Pending fail-safe task; it is non-null exactly while a timeout is armed, which lets
     * createFailSafe refuse a second one and tells releaseFailSafe what to cancel.
     */
    private Runnable runnable;
    /**
     * Bound to the main looper, so the fail-safe's false report runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private LogStorage logStorage;

    private PromoteManagerListener promoteManagerListener = null;

    /**
     * Fail-safe delay in milliseconds: 5 * 1000 = 5000, five seconds per network stage.
     */
    private final int NETWORK_ACCESS_FAIL_SAFE_TIME = 5 * 1000;

    // デバッグ用
    private Date startTime;
    private Date endTime;

    /**
     * Sets up LogStorage first, then copies the certificate files; the copy result is ignored, so
     * construction completes even if an asset is missing.
     */
    public FwUpdatePromoteManager() {
        initLogupload();
        copyCertificateAndKeyFiles();
    }


    /**
     * Attached only for the pre-signed URL request; while attached it receives every LogStorage
     * response, so the request code is checked.
     */
    private LogStorageListener logStorageListener = new LogStorageListener() {
        @Override
        public void onResponse(LogStorage.REQUEST_CODE request_code, int errorCode, String param) {
            MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager logStorageListener: onResponse. " + "code was " + request_code + ", result was " + errorCode + ", msg was " + param);

            // Success needs the information request code, error code 0 and a non-empty param,
            // which is used as the URL of the promotion XML; anything else reports false and
            // releases resources.
            if (request_code == LogStorage.REQUEST_CODE.REQUEST_INFORMATION && errorCode == 0 && ! param.isEmpty()) {
                MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager logStorageListener: callback param success.");
                // The old timer must be cancelled before getFwUpdateString, because createFailSafe
                // only arms when no runnable is pending; otherwise the parse stage would inherit
                // whatever time the URL stage had left.
                releaseFailSafe();
                getFwUpdateString(param);
                // Detaches after the parse is launched, since the parse no longer depends on
                // LogStorage.
                releaseLogStorageListener();
            } else {
                MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "FwUpdatePromoteManager logStorageListener: onResponse, but param error.");
                postFalseToGetIsUpdatePromote();
            }
        }
    };

    /**
     * Entry point of a run; register a listener first, or results are only logged.
     */
    public void startGetFwUpdatePromote() {
        MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager startGetFwUpdatePromote: called.");

        getFwPromoteServerUrl();
    }

    /**
     * Runs after a successful parse; it hands the firmware version, model id and
     * isAfterFirmwareUpdate to DeviceManager, and on no network or missing device data it only
     * releases resources without calling the listener.
     */
    private void checkNewFwBinary() {
        MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager checkNewFwBinary: called.");

        if (!NetworkEnableCheck.isEnableNetwork()) {
            MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "FwUpdatePromoteManager checkNewFwBinary: postValue false, because of no network.");
            releaseAllResource();
            return;
        }

        DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();
        if (deviceMmi != null && deviceMmi.getModelId() != null && deviceMmi.getFwVersion() != null) {
            DeviceManager.getInstance().confirmLorvevelFwVersion(
                    deviceMmi.getFwVersion().getValue(),
                    isAfterFirmwareUpdate,
                    deviceMmi.getModelId().getValue(),
                    true);
        } else {
            MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "FwUpdatePromoteManager checkNewFwBinary: postValue false, because deviceMmi was null.");
            releaseAllResource();
        }
    }

    /**
     * First stage: arms the fail-safe and requests a pre-signed URL for the locale's XML, e.g.
     * change_log/ja.xml on a Japanese device; the answer arrives in logStorageListener.
     */
    private void getFwPromoteServerUrl() {
        MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager getFwPromoteServerUrl: called.");

        if (!NetworkEnableCheck.isEnableNetwork()) {
            MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "FwUpdatePromoteManager getFwPromoteServerUrl: postValue false, because of no network.");
            postFalseToGetIsUpdatePromote();
            return;
        }

        // Reports false if no response arrives in time.
        createFailSafe();

        // The listener is attached before the request so that an early response is not missed.
        logStorage.setListener(logStorageListener);
        logStorage.logstorage_requestPreSignedURL(LogStorage.REQUEST_CODE.REQUEST_INFORMATION, SDM_SERVER_ADDRESS + getLocaleXmlName());
    }

    /**
     * Second stage: parses the XML at the given URL through the parser's execute call and reports
     * the outcome from the parser callback.
     */
    private void getFwUpdateString(String promote_url) {
        MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager getFwUpdateString: called.");

        if (!NetworkEnableCheck.isEnableNetwork()) {
            MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "FwUpdatePromoteManager getFwUpdateString: postValue false, because of no network.");
            postFalseToGetIsUpdatePromote();
            return;
        }

        // Reports false if parsing does not finish in time.
        createFailSafe();

        DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();
        if (deviceMmi != null) {
            FwUpdatePromoteXmlParser parser = new FwUpdatePromoteXmlParser();
            parser.setXmlParserListener(new FwUpdatePromoteXmlParser.XmlParserListener() {
                @Override
                public void OnXmlParseSuccess(boolean isSuccess) {
                    MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager FwUpdatePromoteXmlParser OnXmlParseSuccess : isSuccess was " + isSuccess);

                    // On success the timer is cancelled first, so the fail-safe cannot report
                    // false after the true result; the version check is started before the
                    // listener hears true.
                    if (isSuccess) {
                        releaseFailSafe();
                        checkNewFwBinary();

                        if (promoteManagerListener != null) {
                            promoteManagerListener.OnGetUpdatePromote(true);
                        } else {
                            MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager FwUpdatePromoteXmlParser OnXmlParseSuccess : promoteManagerListener was null");
                        }
                    } else {
                        postFalseToGetIsUpdatePromote();
                    }
                }
            });
            parser.execute(promote_url);
        } else {
            // With no device data nothing is parsed and the fail-safe armed above stays pending,
            // so the listener hears false after five seconds.
            MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "FwUpdatePromoteManager getFwUpdateString: deviceMmi was null.");
        }
    }

    /**
     * Arms at most one timeout; a second call while one is pending only logs, and the original
     * deadline stays in place.
     */
    private void createFailSafe() {
        MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager createFailSafe: called.");

        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager createFailSafe: failSafe was fired.");
                    // postFalseToGetIsUpdatePromote ends in releaseFailSafe, which clears runnable
                    // so that a later run can arm a new timeout.
                    postFalseToGetIsUpdatePromote();
                }
            };
            handler.postDelayed(runnable, NETWORK_ACCESS_FAIL_SAFE_TIME);
        } else {
            MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "FwUpdatePromoteManager createFailSafe: failSafe was already set..");
        }
    }

    /**
     * Debug timing helpers: logStartTIme and logEndTime record wall-clock instants, and
     * logExecutreTime logs their difference in milliseconds, e.g. 12:00:00.100 to 12:00:01.350
     * gives 1250.
     */
    private void logStartTIme() {
        startTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        MyLogger.getInstance().debugLog(MyLogger.LOG_INFO, "FwUpdatePromoteManager logStartTIme: startTime was: " + sdf.format(startTime));
    }

    private void logEndTime() {
        endTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        MyLogger.getInstance().debugLog(MyLogger.LOG_INFO, "FwUpdatePromoteManager logEndTime: startTime was: " + sdf.format(endTime));
    }

    private void logExecutreTime() {
        // Both instants must have been recorded; otherwise only a warning is logged.
        if (startTime != null && endTime != null) {
            try {
                long executeTime = endTime.getTime() - startTime.getTime();
                MyLogger.getInstance().debugLog(MyLogger.LOG_INFO, "FwUpdatePromoteManager logExecutreTime: executeTime was : " + executeTime + " millSec.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "FwUpdatePromoteManager logExecutreTime: startTime or endTime was null.");
        }
    }


    /**
     * Common failure exit: it tells the listener false, then cancels the timer and detaches from
     * LogStorage; releasing when nothing is armed only logs a warning in releaseFailSafe.
     */
    private void postFalseToGetIsUpdatePromote() {
        MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager postFalseToGetIsUpdatePromote: called.");

        if (promoteManagerListener != null) {
            promoteManagerListener.OnGetUpdatePromote(false);
        } else {
            MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager postFalseToGetIsUpdatePromote: promoteManagerListener was null.");
        }

        releaseAllResource();
    }

    /**
     * Public so that an owner can cancel a pending run; it drops the timer and the LogStorage
     * listener but leaves promoteManagerListener set.
     */
    public void releaseAllResource() {
        MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager releaseAllResources: called.");

        releaseFailSafe();
        releaseLogStorageListener();
    }

    private void releaseFailSafe() {
        MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager releaseFailSafe: called.");

        // removeCallbacks only cancels a task that has not yet run; nulling the field marks that
        // no timeout is armed.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        } else {
            MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "FwUpdatePromoteManager releaseFailSafe: runnable was null, so did not remove failSafe.");
        }
    }

    private void releaseLogStorageListener() {
        MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager releaseLogStorageListener: called.");
        logStorage.removeListener(logStorageListener);
    }

    /**
     * Maps the default locale's language to an XML name, and only French also looks at the
     * country: fr_CA gives fr-ca.xml, fr_FR gives fr.xml, and an unlisted language such as zh
     * falls back to en.xml.
     */
    private String getLocaleXmlName()
    {
        String language = null;
        String country = null;
        String xmlName = "";

        country = Locale.getDefault().getCountry();
        language =  Locale.getDefault().getLanguage();
        switch (language) {
            case "en":
                xmlName = "en.xml";
                break;
            case "ja":
                xmlName = "ja.xml";
                break;
            case "fr":
                if ( country.equals("CA") ) {
                    xmlName = "fr-ca.xml";
                }
                else {
                    xmlName = "fr.xml";
                }
                break;
            case "pl":
                xmlName = "pl.xml";
                break;
            case "ru":
                xmlName = "ru.xml";
                break;
            case "es":
                xmlName = "es.xml";
                break;
            case "de":
                xmlName = "de.xml";
                break;
            case "it":
                xmlName = "it.xml";
                break;
            default:
                xmlName = "en.xml";
                break;
        }
        MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager getLocaleXmlName() addLocaleXml:" + xmlName);
        return xmlName;
    }

    public void setIsAfterFirmwareUpdate(boolean isAfterFirmwareUpdate) {
        this.isAfterFirmwareUpdate = isAfterFirmwareUpdate;
    }
    public void setPromoteManagerListener(final PromoteManagerListener listener) {
        MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "FwUpdatePromoteManager setPromoteManagerListener:");

        promoteManagerListener = listener;
    }

    /**
     * Points LogStorage at the app's files directory, the same directory that openFileOutput
     * writes the copied certificates to; any exception is only logged.
     */
    private void initLogupload() {
        try {
            logStorage = LogStorage.getInstance();

            String dir = MyApplication.getAppContext().getFilesDir().getAbsolutePath();
            logStorage.logstorage_setWorkPath(dir);
        }catch (Exception ex) {
            MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, ex.getMessage());
        }
    }

    /**
     * Copies the four files in order and stops at the first failure, so any files after a failed
     * copy are not written.
     */
    private boolean copyCertificateAndKeyFiles() {
        if(!copyAssetToAppStorage(MyApplication.getAppContext(), CACERT_FILE_NAME, HASHNAME_CACERT_FILE_NAME))
            return false;
        if(!copyAssetToAppStorage(MyApplication.getAppContext(), PDP_CACERT_FILE_NAME, PDP_HASHNAME_CACERT_FILE_NAME))
            return false;
        if(!copyAssetToAppStorage(MyApplication.getAppContext(), Azure_CACERT_FILE_NAME, Azure_HASHNAME_CACERT_FILE_NAME))
            return false;
        if(!copyAssetToAppStorage(MyApplication.getAppContext(), CLIENT_FILE_NAME, CLIENT_FILE_NAME))
            return false;
        return true;
    }

    /**
     * Streams the asset in 1024-byte chunks into a private file of the given name, replacing any
     * existing file; try-with-resources closes both streams, and any IOException returns false.
     */
    private boolean copyAssetToAppStorage(Context context, String assetName, String storageName) {
        AssetManager am = context.getAssets();
        try (InputStream is = am.open(assetName);
             FileOutputStream fos = context.openFileOutput(storageName, Context.MODE_PRIVATE))
        {
            byte buf[] = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop.
            while((len = is.read(buf)) >= 0)
            {
                fos.write(buf, 0, len);
            }

            return true;
        }
        catch (IOException ex)
        {
            MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "Cannot copy file." + ex.getMessage());
            return false;
        }
    }


    /**
     * Receives true after a successful parse and false on any failure or timeout; calls from the
     * fail-safe arrive on the main thread.
     */
    public interface PromoteManagerListener {
        void OnGetUpdatePromote(boolean isUpdatePromote);
    }
}
