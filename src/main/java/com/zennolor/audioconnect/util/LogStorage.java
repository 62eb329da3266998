/*
 * Wraps a native log-storage library behind one instance that is created eagerly. Construction
 * loads the shared libraries, and the public logstorage_ methods check their arguments before
 * forwarding to private native methods. Results come back through logstorage_EndCB and
 * logstorage_callback, which pass them to the listeners registered with setResultListener and
 * setListener. A forced store with an empty key is answered at once through logstorage_EndCB with
 * NO_DATA, while the add methods drop bad input after only logging. Register a LogStorageListener
 * before requesting a pre-signed URL, because that request is ignored while none is present.
 */
package com.zennolor.audioconnect.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogStorage {
    private static final String LOG_TAG = "LogStorage";
    /**
     * Created during class initialisation, so the first reference to LogStorage loads the native
     * libraries before any native method can be called.
     */
    private static LogStorage logStorage = new LogStorage();
    // JNICallback
    private List<LogStorageListener> mLogStorageListeners = new CopyOnWriteArrayList<>();
    private List<LogStorageResultListener> mLogStorageResultListeners = new CopyOnWriteArrayList<>();
    // LogStorage
    private static final String LOGSTORAGE_LIB = "logstorage";

    // JNI
    private native void getPreSignedURL(int requestCode, String filepath);
    private native void addLogDataInLogcatFormat(java.lang.String tag, int level, java.lang.String areaID, java.lang.String data);
    private native void addLogDataInFile(java.lang.String fname, java.lang.String body);
    private native void addLogDataInFreeFormat(java.lang.String tag, java.lang.String body);
    private native void setLogstorageMode(int mode);
    private native int getLogstorageMode();
    private native void storageForce(java.lang.String key);
    private native void eraseLogData(java.lang.String key);
    private native void setConfigDir(java.lang.String configDir);

    /**
     * Request kinds passed by id to the native URL request and handed back to
     * LogStorageListener.onResponse.
     */
    public enum REQUEST_CODE {
        REQUEST_OKOMARIGOTO(0),
        REQUEST_INFORMATION(1);

        private final int id;
        // 番号
        public int getId() {
            return id;
        }
        REQUEST_CODE(int id) {
            this.id = id;
        }

        /**
         * Linear search over the values. An unknown id such as 5 yields null, so onResponse can
         * receive a null request code.
         */
        public static REQUEST_CODE getById(int id) {
            for (REQUEST_CODE code : REQUEST_CODE.values()) {
                if (code.getId() == id) {
                    return code;
                }
            }
            return null;
        }
    }

    public enum LOG_STORAGE_RET_STATUS {
        // storageForce時の成否を表す列挙子
        LOG_STORAGE_RET_STATUS_SUCCESS(0),
        LOG_STORAGE_RET_STATUS_NO_DATA(1),
        LOG_STORAGE_RET_STATUS_NO_UPLOAD(2),
        LOG_STORAGE_RET_STATUS_FAILED(3),
        LOG_STORAGE_RET_STATUS_DEFAULT(4);

        private final int id;
        // 番号
        public int getId() {
            return id;
        }
        LOG_STORAGE_RET_STATUS(int id) {
            this.id = id;
        }

        /**
         * Unlike REQUEST_CODE, an unknown id such as 9 maps to DEFAULT rather than null, so
         * logstorage_EndCB can call name() on the result for any integer.
         */
        public static LOG_STORAGE_RET_STATUS getById(int id) {
            for (LOG_STORAGE_RET_STATUS code : LOG_STORAGE_RET_STATUS.values()) {
                if (code.getId() == id) {
                    return code;
                }
            }
            return LOG_STORAGE_RET_STATUS_DEFAULT;
        }
    }

    /**
     * Level numbers 2 to 7, passed as level.id to the native logcat-format add.
     */
    public enum LOGSTORAGE {
        LOG_VERBOSE(2),
        LOG_DEBUG(3),
        LOG_INFO(4),
        LOG_WARN(5),
        LOG_ERROR(6),
        LOG_FATAL(7);

        private final int id;
        LOGSTORAGE(int id) { this.id = id; }
    }

    // setLogstorageMode時の引数
    public enum MODE {
        /**
         * Values exchanged with the native mode setter and getter. UNSET is also what the getter
         * reports for any value the native side returns that it does not recognise.
         */
        FALSE(0),
        UPLOAD(1),
        UNSET(-1);

        private final int mode;
        MODE(int mode) { this.mode = mode; }
        public int getValue() { return mode; }
    }

    /**
     * Private, so the static field holds the only instance. Construction calls the static
     * loadLibrary.
     */
    private LogStorage() {
        loadLibrary();
    }

    public static LogStorage getInstance() {
        return logStorage;
    }

    // 初期設定
    public static void loadLibrary() {
        try {
            // ロード
            System.loadLibrary("c++_shared");
            // c++_shared is loaded before logstorage so that the C++ runtime the library needs is
            // already present.
            System.loadLibrary(LOGSTORAGE_LIB);
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_INFO, LOG_TAG + " LoadLibrary " + LOGSTORAGE_LIB);
        } catch (Exception | UnsatisfiedLinkError e) {
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, LOG_TAG + " " + e.toString());
        }
    }

    // 開始コールバック（処理なし）
    public void logstorage_StartCB() {
    }

    public void logstorage_storageForce(String key) {
        // A null or empty key skips the native call and reports NO_DATA with an empty key,
        // synchronously on the calling thread, so result listeners still receive an outcome.
        if (key == null || key.isEmpty()) {
            // 引数がnullまたは空文字
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, LOG_TAG + " keyobject is null or empty. Don't execute storageForce.");
            // Don't execute . notify Last LOGSTORAGE EndCB.
            logstorage_EndCB("", LOG_STORAGE_RET_STATUS.LOG_STORAGE_RET_STATUS_NO_DATA.getId());
        } else {
            storageForce(key);
        }
    }

    public void logstorage_setLogstorageMode(MODE mode) {
        setLogstorageMode(mode.getValue());
    }

    /**
     * Maps the native int back to MODE: 0 is FALSE, 1 is UPLOAD, and anything else, for example -1
     * or 7, is UNSET.
     */
    public MODE logstorage_getLogstorageMode() {
        int retValue = getLogstorageMode();
        if (retValue == MODE.FALSE.getValue()) {
            return MODE.FALSE;
        }
        if (retValue == MODE.UPLOAD.getValue()) {
            return MODE.UPLOAD;
        }
        return MODE.UNSET;
    }

    /**
     * Shorthand for erasing with an empty key.
     */
    public void logstorage_eraseLogData() {
        logstorage_eraseLogData("");
    }

    // ERASE LOG
    public void logstorage_eraseLogData(String keyobject) {
        // A null key is normalised to the empty string, so the native side receives "" for both
        // null and empty keys.
        if (keyobject == null || keyobject.isEmpty()) {
            eraseLogData("");
        } else {
            eraseLogData(keyobject);
        }
    }

    /**
     * Key and body must both be non-empty. Otherwise the entry is dropped after a log line and no
     * listener is told.
     */
    public void logstorage_addLogDataInFreeFormat(String key, String body) {
        if (key == null || key.isEmpty()){
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, LOG_TAG + " keyobject is null or empty. Don't execute add log.");
        } else {
            if (body == null || body.isEmpty()){
                MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, LOG_TAG + " keyobject is null or empty. Don't execute add log.");
            } else {
                // ログの記録
                addLogDataInFreeFormat(key, body);
            }
        }
    }

    /**
     * Key and filepath must both be non-empty, and a rejected call only logs. The pair goes to the
     * native file add as its fname and body arguments.
     */
    public void logstorage_addLogDataInFileAndStorage(String key, String filepath) {
        if (key == null || key.isEmpty()){
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, LOG_TAG + " keyobject is null or empty. Don't execute add log.");
        } else {
            if (filepath == null || filepath.isEmpty()){
                MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, LOG_TAG + " keyobject is null or empty. Don't execute add log.");
            } else {
                addLogDataInFile(key, filepath);
            }
        }
    }

    /**
     * Key, tag and body must all be non-empty, and level must be non-null. The argument order
     * differs from the native signature: key becomes its tag, tag becomes its areaID and body
     * becomes its data.
     */
    public void logstorage_addLogDataInLogcatFormat(String key, LOGSTORAGE level, String tag, String body) {
        if (key == null || key.isEmpty()){
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, LOG_TAG + " keyobject is null or empty. Don't execute add log.");
        } else {
            if (tag == null || tag.isEmpty()) {
                // 引数がnullまたは空文字
                MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, LOG_TAG + " keyobject is null or empty. Don't execute add log.");
            } else {
                // 引数がnullまたは空文字
                if (body == null || body.isEmpty()) {
                    MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, LOG_TAG + " keyobject is null or empty. Don't execute add log.");
                } else {
                    // ログの記録
                    addLogDataInLogcatFormat(key, level.id, tag, body);
                }
            }
        }
    }

    /**
     * With no LogStorageListener registered, the request is dropped with only a log line. An empty
     * filepath is answered immediately through logstorage_callback with error code -1. Otherwise
     * the native side is asked for the URL using requestCode's id, so requestCode must be
     * non-null.
     */
    public void logstorage_requestPreSignedURL(REQUEST_CODE requestCode, String filepath) {
        // リスナーが登録されているか確認
        if (mLogStorageListeners.size() == 0) {
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, LOG_TAG + " listener is null. Don't execute.");
        } else {
            // 引数がnullまたは空文字
            if (filepath == null || filepath.isEmpty()) {
                MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, LOG_TAG + " uri is null or empty. Don't execute.");
                logstorage_callback(requestCode.getId(), -1, "uri is null or empty.");
            } else {
                getPreSignedURL(requestCode.getId(), filepath);
            }
        }
    }

    /**
     * The work path goes to the native config-directory setter. Null or empty is ignored after
     * logging.
     */
    public void logstorage_setWorkPath(String workpath) {
        if (workpath == null || workpath.isEmpty()) {
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_ERROR, LOG_TAG + " workpath is null or empty. Don't execute setConfigDir.");
        } else {
            setConfigDir(workpath);
        }
    }

    /**
     * JNICallbackからのメッセージログの出力を行う
     * @param msg メッセージ内容
     */
    public void informToActivity(String msg) {
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_INFO, LOG_TAG + " " + msg);
    }
    /**
     * 送信結果コールバック
     */
    public void logstorage_EndCB(String keyobject, int result) {
        // The int result is decoded through getById, which never returns null, so name() is
        // defined for any value.
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_INFO, LOG_TAG + " logstorage_EndCB : " + keyobject + " : " + LOG_STORAGE_RET_STATUS.getById(result).name());
        // Locking the list makes concurrent result deliveries go through one at a time.
        synchronized (mLogStorageResultListeners) {
            // インスタンスからリスナーのinterfaceのメソッドを実行
            for (LogStorageResultListener logStorageResultListener : mLogStorageResultListeners) {
                // Null entries are skipped, because setResultListener does not reject null.
                if (logStorageResultListener != null) {
                    logStorageResultListener.onResult(keyobject, LOG_STORAGE_RET_STATUS.getById(result));
                }
            }
        }
    }
    /**
     * URIコールバック
     */
    public void logstorage_callback(int requestCode, int errorCode, String resultString) {
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_INFO, LOG_TAG + " logstorage_callback");
        synchronized (mLogStorageListeners) {
            // インスタンスからリスナーのinterfaceのメソッドを実行
            for (LogStorageListener logStorageListener : mLogStorageListeners) {
                if (logStorageListener != null) {
                    // REQUEST_CODE.getById returns null for ids other than 0 and 1, and that null
                    // is passed through unchanged.
                    logStorageListener.onResponse(REQUEST_CODE.getById(requestCode), errorCode, resultString);
                }
            }
        }
    }

    /**
     * リスナーを登録
     */
    public void setListener(LogStorageListener listener) {
        // The contains check keeps one registration per listener, so registering it twice does not
        // double its callbacks.
        if (!mLogStorageListeners.contains(listener))
            mLogStorageListeners.add(listener);
    }

    /**
     * リスナーを破棄
     */
    public void removeListener(LogStorageListener listener) {
        mLogStorageListeners.remove(listener);
    }

    /**
     * リスナーを登録
     */
    public void setResultListener(LogStorageResultListener listener) {
        // The same contains check applies here, so each result listener is notified once per
        // result.
        if (!mLogStorageResultListeners.contains(listener))
            mLogStorageResultListeners.add(listener);
    }

    /**
     * リスナーを破棄
     */
    public void removeResultListener(LogStorageResultListener listener) {
        mLogStorageResultListeners.remove(listener);
    }
}
