/*
 * Callback receiving the request code, error code and message of URL requests.
 */
package com.zennolor.audioconnect.util;

/* LogstorageListener */
public interface LogStorageListener {
    void onResponse(LogStorage.REQUEST_CODE requestCode, int errorcode, String message);
}
