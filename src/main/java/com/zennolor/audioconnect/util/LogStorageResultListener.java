/*
 * Callback receiving the key and decoded status of each storage result.
 */
package com.zennolor.audioconnect.util;

/* LogStorageResultListener */
public interface LogStorageResultListener {
    void onResult(String keyobject, LogStorage.LOG_STORAGE_RET_STATUS status);
}
