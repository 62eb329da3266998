/*
 * Sends phone and device registration data and fetches notice lists through a generated API
 * Gateway client built with Cognito credentials from TroubleAwsManager; the public entry points
 * run the work on new threads. Registration first compares freshly built JSON with the copy saved
 * in DataStore and skips the request when jsonCompar reports a match. The new JSON is saved only
 * after a 200 status, so after a failed post the next call sends again. Notice lists are requested
 * for Android and for all OSes, merged into one JSON array handed to InformationListManager, and
 * the outcome is posted to a LiveData flag. Exceptions are caught and logged in each worker
 * method.
 */
package com.zennolor.audioconnect.manager;

import androidx.lifecycle.MutableLiveData;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.logging.LogFactory;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.google.gson.Gson;
import com.zennolor.audioconnect.HedphaprodmobileapiClient;
import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.model.DeviceRegist;
import com.zennolor.audioconnect.model.DeviceRegistRes;
import com.zennolor.audioconnect.model.MobileRegist;
import com.zennolor.audioconnect.model.MobileRegistRes;
import com.zennolor.audioconnect.model.NoticeList;
import com.zennolor.audioconnect.model.NoticeListRes;
import com.zennolor.audioconnect.model.NoticeListResBodyItem;
import com.zennolor.audioconnect.util.MyLogger;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TroubleApiGateway {

    private static TroubleApiGateway instance = null;
    /**
     * Result flag for noticeList. It becomes true after the merged list is handed to
     * InformationListManager and false when an exception reaches noticeList's catch. postValue is
     * used because the value is set from a worker thread.
     */
    final private MutableLiveData<Boolean> noticeList = new MutableLiveData<Boolean>();

    /**
     * Public, so instances can be created besides the shared one. Each construction switches AWS
     * SDK logging off globally through the static LogFactory level.
     */
    public TroubleApiGateway() {
        LogFactory.setLevel(LogFactory.Level.OFF);
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    static public TroubleApiGateway getInstance() {
        if (instance == null) {
            instance = new TroubleApiGateway();
        }
        return instance;
    }

    /**
     * Returns at once. The fetch runs on a new thread, and its outcome arrives through
     * getNoticeListResult.
     */
    public void apiGatewayNoticeList(String modelCd) {
        MyLogger.getInstance().debugLog(10,
            this.getClass().getSimpleName() + " apiGatewayNoticeLit: modelCd = " + modelCd);
        new Thread(new Runnable() {
            final String modelCd2 = modelCd;
            @Override
            public void run() {
                noticeList(modelCd2);
            }
        }).start();
    }

    public void apiGatewayMobileAndDeviceRegist(String bdAddress, String modelCd, String deviceVersion) {
        MyLogger.getInstance().debugLog(10,
            this.getClass().getSimpleName() + " apiGatewayMobileAndDeviceRegist:" +
            " bdAddress = " + bdAddress + " modelCd = " + modelCd + " deviceVersion = " + deviceVersion);
        new Thread(new Runnable() {
            final String bdAddress2 = bdAddress;
            final String modelCd2 = modelCd;
            final String deviceVersion2 = deviceVersion;
            @Override
            public void run() {
                // A null address skips both registrations. Device registration runs only after the
                // phone registration attempt on the same thread, and only when model code and
                // version are also non-null.
                if((bdAddress2 != null)){
                    mobileRegist(bdAddress2);
                    if((modelCd2 != null) && (deviceVersion2  != null)) {
                        deviceRegist(bdAddress2, modelCd2, deviceVersion2);
                    }
                }
            }
        }).start();
    }

    private void mobileRegist(String bdAddress) {
        try {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                    " mobileRegist: bdAddress = " + bdAddress);

            // Holds the JSON from the last successful phone registration; it is compared below
            // with a string freshly built for this address.
            DataStore dataStore = new DataStore(MyApplication.getAppContext());
            String mobileInfoJsonString1 = dataStore.getMobileInfo();

            TroubleAwsManager troubleAwsManager = TroubleAwsManager.getInstance();
            String mobileInfoJsonString2 = troubleAwsManager.getMobileInfoJSONString(bdAddress);

            Gson gson = new Gson();
            // The request body is parsed from the same string that is saved on success, so the
            // stored copy matches what was sent.
            MobileRegist mobileRegist = gson.fromJson(mobileInfoJsonString2, MobileRegist.class);
            if(troubleAwsManager.jsonCompar(mobileInfoJsonString1, mobileInfoJsonString2)){
                // no change in data
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                " mobileRegist: No change in mobile info");
                return;
            }


            CognitoCachingCredentialsProvider credentialsProvider = troubleAwsManager.getCredentialsProvider();
            // A new client is built on every call from the cached Cognito credentials provider.
            HedphaprodmobileapiClient hedphaprodmobileapiClient = new ApiClientFactory()
                    .credentialsProvider(credentialsProvider)
                    .build(HedphaprodmobileapiClient.class);

            MobileRegistRes response = hedphaprodmobileapiClient.apiMobileRegistPost(mobileRegist);

            if (response != null) {
                BigDecimal statusCode = response.getStatusCode();
                BigDecimal execCount = response.getExecCount();
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                        " mobileRegist: statusCode = " + statusCode);
                // Only status 200 stores the new JSON. Any other status keeps the old copy, so the
                // next call sees a difference and posts again.
                if(statusCode.intValue() == 200){
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                            " mobileRegist: execCount = " + execCount);
                    // save in datastore
                    dataStore = new DataStore(MyApplication.getAppContext());
                    dataStore.setMobileInfo(mobileInfoJsonString2);
                }
            } else {
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                        " mobileRegist: response is null");
            }
        } catch (Exception e) {
            // Failures during building, comparing, credentials or the post are logged along with
            // AWS details. Nothing is saved, and the worker thread then ends.
            MyLogger.getInstance().debugLog(10,
                    this.getClass().getSimpleName() + " mobileRegist: Exception = " + e.getMessage());
            TroubleAwsManager.getInstance().debugLogAwsInfo(this.getClass().getSimpleName());
        }
    }

    /**
     * Same flow as mobileRegist, keyed on address, model code and device version, with its own
     * stored copy in DataStore. The two registrations are therefore skipped or sent independently.
     */
    private void deviceRegist(String bdAddress, String modelCd, String deviceVersion) {
        try {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                    " deviceRegist: bdAddress = " + bdAddress + " modelCd = " + modelCd + " deviceVersion = " + deviceVersion);

            DataStore dataStore = new DataStore(MyApplication.getAppContext());
            String deviceInfoJsonString1 = dataStore.getDeviceInfo();

            TroubleAwsManager troubleAwsManager = TroubleAwsManager.getInstance();
            String deviceInfoJsonString2 = troubleAwsManager.getDeviceInfoJSONString(bdAddress, modelCd, deviceVersion);

            Gson gson = new Gson();
            DeviceRegist deviceRegist = gson.fromJson(deviceInfoJsonString2, DeviceRegist.class);
            if(troubleAwsManager.jsonCompar(deviceInfoJsonString1, deviceInfoJsonString2)){
                // no change in data
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                " mobileRegist: No change in device info");
                return;
            }

            CognitoCachingCredentialsProvider credentialsProvider = troubleAwsManager.getCredentialsProvider();
            HedphaprodmobileapiClient hedphaprodmobileapiClient = new ApiClientFactory()
                    .credentialsProvider(credentialsProvider)
                    .build(HedphaprodmobileapiClient.class);

            // The post happens only when the built device JSON differs from the stored one by
            // jsonCompar.
            DeviceRegistRes response = hedphaprodmobileapiClient.apiDeviceRegistPost(deviceRegist);
            if (response != null) {
                BigDecimal statusCode = response.getStatusCode();
                BigDecimal execCount = response.getExecCount();
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                        " deviceRegist: statusCode = " + statusCode);
                // Saves only on 200, which keeps the stored copy equal to the last data the server
                // accepted.
                if(statusCode.intValue() == 200){
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                            " deviceRegist: execCount = " + execCount);
                    // save in datastore
                    dataStore = new DataStore(MyApplication.getAppContext());
                    dataStore.setDeviceInfo(deviceInfoJsonString2);
                }
            } else {
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                        " deviceRegist: response is null");
            }
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10,
                    this.getClass().getSimpleName() + " deviceRegist: Exception = " + e.getMessage());
            TroubleAwsManager.getInstance().debugLogAwsInfo(this.getClass().getSimpleName());
        }
    }

    /**
     * Public and synchronous: called directly, it blocks on two network posts, which is why
     * apiGatewayNoticeList runs it on a worker thread.
     */
    public void noticeList(String modelCd) {
        try {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                    " noticeList: modelCd = " + modelCd);

            TroubleAwsManager troubleAwsManager = TroubleAwsManager.getInstance();
            CognitoCachingCredentialsProvider credentialsProvider = troubleAwsManager.getCredentialsProvider();
            HedphaprodmobileapiClient hedphaprodmobileapiClient = new ApiClientFactory()
                    .credentialsProvider(credentialsProvider)
                    .build(HedphaprodmobileapiClient.class);

            // Builds two request bodies for the same model: one for all OSes and one for Android
            // only.
            String noticeListJsonString1 = troubleAwsManager.getNoticeListJSONString(modelCd, TroubleAwsManager.OsCd.all);
            String noticeListJsonString2 = troubleAwsManager.getNoticeListJSONString(modelCd, TroubleAwsManager.OsCd.android);

            Gson gson = new Gson();
            NoticeList noticeList1 = gson.fromJson(noticeListJsonString1, NoticeList.class);
            NoticeList noticeList2 = gson.fromJson(noticeListJsonString2, NoticeList.class);

            // The names cross: response1 answers the Android request (noticeList2) and response2
            // answers the all-OS request, so Android notices go into the array first.
            NoticeListRes response1 = hedphaprodmobileapiClient.apiNoticeListPost(noticeList2);
            NoticeListRes response2 = hedphaprodmobileapiClient.apiNoticeListPost(noticeList1);

            JSONArray jsonArray = new JSONArray();
            // Android
            AddJsonArrayNoticeListRes(jsonArray, response1);
            // 全OS
            AddJsonArrayNoticeListRes(jsonArray, response2);

            // InformationListManager
            InformationListManager informationListManager = InformationListManager.getInstance();
            // Handed over as one JSON string keyed by model code. The array may be empty if both
            // responses were null or non-200, and that still counts as success below.
            informationListManager.noticeListRegist(modelCd, jsonArray.toString());

            noticeList.postValue(true);

        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10,
                    this.getClass().getSimpleName() + " noticeList: Exception = " + e.getMessage());
            TroubleAwsManager.getInstance().debugLogAwsInfo(this.getClass().getSimpleName());
            noticeList.postValue(false);
        }
    }

    public MutableLiveData<Boolean> getNoticeListResult() {
        return noticeList;
    }

    /**
     * Appends one object per body item, using InformationListManager.NoticeInfo names as keys,
     * which ties the stored format to that enum. Null responses and non-200 statuses add nothing.
     * An exception here is logged and not rethrown, so items already appended stay and noticeList
     * still posts true.
     */
    private void AddJsonArrayNoticeListRes(JSONArray jsonArray, NoticeListRes response){
        try {
            if (response != null) {
                BigDecimal statusCode = response.getStatusCode();
                List<NoticeListResBodyItem> body = response.getBody();
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                        " noticeList: statusCode = " + statusCode);

                if(statusCode.intValue() == 200){

                    for(NoticeListResBodyItem item: body){
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put(InformationListManager.NoticeInfo.noticeId.name(), item.getNoticeId());
                        jsonObj.put(InformationListManager.NoticeInfo.noticeTitle.name(), item.getNoticeTitle());
                        jsonObj.put(InformationListManager.NoticeInfo.infoUrl.name(), item.getInfoUrl());
                        jsonObj.put(InformationListManager.NoticeInfo.releaseStartAt.name(), item.getReleaseStartAt());
                        jsonObj.put(InformationListManager.NoticeInfo.releaseEndAt.name(), item.getReleaseEndAt());
                        jsonArray.put(jsonObj);
                    }
                    // Logs the whole shared array, so on the second call it also includes the
                    // items from the first response.
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                            " noticeList: body = " + jsonArray.toString());
                }
            } else {
                MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                        " noticeList: response is null");
            }
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10,
                    this.getClass().getSimpleName() + " noticeList: Exception = " + e.getMessage());
        }
    }
}
