/*
 * Holds the log level constants and a logger whose debugLog takes a level and a message. Its body
 * is empty, so the debugLog calls made throughout these files produce no output.
 */
package com.zennolor.audioconnect.util;

public class MyLogger {

    // ログレベルの定義
    public static final int ERRLEVEL_DEBUG = 10;
    public static final int ERRLEVEL_INFO = 20;
    public static final int ERRLEVEL_WARNING = 30;
    public static final int ERRLEVEL_ERROR = 40;
    /**
     * Aliases with the same values, so LOG_ERROR and ERRLEVEL_ERROR are interchangeable.
     */
    public static final int LOG_DEBUG = ERRLEVEL_DEBUG, LOG_INFO = ERRLEVEL_INFO,
            LOG_WARNING = ERRLEVEL_WARNING, LOG_ERROR = ERRLEVEL_ERROR;
    private static MyLogger myLogger = null;

    // ログ出力用のタグ
    private static final String TAG = "P-AudioConnect";

    // メッセージ部冒頭に付けるタグ定義
    private static final String MSG_TAG_DEBUG = "[DBG]";
    private static final String MSG_TAG_INFO = "[INF]";
    private static final String MSG_TAG_WARNING = "[WAR]";
    private static final String MSG_TAG_ERROR = "[ERR]";
    private static final String MSG_TAG_UNKNOWN = ":?:";

    private MyLogger() {
    }

    public static MyLogger getInstance() {
        // While myLogger is null, each call returns a new MyLogger. The class has no instance
        // fields, so callers see no difference.
        if (myLogger == null) {
            return new MyLogger();
        }
        return myLogger;
    }

    /**
     * デバッグ出力（出力処理は無効）
     * @param level ログレベル
     * @param msg メッセージ
     */
    public void debugLog(int level, String msg) {
    }

    /**
     * 引数適用されたERRLEVELごとにメッセージタグを付け替える
     * @param level 引数レベル
     * @return メッセージの冒頭に付けるタグ文字列
     */
    private String getErrLevelString(int level) {

        // Maps 10, 20, 30 and 40 to their bracket tags. Any other level, for example 15, gets the
        // unknown tag.
        switch (level) {
            case ERRLEVEL_INFO:
                return MSG_TAG_INFO;
            case ERRLEVEL_DEBUG:
                return MSG_TAG_DEBUG;
            case ERRLEVEL_WARNING:
                return MSG_TAG_WARNING;
            case ERRLEVEL_ERROR:
                return MSG_TAG_ERROR;
            default:
                return MSG_TAG_UNKNOWN;
        }
    }
}
