/*
 * Lazily creates one shared Logupload on the first getInstance call and returns that same instance
 * while mInstance is non-null.
 */
package com.zennolor.audioconnect.loguploadlib;

public class Logupload {
    static   Logupload mInstance = null;

    public static Logupload getInstance() {
        if(mInstance == null) {
            mInstance = new Logupload();
        }
        return mInstance;
    }
}
