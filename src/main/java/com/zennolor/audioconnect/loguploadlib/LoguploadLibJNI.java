/*
 * Java side of a native log-upload library, whose libraries are loaded once when the class is
 * first initialized. Callers send leveled log lines and statistics into native code through
 * addLogData, and can force an upload. The setters for mode and ids first store their values in
 * fields and then call native methods that take no arguments, so the store always happens before
 * the native call.
 */
package com.zennolor.audioconnect.loguploadlib;

import android.os.Handler;
import android.util.Log;

import java.nio.charset.Charset;

public class LoguploadLibJNI {
    private static final String LOG_TAG = LoguploadLibJNI.class.getSimpleName();
    public static final String LOGUPLOAD_LIB = "logupload";
    private static LoguploadLibJNI instance;

    /* load logupload library */
    public static void loadLibrary() {
        try {
            // Loaded before LOGUPLOAD_LIB inside one try, so if this load throws, the second load
            // is not attempted and only a warning is logged.
            System.loadLibrary("c++_shared");
            System.loadLibrary(LOGUPLOAD_LIB);
        } catch (Exception | UnsatisfiedLinkError exception) {
            Log.w(LOG_TAG, exception.toString());
        }
        Log.i(LOG_TAG, "  success LoadLibrary logupload   ");
    }
    private int inLogUploadMode = 0;
    private byte[] stKikiID_st = new byte[16];
    private byte[] stKikiID_ss = new byte[16];

    /**
     * Each level carries the matching android.util.Log priority as id, which is what addLogData
     * receives; LOG_FATAL maps to Log.ASSERT.
     */
    public enum LOGUPLOAD {
        LOG_VERBOSE(Log.VERBOSE),
        LOG_DEBUG(Log.DEBUG),
        LOG_INFO(Log.INFO),
        LOG_WARN(Log.WARN),
        LOG_ERROR(Log.ERROR),
        LOG_FATAL(Log.ASSERT);

        private final int id;
        LOGUPLOAD(int id) {
            this.id = id;
        }
    }

    static {
        // Runs on class initialization, before any instance exists to call a native method.
        loadLibrary();
    }

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so instances must be
     * created on a thread that has one.
     */
    Handler mHandler = new Handler();
    public void logupload_uploadForce(){
        Log.i(LOG_TAG, "logupload_uploadForce");
        uploadLogForce();
    }

    public void logupload_setLogUploadMode(int inLogUploadMode){
        Log.i(LOG_TAG, "logupload_setLogUploadMode");
        this.inLogUploadMode = inLogUploadMode;
        setLoguploadMode();
    }

    public void logupload_StartCB(){
        Log.i(LOG_TAG, "logupload_StartCB");
    }

    public void logupload_EndCB(int result){
        Log.i(LOG_TAG, "logupload_EndCB");
    }

    public void logupload_setKikiId(String localId, String remoteId){
        Log.i(LOG_TAG, "logupload_setKikiId::::::TEST");
        Log.i(LOG_TAG, "logupload_setKikiId");
        Log.i(LOG_TAG, "logupload_setKikiId_localId["+localId+"]");
        Log.i(LOG_TAG, "logupload_setKikiId_remoteId["+remoteId+"]");
        // Encoded with the platform default charset; the result replaces the initial 16-byte
        // arrays, so its length follows the string.
        stKikiID_st = localId.getBytes(Charset.defaultCharset());
        stKikiID_ss = remoteId.getBytes(Charset.defaultCharset());
        setKikiId();
    }

    public void logupload_addLog(LOGUPLOAD level, String tag, String message){
        // A newline is appended to every message before it is passed on.
        addLogData(level.id, tag, message + '\n');
    }

    public void logupload_addStatistics(String tag, String message){
        Log.i(LOG_TAG, "logupload_addStatistics");
        // Statistics go out at LOG_INFO with a "[STATISTICS]" prefix, e.g. "x" becomes
        // "[STATISTICS]x\n".
        addLogData(LOGUPLOAD.LOG_INFO.id, tag, "[STATISTICS]" + message + '\n');
    }

    private native void setLoguploadMode();
    private native void uploadLogForce();
    public native void setKikiId();
    public native void addLogData(int level, String tag, String message);
}
