/*
 * Static helpers that share no state. They check strings (a code-point length limit, an all-digit
 * test, a null-or-blank test, null to empty), copy a bundled asset into app-private storage or
 * delete such a file, and copy bean properties between objects through matching getter and setter
 * pairs.
 */
package com.zennolor.audioconnect.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * 共通処理ユーティリティクラス
 */
public class CommonUtil {

    /**
     * 文字列の桁数をチェックする。(補助文字対応)
     *
     * @param str 対象文字列
     * @param localChkLen 桁数
     * @return boolean
     */
    public static boolean isCheckStrLen(String str, int localChkLen) {
        MyLogger.getInstance().debugLog(10, "CommonUtil isCheckStrLen:");
        boolean isStr = false;
        // 桁数チェック
        int cnt = str.codePointCount(0, str.length());
        MyLogger.getInstance().debugLog(10, "CommonUtil isCheckStrLen cnt:" + cnt + " , checkLen:" + localChkLen);
        if((cnt) <= localChkLen) {
            isStr = true;
        }
        MyLogger.getInstance().debugLog(10, "CommonUtil isCheckStrLen ret:" + isStr);

        // 返り値
        return isStr;
    }

    /**
     * 数字かどうかを判定
     * @param str
     * @return 判定結果
     */
    public static boolean isDigit(String str){
        // Rejects null, "" and whitespace-only strings before the scan, so an empty string never
        // counts as numeric.
        if(isEmptyTrim(str)) {
            return false;
        }
        int len = str.length();
        int i = 0;
        // The scan stops at the first non-digit, and i reaches len only if every char passed:
        // "123" ends with i=3, "12a" with i=2. Character.isDigit also accepts non-ASCII digits,
        // while a sign or decimal point fails.
        while(len > i && Character.isDigit(str.charAt(i))){
            i++;
        }
        if(i == len){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 文字列がnullもしくは、空白文字列かどうかを判定する。
     *
     * @param str 判定対象文字列
     * @return true:nullもしくは、空白文字列　false:文字列が存在する
     */
    public static boolean isEmptyTrim(String str) {
        boolean ret = true;
        // trim() strips only characters up to U+0020, so a string made only of ideographic spaces
        // is reported as not empty.
        if (str != null && !"".equals(str.trim())) {
            ret = false;
        }
        return ret;
    }

    /**
     * アプリ内部のassetsフォルダーから読み込んだバイナリデータをファイルにコピー
     *
     * @param context　コンテキスト
     * @param assetName assetsフォルダー内のファイル名
     * @param destinationName 保存先ファイル名
     * @return copy success
     */
    public static boolean copyAssetToAppStorage(Context context, String assetName, String destinationName) {
        try (InputStream is = context.getAssets().open(assetName);
             FileOutputStream fos = context.openFileOutput(destinationName, Context.MODE_PRIVATE)) {
            byte[] buffer = new byte[1024];
            int size;
            while (true) {
                size = is.read(buffer);
                if ( size < 0) {
                    break;
                }
                fos.write(buffer, 0, size);
            }
            return true;
        } catch (IOException e) {
            MyLogger.getInstance().debugLog(10, "Cannot copy file." + e.getMessage());
            return false;
        }
    }

    /**
     * ファイル削除
     *
     * @param context コンテキスト
     * @param fileName 削除するファイル名
     */
    public static void deleteAppStorageFile(Context context, String fileName) {
        context.deleteFile(fileName);
    }

    /**
     * インスタンスフィールド複写
     * @param src コピー元
     * @param dest コピー先
     */
    public static void copyFields(Object src, Object dest) {
        Set<String> destFields = new HashSet<String>();
        // Gathers property names from dest's public setters, including inherited ones: setName
        // gives "Name".
        for(Method m : dest.getClass().getMethods()) {
            if(m.getName().startsWith("set")) {
                destFields.add(m.getName().substring(3));
            }
        }

        for(Method method : src.getClass().getMethods()) {
            if(method.getName().startsWith("get")) {
                String fieldName = method.getName().substring(3);
                if(destFields.contains(fieldName)) {
                    try {
                        // The setter must take exactly the getter's return type, so getName
                        // returning String matches only setName(String). A missing or mismatched
                        // setter, or a getter that throws, is printed and skipped while the other
                        // properties are still copied.
                        Method setter = dest.getClass().getMethod("set" + fieldName, method.getReturnType());
                        Object  param = method.invoke(src);
                        setter.invoke(dest, param);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * NUllであるならば空文字列に変換
     * Null以外の時は変換を行わず、入力をそのまま返す
     * @param str 文字列
     * @return nullであるならば空文字列の変換結果を、それ以外は元を文字列そのものを返す
     */
    public static String nullToBlank(String str) {

        String blankStr = "";

        if (str == null) {
            return blankStr;
        } else {
            return str;
        }
    }
}
