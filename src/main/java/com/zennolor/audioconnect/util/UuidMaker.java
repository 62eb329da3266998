/*
 * Returns a persistent identifier: the first call stores a random UUID through DataStore, and
 * later calls return the stored value.
 */
package com.zennolor.audioconnect.util;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.data.DataStore;

import java.util.UUID;

public class UuidMaker {

    public String getEulaAgreeUuid() {
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "UuidMaker getEulaAgreeUuid: called.");
        // applicationContextを取得後、dataStoreインスタンスを生成する
        DataStore dataStore = new DataStore(MyApplication.getAppContext());

        String uuid = dataStore.getEulaAgreeUuid();

        // An empty stored value means none has been saved yet. dataStore.getEulaAgreeUuid must not
        // return null, or this line throws.
        if (uuid.isEmpty()) {
            // 空文字列だったら新しくuuidを作成する
            uuid = this.makeUuid();
            // dataStoreに保存する
            dataStore.setEulaAgreeUuid(uuid);
        }

        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "UuidMaker getEulaAgreeUuid: returned " + uuid);
        return uuid;
    }

    private String makeUuid() {
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "UuidMaker makeUuid: called");
        // randomUUID gives a version 4 UUID, returned as a 36-character string.
        String uuid = UUID.randomUUID().toString();
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "UuidMaker makeUuid: returned " + uuid);
        return uuid;
    }
}
